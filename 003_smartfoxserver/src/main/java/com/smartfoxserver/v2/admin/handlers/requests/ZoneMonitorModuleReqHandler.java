/*
 * Serves the admin panel's zone-monitoring requests. It lists zones, rooms and users, builds the
 * runtime parameter sheet of one monitored zone, room or user, and applies settings changes. It
 * also reloads extensions and word lists, kicks and bans users, creates and removes rooms, and
 * broadcasts admin messages. handleAdminRequest reads the command string and branches on it; most
 * branches first resolve a zone by name and do nothing when it is missing. Parameter sheets come
 * from descriptor text files that are read once under the instance lock, cached in fields and run
 * through an expression binding engine bound to live objects, which yields JSON that becomes an
 * SFSArray. Failures go back to the sender as dedicated error commands.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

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
import com.smartfoxserver.v2.mmo.MMORoom;
import com.smartfoxserver.v2.util.JSONUtil;
import com.smartfoxserver.v2.util.stats.ITrafficMeter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * One instance serves every admin request, so the cached descriptor fields are shared between
 * concurrent calls; this is why each lazy load runs inside synchronized(this).
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	// Request commands
	private final String REQ_GET_DATA			= "getData";
	/**
	 * Command names read from the request-id key and compared one by one in handleAdminRequest.
	 */
	private final String REQ_SET_ZONE_SETTINGS	= "setZoneSettings";
	private final String REQ_SET_ROOM_SETTINGS	= "setRoomSettings";
	private final String REQ_SET_USER_SETTINGS	= "setUserSettings";
	private final String REQ_RELOAD_ZONE_EXT	= "reloadZoneExt";
	private final String REQ_RELOAD_WORDS		= "reloadWords";
	private final String REQ_KICK_USER			= "kickUser";
	private final String REQ_BAN_USER			= "banUser";
	private final String REQ_GET_ROOM_CONFIG	= "getRoomConfig";
	private final String REQ_CREATE_ROOM		= "createRoom";
	private final String REQ_REMOVE_ROOM		= "removeRoom";
	private final String REQ_ADMIN_MSG			= "adminMsg";
	
	// Response commands
	private final String RESP_DATA					= "data";
	/**
	 * Commands used for replies; error replies carry their text under "error", except updateError,
	 * which uses "message".
	 */
	private final String RESP_UNEXPECTED_ERROR		= "unexpError";
	private final String RESP_UPDATE_ERROR			= "updateError";
	private final String RESP_ROOM_CONFIG			= "roomConfig";
	private final String RESP_ROOM_CONFIG_ERROR		= "roomConfigErr";
	private final String RESP_ROOM_CREATED			= "roomCreated";
	private final String RESP_ROOM_CREATION_ERROR	= "roomError";
	
	public static final String MODULE_ID 			= "ZoneMonitor";
	public static final String COMMANDS_PREFIX 		= "zoneMonitor";
	/**
	 * Cap on the rooms and users listed per reply; with 1200 matching rooms only the first 500 are
	 * sent, together with rSize 1200 and rLimit 500.
	 */
	public final int LIST_SIZE_LIMIT				= 500;
	
	/**
	 * Compared with the "type" field of the monitored object to pick zone, room or user handling.
	 */
	private final String MONITORED_TYPE_ZONE	= "zone";
	private final String MONITORED_TYPE_ROOM	= "room";
	private final String MONITORED_TYPE_USER	= "user";
	
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private final String DESCRIPTORS_FOLDER	= "config/admin/descriptors/";
	
	/**
	 * Each descriptor is filled on first use with comments stripped; this class never resets them,
	 * so later edits to the files are not picked up by this instance.
	 */
	private String zoneParamsDescriptor;
	private String roomParamsDescriptor;
	private String mmoParamsDescriptor;
	private String gameParamsDescriptor;
	private String userParamsDescriptor;
	
	/**
	 * Rebuilt by loadExtensionsData on every room-config request before the room binding engine
	 * uses it.
	 */
	private ExtensionsHelper extensionsHelper;
	/**
	 * One updater applies settings arrays to zones, rooms, users and new RoomSettings alike.
	 */
	private SettingsUpdater settingsUpdater;
	/**
	 * Cached the same way as the runtime descriptors, but used only for the create-room form.
	 */
	private String roomConfigDescriptor;

	
	public ZoneMonitorModuleReqHandler()
	{
		// The prefix and module id identify which admin requests reach this handler.
		super(COMMANDS_PREFIX, MODULE_ID);
		
		extensionsHelper = new ExtensionsHelper();
		settingsUpdater = new SettingsUpdater();
	}
	
	/**
	 * Handles the requests sent by the Zone Monitor module
	 */
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// The request must carry this key; without it cmd is null and the first equals call
		// throws.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// getData fills independent sections (zones, rooms/users, monitored) according to request
		// flags and always replies with "data" echoing the request id.
		if (cmd.equals(REQ_GET_DATA))
		{
			// Request Zones Data
			if (params.getBool("zones"))
				outParams.putSFSArray("zones", getZonesData());
			
			// Request Rooms Data
			if (params.getBool("rooms") || params.getBool("users"))
			{
				// One zone lookup serves both rooms and users; when it fails only "rooms" is set
				// to null, even if just users were asked for.
				String zoneName = params.getUtfString("zone");
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				
				if (zone != null)
				{
					// An empty group means the whole zone; the key has to be present, because
					// equals is called on it.
					String group	= params.getUtfString("group");
					
					if (params.getBool("rooms"))
					{
						outParams.putUtfStringArray("groups", zone.getGroups());
						
						// The group names are sent so the client can offer a group selector
						// alongside the list.
						List<Room> roomsList = (group.equals("") ? zone.getRoomList() : zone.getRoomListFromGroup(group));
						
						// Filter results
						if (params.containsKey("rFilter"))
							roomsList = getApi().findRooms(roomsList, MatchExpression.fromSFSArray(params.getSFSArray("rFilter")), 0);
						
						// The size check below uses the filtered list, so the warning reflects
						// matches, not all rooms.
						outParams.putSFSArray("rooms", getRoomsData(roomsList, LIST_SIZE_LIMIT));
						
						// We need to communicate the original list size and the limit too to show a proper warning message
						if (roomsList.size() > LIST_SIZE_LIMIT)
						{
							// Only sent when truncation happened; their absence tells the client
							// the list is complete.
							outParams.putInt("rSize", roomsList.size());
							outParams.putInt("rLimit", LIST_SIZE_LIMIT);
						}
					}
					
					if (params.getBool("users"))
					{
						// The presence of "room" decides between the users of that room and the
						// users of the zone or group.
						String roomName = null;
						
						if (params.containsKey("room"))
							roomName = params.getUtfString("room");
						
						// Stays null only when a named room is missing, which the client receives
						// as a null "users".
						Collection<User> usersList = null;
						
						// Pick Users from Room
						if (roomName != null)
						{
							// Room names are resolved within the requested zone only.
							Room room = zone.getRoomByName(roomName);
							if (room != null)
								usersList = room.getUserList();
						}
						else // Pick Users from Lobby
							usersList = (group.equals("") ? zone.getUserList() : zone.getUsersInGroup(group));
						
						// The Users list stays null if the requested Room wasn't found
						if (usersList != null)
						{
							// Filter results
							if (params.containsKey("uFilter"))
								usersList = getApi().findUsers(usersList, MatchExpression.fromSFSArray(params.getSFSArray("uFilter")), 0);
							
							// Truncated to LIST_SIZE_LIMIT in iteration order of the collection.
							outParams.putSFSArray("users", getUsersData(usersList, LIST_SIZE_LIMIT));
							
							// We need to communicate the original list size and the limit too to show a proper warning message
							if (usersList.size() > LIST_SIZE_LIMIT)
							{
								// Same truncation signalling as for rooms, under uSize and uLimit.
								outParams.putInt("uSize", usersList.size());
								outParams.putInt("uLimit", LIST_SIZE_LIMIT);
							}
						}
						else
							outParams.putNull("users");
					}
				}
				else
					outParams.putNull("rooms");
			}
			
			// Request monitored object parameters
			if (params.containsKey("monitored"))
			{
				// The request's own monitored object is enriched in place (params, exclude,
				// traffic, stats, ip) and then copied back into the reply.
				String zoneName = params.getSFSObject("monitored").getUtfString("zone");
				
				// Find the Zone of the monitored object
				Zone monitoredZone = sfs.getZoneManager().getZoneByName(zoneName);
				
				// An unknown zone answers with a null params entry, whatever the monitored type.
				if (monitoredZone != null)
				{
					// Monitored is a Zone
					if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_ZONE))
					{
						// Null means the descriptor could not be read or parsed; an error reply
						// was already sent, and the monitored object goes back without params.
						ISFSArray zoneParams = getZoneParameters(monitoredZone, sender);
						
						// Send parameters descriptors
						if (zoneParams != null)
						{
							// Add the parameters list to the monitored object response package
							params.getSFSObject("monitored").putSFSArray("params", zoneParams);
							
							// Names of descriptor sections the client should hide because the
							// object lacks them.
							List<String> exclude = new ArrayList<String>();
							
							// Exclude extension parameters if not present
							if (monitoredZone.getExtension() == null)
								exclude.add("zoneExtension");
							
							// The exclude array is only added when at least one section is
							// excluded.
							if (exclude.size() > 0)
								params.getSFSObject("monitored").putUtfStringArray("exclude", exclude);
							
							// Add traffic statistics
							ITrafficMeter tm = ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zoneName);
							
							// Traffic uses the live user count as "current", independent of the
							// meter's samples.
							ISFSObject traffic = new SFSObject();
							// getUserCount reads the zone's present state, not the meter.
							traffic.putInt("current", monitoredZone.getUserCount());
							
							// Send historical data only if user count is selected
							if (params.getSFSObject("monitored").getBool("uc"))
							{
								// History is only attached when the client sets "uc", keeping
								// routine polls smaller.
								traffic.putIntArray("history", tm.getDataPoints());
								traffic.putInt("rate", tm.getSamplingRateMinutes());
							}
							
							params.getSFSObject("monitored").putSFSObject("traffic", traffic);
						}
					}
					// Monitored is a Room
					else if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_ROOM))
					{
						// For rooms and users, "name" identifies the object inside the monitored
						// zone.
						String roomName = params.getSFSObject("monitored").getUtfString("name");
						Room monitoredRoom = monitoredZone.getRoomByName(roomName);
						
						if (monitoredRoom != null)
						{
							// Builds the room sheet from the base descriptor plus MMO and game
							// parts as applicable.
							ISFSArray roomParams = getRoomParameters(monitoredRoom, sender);
							
							// Send parameters descriptors
							if (roomParams != null)
							{
								// Add the parameters list to the monitored object response package
								params.getSFSObject("monitored").putSFSArray("params", roomParams);
								
								// Hides extension, game and MMO sections when the room has no
								// extension or is not of that kind.
								List<String> exclude = new ArrayList<String>();
								
								// Exclude extension parameters if not present
								if (monitoredRoom.getExtension() == null)
									exclude.add("roomExtension");
								
								// Game settings apply only to SFSGame rooms and MMO settings only
								// to MMORoom rooms.
								if (!(monitoredRoom instanceof SFSGame))
									exclude.add("gameSettings");
								
								if (!(monitoredRoom instanceof MMORoom))
									exclude.add("mMOSettings");
								
								if (exclude.size() > 0)
									params.getSFSObject("monitored").putUtfStringArray("exclude", exclude);
							}
						}
						else
							params.getSFSObject("monitored").putNull("params");
					}
					// Monitored is a User
					else if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_USER))
					{
						// User names are resolved within the monitored zone.
						String userName = params.getSFSObject("monitored").getUtfString("name");
						User monitoredUser = monitoredZone.getUserByName(userName);
						
						if (monitoredUser != null)
						{
							// As with zones, null means an error reply was already sent.
							ISFSArray userparams = getUserParameters(monitoredUser, sender);
							
							// Send parameters descriptors
							if (userparams != null)
							{
								// Add the parameters list to the monitored object response package
								params.getSFSObject("monitored").putSFSArray("params", userparams);
								
								// Buddy properties are only meaningful when the zone's buddy list
								// manager is active.
								List<String> exclude = new ArrayList<String>();
								
								// Exclude buddy parameters if not present
								if (!monitoredZone.getBuddyListManager().isActive())
									exclude.add("buddyProperties");
								
								if (exclude.size() > 0)
									params.getSFSObject("monitored").putUtfStringArray("exclude", exclude);
								
								// Add user stats
								ISFSObject stats = new SFSObject();
								// The session may have no packet queue; its usage is reported as 0
								// in that case.
								IPacketQueue queue = monitoredUser.getSession().getPacketQueue();
								
								// Queue usage, traffic counters and dropped messages are read live
								// from the session at request time.
								stats.putFloat("packet", (queue != null ? queue.getPercentageUsed() : 0)); 
								stats.putLong("wBytes", monitoredUser.getSession().getWrittenBytes());
								stats.putLong("rBytes", monitoredUser.getSession().getReadBytes());
								stats.putInt("dropped", monitoredUser.getSession().getDroppedMessages());
								stats.putBool("npc", monitoredUser.isNpc());
								params.getSFSObject("monitored").putSFSObject("stats", stats);
								
								// Add user's connection details
								String ip = monitoredUser.getSession().getAddress();
								
								// Sessions reporting "NO_IP" are shown with an npc label instead
								// of an address.
								if (ip.equals("NO_IP"))
									ip = "--- [npc]";
								
								// The address goes next to params and stats in the monitored
								// object.
								params.getSFSObject("monitored").putUtfString("ip", ip);
								
							}
							
						}
						else
							params.getSFSObject("monitored").putNull("params");
					}
				}
				else
					params.getSFSObject("monitored").putNull("params");
				
				// Add monitored object params list to response
				outParams.putSFSObject("monitored", params.getSFSObject("monitored"));
			}
			
			// Echoing the id lets the client match this reply to its request.
			outParams.putInt("id", params.getInt("id"));
			sendResponse(RESP_DATA, outParams, sender);
		}
		else if (cmd.equals(REQ_RELOAD_ZONE_EXT))
		{
			// Unknown zone names are ignored without a reply.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
				sfs.getExtensionManager().reloadExtension(zone.getExtension());
		}
		else if (cmd.equals(REQ_RELOAD_WORDS))
		{
			// Re-reads the zone's word filter expressions; no reply is sent.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
				zone.getWordFilter().loadExpressionList();
		}
		else if (cmd.equals(REQ_SET_ZONE_SETTINGS))
		{
			// Settings updates (zone, room, user) share one pattern: resolve the target, ensure
			// its admin helper, apply the settings array, map failures to replies.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			// Update Zone settings
			if (zone != null)
			{
				// Settings arrive as an array that the updater applies to the target.
				ISFSArray settings = params.getSFSArray("settings");
				
				try
				{
					// Attaches the admin helper before updating; the cast assumes the zone is an
					// SFSZone.
					setZoneHelper((SFSZone)zone);
					settingsUpdater.update(zone, settings);
				}
				catch (InvocationTargetException e)
				{
					// InvocationTargetException wraps what a reflectively called setter threw;
					// only an SFSException from it produces an updateError naming the zone, type
					// and name so the client can show it on the right object; any other cause is
					// only printed and the client gets no reply.
					if (e.getTargetException() instanceof SFSException)	// Invalid data was entered by user
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update Zone settings; the following error was reported: '" + e.getTargetException().getMessage() + "'");
						
						// Send error message
						outParams.putUtfString("message", e.getTargetException().getMessage());
						outParams.putUtfString("zone", zoneName);
						outParams.putUtfString("type", MONITORED_TYPE_ZONE);
						outParams.putUtfString("name", zoneName);
						
						sendResponse(RESP_UPDATE_ERROR, outParams, sender);
					}
					else
						e.printStackTrace();
				}
				catch (SettingUpdateException e)
				{
					// Failures reported by the updater itself go back as a generic unexpError.
					trace(ExtensionLogLevel.ERROR, "Unable to update Zone settings; the following error was reported: '" + e.getMessage() + "'");
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
		}
		else if (cmd.equals(REQ_SET_ROOM_SETTINGS))
		{
			// Both zone and room must resolve, otherwise nothing happens and no reply is sent.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				// Find the Room
				String roomName = params.getUtfString("room");
				Room room = zone.getRoomByName(roomName);
				
				// Update Room settings
				if (room != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					
					try
					{
						// The cast assumes the room is an SFSRoom; the helper is attached before
						// the update.
						setRoomHelper((SFSRoom)room);
						settingsUpdater.update(room, settings);
					}
					catch (InvocationTargetException e)
					{
						// Same mapping as for zones, with type room and the room name.
						if (e.getTargetException() instanceof SFSException)	// Invalid data was entered by user
						{
							trace(ExtensionLogLevel.ERROR, "Unable to update Room settings; the following error was reported: '" + e.getTargetException().getMessage() + "'");
							
							// Send error message
							outParams.putUtfString("message", e.getTargetException().getMessage());
							outParams.putUtfString("zone", zoneName);
							outParams.putUtfString("type", MONITORED_TYPE_ROOM);
							outParams.putUtfString("name", roomName);
							
							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}
						else
							e.printStackTrace();
					}
					catch (SettingUpdateException e)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update Room settings; the following error was reported: '" + e.getMessage() + "'");
						sendUnexpectedError(e.getMessage(), sender);
					}
				}
			}
		}
		else if (cmd.equals(REQ_SET_USER_SETTINGS))
		{
			// Same flow for users; a missing zone or user is ignored silently.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				// Find the User
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					
					try
					{
						// The cast assumes the user is an SFSUser.
						setUserHelper((SFSUser)user);
						settingsUpdater.update(user, settings);
					}
					catch (InvocationTargetException e)
					{
						// Same mapping as for zones, with type user and the user name.
						if (e.getTargetException() instanceof SFSException)	// Invalid data was entered by user
						{
							trace(ExtensionLogLevel.ERROR, "Unable to update user settings; the following error was reported: '" + e.getTargetException().getMessage() + "'");
							
							// Send error message
							outParams.putUtfString("message", e.getTargetException().getMessage());
							outParams.putUtfString("zone", zoneName);
							outParams.putUtfString("type", MONITORED_TYPE_USER);
							outParams.putUtfString("name", userName);
							
							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}
						else
							e.printStackTrace();
					}
					catch (SettingUpdateException e)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update user settings; the following error was reported: '" + e.getMessage() + "'");
						sendUnexpectedError(e.getMessage(), sender);
					}
				}
			}
		}
		else if (cmd.equals(REQ_KICK_USER))
		{
			// Kick requests pass the admin as the kicker along with the message and delay taken
			// from the request.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				// Find the User
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
					getApi().kickUser(user, sender, params.getUtfString("msg"), params.getInt("delay"));
			}
		}
		else if (cmd.equals(REQ_BAN_USER))
		{
			// Ban mode arrives as a string and is converted by BanMode.fromString; duration and
			// delay are passed unchanged.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			if (zone != null)
			{
				// Find the User
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
				{
					getApi().banUser(
							user,
							sender,
							params.getUtfString("msg"),
							BanMode.fromString(params.getUtfString("mode")),
							params.getInt("duration"),
							params.getInt("delay")
					);
				}
				
			}
		}
		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			// Builds the create-room form: the room config descriptor bound to a fresh
			// RoomSettings, so every field shows its default value.
			try
			{
				// Lazy, once-only read under the instance lock so concurrent requests don't race
				// on the cache.
				synchronized(this)
				{
					if (roomConfigDescriptor == null)
					{
						String content = FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_room.txt"));
						roomConfigDescriptor = JSONUtil.stripComments(content);
					}
				}
				
				// The empty name is the starting value the form shows; the client supplies the
				// real one on creation.
				ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
				
				// Rebuild the extensions data
				extensionsHelper.loadExtensionsData();
				
				// Extensions data was refreshed just before, so the binding engine sees the
				// current extension list through extensionsHelper.
				IExpressionBinder roomBindingEngine = initRoomBindingEngine(newRoomSettings);
				// The parsed descriptor is a comma-separated sequence of entries, so it is wrapped
				// into a JSON object with a settings array.
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				
				// The whole form is sent as one object under roomConfig; read and parse failures
				// become roomConfigErr.
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				String error = "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
			catch (ExpressionException e)
			{
				String error = "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
		}
		else if (cmd.equals(REQ_CREATE_ROOM))
		{
			// The zone name is read from "zName" here, not "zone" as in the other commands.
			String zoneName = params.getUtfString("zName");
			
			// Create a RoomSettings instance and fill it with the provided data
			ISFSArray settings = params.getSFSArray("settings");
			// Settings are applied to a new RoomSettings, the same kind of object the config form
			// was bound to.
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
			
			// Settings are applied before the room is created, so invalid values abort with no
			// room made.
			try
			{
				// Update room settings
				settingsUpdater.update(newRoomSettings, settings);
				
				// Create the new Room
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				// The zone is not null-checked here; the zone manager receives whatever the lookup
				// returned.
				Room room = sfs.getZoneManager().createRoom(zone, newRoomSettings);
				
				// Notify users of the new room
				if (params.containsKey("notify") && params.getBool("notify") == true)
				{
					// Other users are told about the room only when "notify" is present and true.
					getApi().getResponseAPI().notifyRoomAdded(room);
				}
				
				// Success carries no payload; the command alone signals it.
				sendResponse(RESP_ROOM_CREATED, outParams, sender);
			}
			catch (InvocationTargetException e)
			{
				// Setter errors are unwrapped so the client sees the setter's own message.
				sendRoomCreationError(e.getTargetException().getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}
			catch (SFSException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_REMOVE_ROOM))
		{
			// Unknown zone or room leaves room null and nothing is removed.
			String zoneName = params.getUtfString("zone");
			String roomName = params.getUtfString("room");
			
			// Find the Room
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			// Only an empty room is removed, so occupants are never evicted by this command.
			Room room = (zone != null ? zone.getRoomByName(roomName) : null);
			
			// Double check that the room is empty!
			if (room != null && room.isEmpty())
				getApi().removeRoom(room, true, false);
		}
		else if (cmd.equals(REQ_ADMIN_MSG))
		{
			// Target precedence: a named user, else a named room, else every session in the zone.
			String zoneName = params.getUtfString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			// Trimming means a message of only whitespace is not sent; the key must be present.
			String message = params.getUtfString("msg").trim();
			
			if (zone != null && !message.equals(""))
			{
				// Holds sessions, not users, since the admin message is sent to sessions.
				Collection<ISession> usersList;
				
				if (params.containsKey("user"))
				{
					String userName = params.getUtfString("user");
					// A missing user leaves the list empty, so nothing is sent.
					usersList = new ArrayList<ISession>();
					User user = zone.getUserByName(userName);
					if (user != null)
						usersList.add(user.getSession());
				}
				else if (params.containsKey("room"))
				{
					String roomName = params.getUtfString("room");
					Room room = zone.getRoomByName(roomName);
					// A missing room yields an empty list rather than null, keeping the size check
					// below valid.
					usersList = (room != null ? room.getSessionList() : new ArrayList<ISession>());
				}
				else
					usersList = zone.getSessionList();
				
				// Sending is skipped when no session was found.
				if (usersList.size() > 0)
					getApi().sendAdminMessage(null, message, null, usersList);
			}
		}
	}
	
	// ===========================================================================
	// Helper methods
	
	/**
	 * Creates the list of Zones for the current SmartFoxServer node. We exclude the Admin Zone
	 */
	private ISFSArray getZonesData()
	{
		// Returns name and current user count for each zone on this server.
		ISFSArray zonesData = new SFSArray();
		
		// Exclude Admin Zone!
		for (Zone zone : sfs.getZoneManager().getZoneList())
		{
			// Identity comparison skips the zone that hosts this admin extension.
			if (zone == this.getParentExtension().getParentZone())
				continue;
			
			ISFSObject zoneObj = new SFSObject();
			
			zoneObj.putUtfString("name", zone.getName());
			zoneObj.putInt("users", zone.getUserCount());
			
			zonesData.addSFSObject(zoneObj);
		}
		
		return zonesData;
	}
	
	/**
	 * Creates the list of Rooms for the requested SmartFoxServer Zone
	 */
	private ISFSArray getRoomsData(List<Room> roomsList, int limit)
	{
		// The count stops iteration at limit; a limit of 0 returns an empty array.
		ISFSArray roomsData = new SFSArray();
		
		// Counter of entries added, compared with limit before each one.
		int cnt = 0;
		for (Room room : roomsList)
		{
			if (cnt >= limit)
				break;
			
			ISFSObject roomObj = new SFSObject();
			
			roomObj.putUtfString("name", room.getName());
			// Reports the room's total users as given by its size object.
			roomObj.putInt("users", room.getSize().getTotalUsers());
			
			roomsData.addSFSObject(roomObj);
			
			cnt++;
		}
		
		return roomsData;
	}
	
	/**
	 * Creates the list of User for the requested SmartFoxServer Zone
	 */
	private ISFSArray getUsersData(Collection<User> usersList, int limit)
	{
		// Only names are sent; details come later through a monitored request.
		ISFSArray usersData = new SFSArray();
		
		// Same limit logic as getRoomsData.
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
	 * Fetches the list of Zone parameters
	 */
	private ISFSArray getZoneParameters(Zone zone, User recipient)
	{
		// Any error is logged, sent to the recipient as unexpError and turned into a null return
		// for the caller.
		try
		{
			// Lazy once-only load of the zone descriptor, shared by all requests.
			synchronized(this)
			{
				if (zoneParamsDescriptor == null)
				{
					String content = FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_zone.txt"));
					zoneParamsDescriptor = JSONUtil.stripComments(content);
				}
			}
			
			// The helper is attached and reused to expose the zone's extension to the descriptor.
			ZoneAdminHelper helper = setZoneHelper((SFSZone)zone);
			
			// Init the binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			
			// Analyzer names are the keys the descriptor's expressions refer to; the same four are
			// registered for every engine in this class.
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			// Object names here are the roots the descriptor expressions read values from.
			bindingEngine.addObjectInstance("zone", zone);
			// The traffic meter is looked up by zone name in the zone manager.
			bindingEngine.addObjectInstance("traffic", ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zone.getName()));
			bindingEngine.addObjectInstance("dBManager", zone.getDBManager());
			bindingEngine.addObjectInstance("extension", helper.getExtension());
			
			// Parse the JSON and get the data
			String zoneParams = "[" + bindingEngine.parse(zoneParamsDescriptor) + "]";
			
			// The bound output is a comma-separated sequence, hence the brackets added above.
			return SFSArray.newFromJsonData(zoneParams);
		}
		catch (IOException e)
		{
			// Read failures name the descriptor in the log, while the client gets only the raw
			// message.
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			
			return null;
		}
		catch (ExpressionException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			
			return null;
		}
	}
	
	/**
	 * Fetches the list of Room parameters
	 */
	private ISFSArray getRoomParameters(Room room, User recipient)
	{
		try
		{
			// Get room types
			Boolean isMMORoom = (room instanceof MMORoom);
			// Type flags choose which extra descriptor parts are appended; a room matching both
			// gets room, then MMO, then game.
			Boolean isGameRoom = (room instanceof SFSGame);
			
			// Build the array of descriptors
			synchronized(this)
			{
				// All three room-related descriptors are loaded together, even if this room needs
				// only the base one.
				if (roomParamsDescriptor == null)
					roomParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_room.txt")));
				
				if (mmoParamsDescriptor == null)
					mmoParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_mmo.txt")));
				
				if (gameParamsDescriptor == null)
				{
					String content = FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_game.txt"));
					gameParamsDescriptor = JSONUtil.stripComments(content);
				}
			}
			
			// Parts are joined by commas so the bracketed result stays one valid JSON array, e.g.
			// room plus MMO becomes "[room,mmo]".
			String descriptor = roomParamsDescriptor;
			
			if (isMMORoom)
				descriptor += "," + mmoParamsDescriptor;
			
			if (isGameRoom)
				descriptor += "," + gameParamsDescriptor;
			
			// The helper is bound to the descriptor as "helper" as well as the source of
			// "extension".
			RoomAdminHelper helper = setRoomHelper((SFSRoom)room);
			
			// Init the binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Room and its size object are exposed separately so the descriptor can address
			// either.
			bindingEngine.addObjectInstance("room", room);
			bindingEngine.addObjectInstance("roomSize", room.getSize());
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("extension", helper.getExtension());
			
			// Parse the JSON and get the data
			String roomParams = "[" + bindingEngine.parse(descriptor) + "]";
			
			// Errors follow the same log, send and return-null pattern as zones.
			return SFSArray.newFromJsonData(roomParams);
		}
		catch (IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Room parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			
			return null;
		}
		catch (ExpressionException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Room parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			
			return null;
		}
	}
	
	/**
	 * Fetches the list of User parameters
	 */
	private ISFSArray getUserParameters(User user, User recipient)
	{
		try
		{
			// Lazy once-only load of the user descriptor.
			synchronized(this)
			{
				if (userParamsDescriptor == null)
					userParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_user.txt")));
			}
			
			// The cast assumes the user is an SFSUser; the helper is created on first use.
			UserAdminHelper helper = setUserHelper((SFSUser)user);
			
			// Init the binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			bindingEngine.addObjectInstance("user", user);
			// The session is exposed so the descriptor can show connection values.
			bindingEngine.addObjectInstance("session", user.getSession());
			bindingEngine.addObjectInstance("helper", helper);
			// Buddy properties come from the helper, not directly from the user.
			bindingEngine.addObjectInstance("buddyProps", helper.getBuddyProperties());
			
			// Parse the JSON and get the data
			String userParams = "[" + bindingEngine.parse(userParamsDescriptor) + "]";
			
			// Parsed the same way as zone and room parameters.
			return SFSArray.newFromJsonData(userParams);
		}
		catch (IOException e)
		{
			// On read or parse failure, the recipient gets unexpError and the caller gets null.
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			
			return null;
		}
		catch (ExpressionException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			
			return null;
		}
	}

	
	/**
	 * Assigns a Zone Helper to the given SFSZone instance
	 */
    private ZoneAdminHelper setZoneHelper(SFSZone zone)
    {
    	// Creates the helper once and stores it on the zone, so later calls reuse the same
    	// instance.
    	if (zone.getAdminHelper() == null)
    		zone.setAdminHelper(new ZoneAdminHelper(zone));
    	
    	return ((ZoneAdminHelper)zone.getAdminHelper());
    }
	
    /**
     * Assigns a Room Helper to the given SFSRoom instance
     */
    private RoomAdminHelper setRoomHelper(SFSRoom room)
    {
    	// Same once-per-room attachment as for zones.
    	if (room.getAdminHelper() == null)
    		room.setAdminHelper(new RoomAdminHelper(room));
    	
    	return ((RoomAdminHelper)room.getAdminHelper());
    }
    
    /**
     * Assigns a User Helper to the given SFSUser instance
     */
    private UserAdminHelper setUserHelper(SFSUser user)
    {
    	// Same once-per-user attachment as for zones.
    	if (user.getAdminHelper() == null)
    		user.setAdminHelper(new UserAdminHelper(user));
    	
    	return ((UserAdminHelper)user.getAdminHelper());
    }
    
    /**
     * Sends an error message to client
     * 
     * @param message the error message
     * @param recipient the User to send the message to
     */
    private void sendError(String message, User recipient)
    {
    	// Used by the parameter builders; the client receives unexpError with the text under
    	// "error".
    	SFSObject params = new SFSObject();
    	params.putUtfString("error", message);
    	
    	sendResponse(RESP_UNEXPECTED_ERROR, params, recipient);
    }
    
    /**
     * Initializes the binding engine used on the Room Settings entity
     * 
     * @param roomSetting the Room Settings instance that you want to bind to the engine
     * @return the initialized binding engine
     */
    private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting)
    {
    	// Binds the create-room form: the settings object and its sub-settings are exposed by name
    	// so the descriptor shows their current values.
    	IExpressionBinder bindingEngine = new ExpressionBindingEngine();
    	
    	bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		// Sub-objects are registered individually so expressions can reach them without navigating
		// through roomSettings.
		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);
    	
    	return bindingEngine;
    }
    
    /**
     * Sends an Admin Panel error message notifying a Room Setting configuration error
     * 
     * @param message the error message
     * @param recipient the recipient of the message
     */
    private void sendRoomConfigError(String message, User recipient)
    {
    	// Logged at error level and sent under roomConfigErr.
    	trace(ExtensionLogLevel.ERROR, message);
		
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		sendResponse(RESP_ROOM_CONFIG_ERROR, params, recipient);
    }
    
    private void sendRoomCreationError(String message, User recipient)
    {
    	// The log gets the prefixed text, while the client receives only the raw message under
    	// "error".
    	String error = "Unable to create Room; the following error was reported: '" + message + "'";
		trace(ExtensionLogLevel.ERROR, error);
		
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		
		sendResponse(RESP_ROOM_CREATION_ERROR, params, recipient);
    }
}
