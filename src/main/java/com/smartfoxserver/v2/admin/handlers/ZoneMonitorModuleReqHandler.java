/*
 * Serves the admin tool's zone-monitoring requests by routing each request on its request id to a
 * branch that reads or changes zones, rooms and users and then replies through sendResponse.
 * Listing branches build capped arrays of zones, rooms and users. Detail branches fill in the
 * parameter arrays by binding text descriptors, read from disk once and cached in fields under a
 * lock on the handler, against live entities and their lazily attached admin helpers. Settings and
 * room-creation branches push client-sent setting arrays through one shared SettingsUpdater and
 * turn its failures into error responses.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.v2.admin.binding.IExpressionBinder;
import com.smartfoxserver.v2.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.v2.admin.configurator.SettingUpdateException;
import com.smartfoxserver.v2.admin.configurator.SettingsUpdater;
import com.smartfoxserver.v2.admin.helper.ExtensionsHelper;
import com.smartfoxserver.v2.admin.helper.RoomAdminHelper;
import com.smartfoxserver.v2.admin.helper.UserAdminHelper;
import com.smartfoxserver.v2.admin.helper.ZoneAdminHelper;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.SFSRoom;
import com.smartfoxserver.v2.entities.SFSUser;
import com.smartfoxserver.v2.entities.SFSZone;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.BanMode;
import com.smartfoxserver.v2.entities.managers.SFSZoneManager;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.game.SFSGame;
import com.smartfoxserver.v2.util.stats.ITrafficMeter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * <p>This server-side handler implements the functionality for the 'ZoneMonitor' module of the AdminTool</p>
 * The following commands are supported:
 * <ul>
 * <li><b>getData</b></li>
 * <li><b>setZoneSettings</b></li>
 * <li><b>setRoomSettings</b></li>
 * <li><b>setUserSettings</b></li>
 * <li><b>reloadZoneExt</b></li>
 * <li><b>kickUser</b></li>
 * <li><b>banUser</b></li>
 * <li><b>getRoomConfig</b></li>
 * <li><b>createRoom</b></li>
 * <li><b>removeRoom</b></li>
 * <li><b>adminMsg</b></li>
 * </ul>
 */
@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class ZoneMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	/**
	 * The prefix is passed to the base class constructor, and the request constants below are
	 * matched against the request id taken from the incoming params.
	 */
	public static final String MODULE_ID 		= "ZoneMonitor";
	public static final String COMMANDS_PREFIX 	= "zoneMonitor";
	
	// Requests
	private final String REQ_GET_DATA				= "getData";
	private final String REQ_SET_ZONE_SETTINGS		= "setZoneSettings";
	private final String REQ_SET_ROOM_SETTINGS		= "setRoomSettings";
	private final String REQ_SET_USER_SETTINGS		= "setUserSettings";
	private final String REQ_RELOAD_ZONE_EXT		= "reloadZoneExt";
	private final String REQ_KICK_USER				= "kickUser";
	private final String REQ_BAN_USER				= "banUser";
	private final String REQ_GET_ROOM_CONFIG		= "getRoomConfig";
	private final String REQ_CREATE_ROOM			= "createRoom";
	private final String REQ_REMOVE_ROOM			= "removeRoom";
	private final String REQ_ADMIN_MSG				= "adminMsg";
	
	// Responses
	private final String RESP_DATA					= "data";
	private final String RESP_UNEXPECTED_ERROR		= "unexpError";
	private final String RESP_UPDATE_ERROR			= "updateError";
	private final String RESP_ROOM_CONFIG			= "roomConfig";
	private final String RESP_ROOM_CONFIG_ERROR		= "roomConfigErr";
	private final String RESP_ROOM_CREATED			= "roomCreated";
	private final String RESP_ROOM_CREATION_ERROR	= "roomError";
	
	/**
	 * Upper bound on how many room or user entries a single getData reply carries; when a list is
	 * longer, its true size is reported next to this limit.
	 */
	public final int LIST_SIZE_LIMIT = 500;
	private final String MONITORED_TYPE_ZONE = "zone";
	private final String MONITORED_TYPE_ROOM = "room";
	private final String MONITORED_TYPE_USER = "user";
	/**
	 * Both helpers are single objects shared by every request this handler serves, so any state
	 * they keep carries over from one request to the next.
	 */
	private ExtensionsHelper extensionsHelper = new ExtensionsHelper();
	private SettingsUpdater settingsUpdater = new SettingsUpdater();
	
	// Param descriptors caches
	private String zoneParamsDescriptor;
	/**
	 * Descriptor caches are filled lazily inside synchronized(this) and are never cleared here, so
	 * each descriptor file is read at most once for the life of this handler and later edits to it
	 * are not picked up.
	 */
	private String roomParamsDescriptor;
	private String gameParamsDescriptor;
	private String userParamsDescriptor;
	private String roomConfigDescriptor;

	public ZoneMonitorModuleReqHandler()
	{
		// Hands the prefix to the base class.
		super(COMMANDS_PREFIX);
	}
	
	/**
	 * Reads the request id and runs at most one matching branch; a request id that matches no
	 * branch produces no reply at all. Only getData, getRoomConfig, createRoom and the failure
	 * paths of the settings branches reply; kick, ban, reload, remove and admin messages run
	 * silently.
	 */
	public void handleClientRequest(User sender, ISFSObject params)
	{
		// Get the request Id
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		// Reply object shared by whichever branch runs; getData fills it, while most other
		// branches either send it empty or never send it.
		ISFSObject outParams = new SFSObject();
		
		trace (ExtensionLogLevel.DEBUG, "ZoneMonitor module request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_DATA))
		{
			// The three flags zones, rooms and users are independent, so one getData request can
			// return any mix of the three lists.
			if (params.getBool("zones"))
				outParams.putSFSArray("zones", getZonesData());

			// Check if we should return rooms and/or users data
			if (params.getBool("rooms") || params.getBool("users"))
			{
				// Rooms and Users response is limited to LIST_SIZE_LIMIT Objects
				// In case the SIZE exceeds the limit, the following infos are sent:
				// 'rSize' - The total count of rooms
				// 'rLimit' - The LIST_SIZE_LIMIT value
				
				String zoneName = params.getUtfString("zone");
				// Rooms and users are both resolved inside the one zone named in the request.
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				
				if (zone != null)
				{
					String group = params.getUtfString("group");
					
					if (params.getBool("rooms"))
					{
						outParams.putUtfStringArray("groups", zone.getGroups());
						// An empty group string means no group filter, so every room in the zone
						// is listed.
						List<Room> roomsList = (!group.equals("") ? zone.getRoomListFromGroup(group) :  zone.getRoomList());
						
						// Apply filter if present
						if (params.containsKey("rFilter"))
						{
							// The match expression arrives as an SFSArray and is rebuilt before
							// filtering, so the size checks below count the filtered list.
							roomsList = getApi().findRooms(roomsList, MatchExpression.fromSFSArray(params.getSFSArray("rFilter")), 0);
						}

						outParams.putSFSArray("rooms", getRoomsData(roomsList, LIST_SIZE_LIMIT));
						
						// Example: 750 matching rooms give a rooms array of 500 entries plus rSize
						// 750 and rLimit 500; with 500 or fewer rooms neither key is sent.
						if (roomsList.size() > LIST_SIZE_LIMIT)
						{
							outParams.putInt("rSize", roomsList.size());
							outParams.putInt("rLimit", LIST_SIZE_LIMIT);
						}
					}
					
					if (params.getBool("users"))
					{
						// The optional room key narrows the user list to one room and takes
						// precedence over the group.
						String roomName = (params.containsKey("room") ? params.getUtfString("room") : null);
						
						Collection<User> usersList = null;
						
						if (roomName != null)
						{
							// If the named room does not exist, usersList stays null and the reply
							// carries a null users entry instead of an empty array.
							Room room = zone.getRoomByName(roomName);
							
							if (room != null)
							{
								usersList = room.getUserList();
							}
						}
						else
						{
							// Without a room, the group is applied the same way as for rooms, and
							// an empty string selects every user in the zone.
							usersList = (!group.equals("") ? zone.getUsersInGroup(group) : zone.getUserList());
						}
						
						if (usersList != null)
						{
							if (params.containsKey("uFilter"))
							{
								// Filtering happens before both the cap and the uSize check, so
								// uSize counts only matching users.
								usersList = getApi().findUsers(usersList, MatchExpression.fromSFSArray(params.getSFSArray("uFilter")), 0);
							}
							
							outParams.putSFSArray("users", getUsersData(usersList, LIST_SIZE_LIMIT));
							
							// Same capping rule as rooms, reported under uSize and uLimit.
							if (usersList.size() > LIST_SIZE_LIMIT)
							{
								outParams.putInt("uSize", usersList.size());
								outParams.putInt("uLimit", LIST_SIZE_LIMIT);
							}
						}
						else
						{
							outParams.putNull("users");
						}
					}
				}
				else
				{
					// An unknown zone yields a null rooms entry; in that case no users key is
					// added, even when users were requested.
					outParams.putNull("rooms");
				}
			}
			
			// Getting Zone/Room/User data
			if (params.containsKey("monitored"))
			{
				// The monitored object in the request both names the target and is filled in place
				// with results, then copied whole into the reply.
				String zoneName = params.getSFSObject("monitored").getUtfString("zone");
				Zone monitoredZone = sfs.getZoneManager().getZoneByName(zoneName);
				
				if (monitoredZone != null)
				{
					// Zone data
					if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_ZONE))
					{
						// A null result means the descriptor could not be read or bound;
						// getZoneParameters has already sent an error, so the params key is left
						// out.
						ISFSArray zoneParams = getZoneParameters(monitoredZone, sender);
						
						if (zoneParams != null)
						{
							params.getSFSObject("monitored").putSFSArray("params", zoneParams);
							
							// Check dynamic parameters to exclude
							List<String> exclude = new ArrayList<String>();
							
							// If the extension is not present skip those parameters that rely on it
							if (monitoredZone.getExtension() == null)
							{
								// Lets the client hide the descriptor entries whose values depend
								// on a zone extension when the zone has none.
								exclude.add("zoneExtension");
							}
							
							// Send the list to the client
							if (exclude.size() > 0)
							{
								params.getSFSObject("monitored").putUtfStringArray("exclude", exclude);
							}
							
							
							// Get Traffic data
							ITrafficMeter tm = ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zoneName);
							
							// The current user count is always sent; the history and sampling rate
							// come from the zone's traffic meter and are added only when the uc
							// flag is set.
							ISFSObject traffic = new SFSObject();
							traffic.putInt("current", monitoredZone.getUserCount());
							
							if (params.getSFSObject("monitored").getBool("uc"))
							{
								traffic.putIntArray("history", tm.getDataPoints());
								traffic.putInt("rate", tm.getSamplingRateMinutes());
							}
							
							// Traffic is attached only on the success path, so a failed parameter
							// binding leaves out both params and traffic.
							params.getSFSObject("monitored").putSFSObject("traffic", traffic);
						}
					}
					
					// Room data
					else if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_ROOM))
					{
						// Rooms are looked up by name inside the monitored zone only.
						String roomName = params.getSFSObject("monitored").getUtfString("name");
						Room monitoredRoom = monitoredZone.getRoomByName(roomName);
						
						if (monitoredRoom != null)
						{
							ISFSArray roomParams = getRoomParameters(monitoredRoom, sender);
							
							if (roomParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", roomParams);
								
								// Check dynamic parameters to exclude
								List<String> exclude = new ArrayList<String>();
								
								// If the extension is not present skip those parameters that rely on it
								if (monitoredRoom.getExtension() == null)
								{
									exclude.add("roomExtension");
								}
								
								// If the room doesn't contain a game, skip game settings
								if (!(monitoredRoom instanceof SFSGame))
								{
									exclude.add("gameSettings");
								}
								
								// Send the list to the client
								if (exclude.size() > 0)
								{
									params.getSFSObject("monitored").putUtfStringArray("exclude", exclude);
								}
							}
						}
						else
						{
							// A missing room is reported as params set to null, unlike a binding
							// failure, which leaves the key absent.
							params.getSFSObject("monitored").putNull("params");
						}
					}
					
					// User data
					else if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_USER))
					{
						String userName = params.getSFSObject("monitored").getUtfString("name");
						// The user is searched only among the users of the monitored zone.
						User monitoredUser = monitoredZone.getUserByName(userName);
						
						if (monitoredUser != null)
						{
							ISFSArray userParams = getUserParameters(monitoredUser, sender);
							
							if (userParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", userParams);
								
								// Check dynamic parameters to exclude
								List<String> exclude = new ArrayList<String>();
								
								// Exclude buddy properties if buddy list is inactive for this zone 
								if (!monitoredZone.getBuddyListManager().isActive())
								{
									exclude.add("buddyProperties");
								}
								
								// Send the list to the client
								if (exclude.size() > 0)
								{
									params.getSFSObject("monitored").putUtfStringArray("exclude", exclude);
								}

								// Get extra Statistics
								ISFSObject stats = new SFSObject();

								// A session may have no packet queue, in which case the usage is
								// reported as 0.
								IPacketQueue queue = monitoredUser.getSession().getPacketQueue();
								stats.putFloat("packet", queue != null ? queue.getPercentageUsed() : 0.0f);
								stats.putLong("wBytes", monitoredUser.getSession().getWrittenBytes());
								stats.putLong("rBytes", monitoredUser.getSession().getReadBytes());
								stats.putInt("dropped", monitoredUser.getSession().getDroppedMessages());
								stats.putBool("npc", monitoredUser.isNpc());
								
								params.getSFSObject("monitored").putSFSObject("stats", stats);
								
								// Add IP
								String ip = monitoredUser.getSession().getAddress();
								
								// The NO_IP address string is replaced with a readable NPC marker
								// before it is sent.
								if (ip.equals("NO_IP"))
								{
									ip = "--- [npc]";
								}
								
								params.getSFSObject("monitored").putUtfString("ip", ip);
							}
						}
						else
						{
							params.getSFSObject("monitored").putNull("params");
						}
					}
				}
				else
				{
					// An unknown monitored zone also yields params set to null.
					params.getSFSObject("monitored").putNull("params");
				}
				
				// Copy the request to the out params
				outParams.putSFSObject("monitored", params.getSFSObject("monitored"));
			}
			
			// Copy the request's 'id' param to the response
			outParams.putInt("id", params.getInt("id"));
			
			// Return the response
			sendResponse(RESP_DATA, outParams, sender);
		}
		else if (cmd.equals(REQ_RELOAD_ZONE_EXT))
		{
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				// Reloads the zone's extension object; an unknown zone is ignored and no reply is
				// sent either way.
				sfs.getExtensionManager().reloadExtension(zone.getExtension());
			}
		}
		else if (cmd.equals(REQ_SET_ZONE_SETTINGS))
		{
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				ISFSArray settings = params.getSFSArray("settings");
				
				try
				{
					// Makes sure the zone carries a ZoneAdminHelper before the settings are
					// applied.
					setZoneHelper((SFSZone)zone);
					settingsUpdater.update(zone, settings);
				}
				catch (InvocationTargetException ex)
				{
					if (ex.getTargetException() instanceof SFSException)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update Zone settings; the following error was reported: '" + ex.getTargetException().getMessage() + "'");	
						outParams.putUtfString("message", ex.getTargetException().getMessage());
						outParams.putUtfString("zone", zoneName);
						outParams.putUtfString("type", MONITORED_TYPE_ZONE);
						outParams.putUtfString("name", zoneName);
						
						sendResponse(RESP_UPDATE_ERROR, outParams, sender);
					}
					else
						ex.printStackTrace();
				}
				catch (SettingUpdateException ex)
				{
					trace(ExtensionLogLevel.ERROR, "Unable to update Zone settings; the following error was reported: '" + ex.getMessage() + "'");
					sendUnexpectedError(ex.getMessage(), sender);
				}
			}
		}
		else if (cmd.equals(REQ_SET_ROOM_SETTINGS))
		{
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				String roomName = params.getUtfString("room");
				Room room = zone.getRoomByName(roomName);
				
				if (room != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					
					try
					{
						// Same flow as the zone branch: the room helper is attached first, then
						// the room's settings are applied, and failures are reported with type
						// room and the room name.
						setRoomHelper((SFSRoom)room);
						settingsUpdater.update(room, settings);
					}
					catch (InvocationTargetException ex)
					{
						if (ex.getTargetException() instanceof SFSException)
						{
							trace(ExtensionLogLevel.ERROR, "Unable to update Room settings; the following error was reported: '" + ex.getTargetException().getMessage() + "'");	
							outParams.putUtfString("message", ex.getTargetException().getMessage());
							outParams.putUtfString("zone", zoneName);
							outParams.putUtfString("type", MONITORED_TYPE_ROOM);
							outParams.putUtfString("name", roomName);
							
							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}
						else
							ex.printStackTrace();
					}
					catch (SettingUpdateException ex)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update Room settings; the following error was reported: '" + ex.getMessage() + "'");
						sendUnexpectedError(ex.getMessage(), sender);
					}
				}
			}
		}
		else if (cmd.equals(REQ_SET_USER_SETTINGS))
		{
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					
					try
					{
						// Same flow again for users, with a UserAdminHelper attached before the
						// update.
						setUserHelper((SFSUser)user);
						settingsUpdater.update(user, settings);
					}
					catch (InvocationTargetException ex)
					{
						if (ex.getTargetException() instanceof SFSException)
						{
							trace(ExtensionLogLevel.ERROR, "Unable to update user settings; the following error was reported: '" + ex.getTargetException().getMessage() + "'");	
							outParams.putUtfString("message", ex.getTargetException().getMessage());
							outParams.putUtfString("zone", zoneName);
							outParams.putUtfString("type", MONITORED_TYPE_USER);
							outParams.putUtfString("name", userName);
							
							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}
						else
							ex.printStackTrace();
					}
					catch (SettingUpdateException ex)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update user settings; the following error was reported: '" + ex.getMessage() + "'");
						sendUnexpectedError(ex.getMessage(), sender);
					}
				}
			}
		}
		else if (cmd.equals(REQ_KICK_USER))
		{
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
				{
					// The admin who sent the request is passed as the kicker, together with the
					// client-supplied message and delay.
					getApi().kickUser(user, sender, params.getUtfString("msg"), params.getInt("delay"));
				}
			}
		}
		else if (cmd.equals(REQ_BAN_USER))
		{
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
				{
					// The ban mode string is converted with BanMode.fromString; the message,
					// duration and delay are passed through as sent.
					getApi().banUser(user, sender, params.getUtfString("msg"), BanMode.fromString(params.getUtfString("mode")), 
														   params.getInt("duration"), params.getInt("delay"));
				}
			}
		}
		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			try
			{
				// Read JSON Descriptor from file if never cached before
				synchronized (this)
				{
					if (roomConfigDescriptor == null)
					{
						// The room configuration descriptor is cached like the runtime
						// descriptors, under the same lock.
						roomConfigDescriptor = FileUtils.readFileToString(new File("config/descriptors/config_room.txt"));
					}
				}
				
				// Create dummy RoomSettings for parsing
				ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
				
				// Extension data is reloaded on every getRoomConfig request, before the engine
				// that exposes the helper is bound.
				extensionsHelper.loadExtensionsData();
				
				// Create binding engine
				IExpressionBinder roomBindingEngine = initRoomBindingEngine(newRoomSettings);					
				// The bound descriptor is wrapped as {"settings":[...]} so that it parses into an
				// SFSObject whose settings key holds the array.
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				
				// Send out response
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException ex)
			{
				String error = "Unable to load Room configuration settings descriptor; the following error was reported: '" + ex.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
			catch (ExpressionException ex)
			{
				String error = "Unable to parse Room configuration settings descriptor; the following error was reported: '" + ex.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
		}
		else if (cmd.equals(REQ_CREATE_ROOM))
		{
			// This branch reads the zone name from zName, not from zone like the other branches.
			String zoneName = params.getUtfString("zName");
			ISFSArray settings = params.getSFSArray("settings");
			
			// Create dummy RoomSettings for parsing
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
			
			try
			{
				// The client's settings are applied to a fresh RoomSettings before the room is
				// created, so a failing setting stops the branch before createRoom runs.
				settingsUpdater.update(newRoomSettings, settings);
				
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				Room room = sfs.getZoneManager().createRoom(zone, newRoomSettings);
				
				// Check for notifications
				if (params.containsKey("notify") && params.getBool("notify"))
				{
					getApi().getResponseAPI().notifyRoomAdded(room);
				}
				
				// Success is signalled by an empty roomCreated reply.
				sendResponse(RESP_ROOM_CREATED, outParams, sender);
			}
			catch (InvocationTargetException ex)
			{
				// All three failure types produce the same "roomError" response, carrying the
				// exception message (here the message of the setting's own exception).
				sendRoomCreationError(ex.getTargetException().getMessage(), sender);
			}
			catch (SettingUpdateException ex)
			{
				sendRoomCreationError(ex.getMessage(), sender);
			}
			catch (SFSException ex)
			{
				sendRoomCreationError(ex.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_REMOVE_ROOM))
		{
			String zoneName = params.getUtfString("zone");
			String roomName = params.getUtfString("room");
			
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			// An unknown zone is handled by treating the room as missing.
			Room room = (zone != null ? zone.getRoomByName(roomName) : null);
			
			// Only empty rooms are removed; a missing or occupied room is ignored without any
			// reply.
			if (room != null && room.isEmpty())
			{
				getApi().removeRoom(room, true, false);
			}
		}
		else if (cmd.equals(REQ_ADMIN_MSG))
		{
			Collection<ISession> usersList;
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			// The message is trimmed, so one made only of whitespace counts as empty and nothing
			// is sent.
			String message = params.getUtfString("msg").trim();
			
			if (zone != null && !message.equals(""))
			{
				// Target precedence is user, then room, then the whole zone; an unknown user or
				// room gives an empty recipient list.
				if (params.containsKey("user"))
				{
					String userName = params.getUtfString("user");
					User user = zone.getUserByName(userName);
					usersList = new ArrayList<ISession>();
					
					if (user != null)
						usersList.add(user.getSession());
				}
				else if (params.containsKey("room"))
				{
					String roomName = params.getUtfString("room");
					Room room = zone.getRoomByName(roomName);
					usersList = (room != null ? room.getSessionList() : new ArrayList<ISession>());
				}
				else 
				{
					usersList = zone.getSessionList();	
				}
				
				// Nothing is sent when no session was found.
				if (usersList.size() > 0)
					getApi().sendAdminMessage(null, message, null, usersList);
			}
		}
	}
	
	private ISFSArray getZonesData()
	{
		// Lists every zone with its name and user count, skipping the zone this handler's
		// extension belongs to.
		ISFSArray zonesData = new SFSArray();
		
		for (Zone zone : sfs.getZoneManager().getZoneList())
		{
			if (zone != this.getParentExtension().getParentZone())
			{
				ISFSObject zoneObj = new SFSObject();
				
				zoneObj.putUtfString("name", zone.getName());
				zoneObj.putInt("users", zone.getUserCount());
				zonesData.addSFSObject(zoneObj);
			}
		}
		
		return zonesData;
	}
	
	private ISFSArray getRoomsData(List<Room> roomsList, int limit)
	{
		// Copies at most limit rooms, in list order, as name and total user count pairs.
		ISFSArray roomsData = new SFSArray();
		
		int cnt = 0;
		
		for (Room room : roomsList)
		{
			// The count check comes before the copy, so a limit of 500 stops the loop right after
			// the 500th room; a limit of zero yields an empty array.
			if (cnt >= limit)
				break; 
			
			ISFSObject roomObj = new SFSObject();
			
			roomObj.putUtfString("name", room.getName());
			roomObj.putInt("users", room.getSize().getTotalUsers());
			roomsData.addSFSObject(roomObj);
			
			cnt++;
		}
		
		return roomsData;
	}
	
	private ISFSArray getUsersData(Collection<User> usersList, int limit)
	{
		// Same capping as getRoomsData, but each user entry holds only the user name.
		ISFSArray usersData = new SFSArray();
		
		int cnt = 0;
		
		for (User user : usersList)
		{
			if (cnt >= limit)
				break; 
			
			ISFSObject userObj = new SFSObject();
			
			userObj.putUtfString("name", user.getName());
			usersData.addSFSObject(userObj);
			
			cnt++;
		}
		
		return usersData;
	}
	
	/**
	 * Reads the structure of Zone monitorable params from the runtime_zone.txt file and uses the ExpressionBindingEngine
	 * to evaluate and extract actual params. This information will be used to create the UI in the AdminTool.
	 * The params are formatted in a SFSArray which contains a list of parameters as SFSObjects.
	 */
	private ISFSArray getZoneParameters(Zone zone, User recipient)
	{
		// Returns null after sending an unexpError reply when the descriptor cannot be read or
		// bound, which the getData branch treats as no parameters.
		try
		{
			// Read JSON file if never cached before
			synchronized (this)
			{
				if (zoneParamsDescriptor == null)
				{
					zoneParamsDescriptor = FileUtils.readFileToString(new File("config/descriptors/runtime_zone.txt"));
				}
			}
				
			// Load Zone helper
			ZoneAdminHelper helper = setZoneHelper((SFSZone)zone);
			
			// Create binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			
			// Add common Analyzers
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Add Zone specific instances
			bindingEngine.addObjectInstance("zone", zone);
			// Object instances are registered under the names the descriptor uses, and the traffic
			// meter is looked up by zone name.
			bindingEngine.addObjectInstance("traffic", ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zone.getName()));
			bindingEngine.addObjectInstance("dBManager", zone.getDBManager());
			bindingEngine.addObjectInstance("extension", helper.getExtension());
			
			// Binding
			String zoneParams = "[" + bindingEngine.parse(zoneParamsDescriptor) + "]";
			
			// Convert to SFSArray
			return SFSArray.newFromJsonData(zoneParams);
		}
		catch (IOException ex)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + ex.getMessage() + "'");
			sendError(ex.getMessage(), recipient);
		}
		catch (ExpressionException ex)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Zone parameters descriptor; the following error was reported: '" + ex.getMessage() + "'");
			sendError(ex.getMessage(), recipient);
		}
		
		return null;
	}
	
	/**
	 * Reads the structure of Room monitorable params from the files runtime_room.txt and runtime_game.txt
	 * and uses the ExpressionBindingEngine to evaluate and extract actual params. This information will be used to create
	 * the UI in the AdminTool. The params from runtime_game.txt are added only if the Room is a SFSGame.
	 * The params are formatted in a SFSArray which contains a list of parameters as SFSObjects.
	 */
	private ISFSArray getRoomParameters(Room room, User recipient)
	{
		try
		{
			// Room type decides both the extra descriptor below and, in getData, the gameSettings
			// exclusion.
			Boolean isGameRoom = room instanceof SFSGame;
			
			// Read JSON files if never cached before
			synchronized (this)
			{
				if (roomParamsDescriptor == null)
				{
					// Both room and game descriptors are cached under one lock, even for rooms
					// that never use the game part.
					roomParamsDescriptor = FileUtils.readFileToString(new File("config/descriptors/runtime_room.txt"));
				}
				
				if (gameParamsDescriptor == null)
				{
					gameParamsDescriptor = FileUtils.readFileToString(new File("config/descriptors/runtime_game.txt"));
				}
			}
			
			String descriptor = roomParamsDescriptor;
			
			if (isGameRoom)
			{
				// Example: room descriptor text A and game text B become A,B, and after binding
				// and wrapping the result parses as one array holding the entries of both.
				descriptor += "," + gameParamsDescriptor;
			}
				
			// Load Room helper
			RoomAdminHelper helper = setRoomHelper((SFSRoom)room);
			
			// Create binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			
			// Add common Analyzers
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Add Room specific instances
			bindingEngine.addObjectInstance("room", room);
			// The room, its size, its helper and the helper's extension are the objects the room
			// descriptors can refer to.
			bindingEngine.addObjectInstance("roomSize", room.getSize());
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("extension", helper.getExtension());
			
			// Binding
			String roomParams = "[" + bindingEngine.parse(descriptor) + "]";
			
			// Convert to SFSArray
			return SFSArray.newFromJsonData(roomParams);
		}
		catch (IOException ex)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Room parameters descriptor; the following error was reported: '" + ex.getMessage() + "'");
			sendError(ex.getMessage(), recipient);
		}
		catch (ExpressionException ex)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Room parameters descriptor; the following error was reported: '" + ex.getMessage() + "'");
			sendError(ex.getMessage(), recipient);
		}
		
		return null;
	}

	/**
	 * Reads the structure of User monitorable params from the runtime_user.txt file and uses the ExpressionBindingEngine
	 * to evaluate and extract actual params. This information will be used to create the UI in the AdminTool.
	 * The params are formatted in a SFSArray which contains a list of parameters as SFSObjects.
	 */
	private ISFSArray getUserParameters(User user, User recipient)
	{
		// Follows the same read, bind, wrap and parse steps as getZoneParameters, returning null
		// after an error reply.
		try
		{
			// Read JSON file if never cached before
			synchronized (this)
			{
				if (userParamsDescriptor == null)
				{
					userParamsDescriptor = FileUtils.readFileToString(new File("config/descriptors/runtime_user.txt"));
				}
			}
				
			// Load User helper
			UserAdminHelper helper = setUserHelper((SFSUser)user);
			
			// Create the binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			
			// Add common Analyzers
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Add User specific instances
			bindingEngine.addObjectInstance("user", user);
			// The session and buddy properties are exposed so the descriptor can show connection
			// and buddy-list values.
			bindingEngine.addObjectInstance("session", user.getSession());
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("buddyProps", helper.getBuddyProperties());
			
			// Binding
			String userParams = "[" + bindingEngine.parse(userParamsDescriptor) + "]";
			
			// Convert to SFSArray
			return SFSArray.newFromJsonData(userParams);
		}
		catch (IOException ex)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + ex.getMessage() + "'");
			sendError(ex.getMessage(), recipient);
		}
		catch (ExpressionException ex)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Zone parameters descriptor; the following error was reported: '" + ex.getMessage() + "'");
			sendError(ex.getMessage(), recipient);
		}
		
		return null;
	}
	
	private ZoneAdminHelper setZoneHelper(SFSZone zone)
	{
		// Creates the helper only once per zone and stores it on the zone, so later calls and
		// requests share the same helper.
		if(zone.getAdminHelper() == null)
		{
			zone.setAdminHelper(new ZoneAdminHelper(zone));
		}
		
		return (ZoneAdminHelper)zone.getAdminHelper();
	}
	
	private RoomAdminHelper setRoomHelper(SFSRoom room)
	{
		// Add helper if not present
		if(room.getAdminHelper() == null)
		{
			room.setAdminHelper(new RoomAdminHelper(room));
		}
		
		return (RoomAdminHelper)room.getAdminHelper();
	}
	
	private UserAdminHelper setUserHelper(SFSUser user)
	{
		// Same create-once rule per user.
		if(user.getAdminHelper() == null)
		{
			user.setAdminHelper(new UserAdminHelper(user));
		}
		
		return (UserAdminHelper)user.getAdminHelper();
	}
	
	private void sendError(String message, User recipient)
	{
		// Error replies put the message under the error key and are sent as unexpError.
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		
		sendResponse(RESP_UNEXPECTED_ERROR, params, recipient);
	}
	
	private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting)
	{
		// Registers the same four analyzers as the runtime engines, but binds against the
		// RoomSettings object and its nested settings instead of a live room.
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		// The shared extensions helper is exposed so the descriptor can list the extension data
		// loaded just before binding.
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		
		return bindingEngine;
	}
	
	private void sendRoomConfigError(String message, User recipient)
	{
		// Logs the full message and also sends it unchanged to the client under roomConfigErr.
		trace(ExtensionLogLevel.ERROR, message);
		
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		
		sendResponse(RESP_ROOM_CONFIG_ERROR, params, recipient);
	}
	
	private void sendRoomCreationError(String message, User recipient)
	{
		// The log line wraps the message with context, while the client receives only the raw
		// message.
		String error = "Unable to create Room; the following error was reported: '" + message + "'";
		trace(ExtensionLogLevel.ERROR, error);
		
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		
		sendResponse(RESP_ROOM_CREATION_ERROR, params, recipient);
	}
}
