/*
 * Serves admin-tool requests for monitoring and managing zones, rooms and users:
 * handleAdminRequest reads a command id from the request and runs the one branch that matches it.
 * The "getData" branch builds lists of zones, rooms and users, each capped at LIST_SIZE_LIMIT. For
 * a single monitored entity, it builds a parameter list by evaluating a descriptor file against
 * live server objects through an expression binding engine. Descriptor text is read from disk on
 * first use, cached in instance fields, and loaded under a lock on this handler. Settings changes
 * go through one shared SettingsUpdater after an admin helper is attached to the target, and
 * geolocation results are cached on the user's session as a system property.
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
import com.smartfoxserver.v2.admin.utils.GeoLocationData;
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
import com.smartfoxserver.v2.entities.managers.IZoneManager;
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

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * With a single instance, every descriptor cache and helper field below is shared by all requests
 * this handler serves, which is why the descriptor loads are synchronized on this object.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	// [REQ]
	public static final String MODULE_ID		= "ZoneMonitor";
	/**
	 * COMMANDS_PREFIX and MODULE_ID are both handed to the base class in the constructor.
	 */
	public static final String COMMANDS_PREFIX	= "zoneMonitor";
	
	/**
	 * Request ids are compared with the "__[[REQUEST_ID]]__" string of the incoming params, and
	 * each one selects a single branch in handleAdminRequest.
	 */
	private final String REQ_GET_DATA 		= "getData";
	private final String REQ_SET_ZONE_SETTINGS = "setZoneSettings";
	private final String REQ_SET_ROOM_SETTINGS = "setRoomSettings";
	private final String REQ_SET_USER_SETTINGS = "setUserSettings";
	private final String REQ_RELOAD_ZONE_EXT = "reloadZoneExt";
	private final String REQ_RELOAD_WORDS = "reloadWords";
	private final String REQ_DISCONNECT_USER = "disconnUser";
	private final String REQ_KICK_USER = "kickUser";
	private final String REQ_BAN_USER = "banUser";
	private final String REQ_GET_ROOM_CONFIG = "getRoomConfig";
	private final String REQ_CREATE_ROOM = "createRoom";
	private final String REQ_REMOVE_ROOM = "removeRoom";
	private final String REQ_ADMIN_MSG = "adminMsg";
	
	// [RESP]
	private final String RESP_DATA 				= "data";
	/**
	 * Response ids are passed to sendResponse; RESP_UNEXPECTED_ERROR is the command used by
	 * sendError, and RESP_UPDATE_ERROR is used when a settings setter rejects a value.
	 */
	private final String RESP_UNEXPECTED_ERROR 	= "unexpError";
	private final String RESP_UPDATE_ERROR  	= "updateError";
	private final String RESP_ROOM_CONFIG  	    = "roomConfig";
	private final String RESP_ROOM_CONFIG_ERROR  = "roomConfigErr";
	private final String RESP_ROOM_CREATED  	= "roomCreated";
	private final String RESP_ROOM_CREATION_ERROR  	= "roomError";
	
	// Maximum number of Rooms/Users returned in a list
	public final int LIST_SIZE_LIMIT = 500;
	
	// Monitored entity types
	private final String MONITORED_TYPE_ZONE = "zone";
	/**
	 * These values are matched against the "type" string of the monitored object and are echoed
	 * back as "type" in update-error responses.
	 */
	private final String MONITORED_TYPE_ROOM = "room";
	private final String MONITORED_TYPE_USER = "user";
	
	// Modules
	private ExtensionsHelper extensionsHelper;
	/**
	 * One updater is used for zone, room and user settings and for filling a new room's
	 * configuration.
	 */
	private SettingsUpdater settingsUpdater;

	// Descriptors folder
	private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";
	
	// Descriptors
	private String zoneParamsDescriptor;
	/**
	 * Each descriptor stays null until first needed, then holds the comment-stripped file text for
	 * reuse. If a read throws, the field stays null, so the next request tries the file again.
	 */
	private String roomParamsDescriptor;
	private String mmoParamsDescriptor;
	private String gameParamsDescriptor;
	private String userParamsDescriptor;
	private String roomConfigDescriptor;
	
	public ZoneMonitorModuleReqHandler()
	{
		// The prefix and module id are passed to the base class, which the dispatching of admin
		// commands relies on.
		super(COMMANDS_PREFIX, MODULE_ID);
		
		// extensionsHelper is refreshed by the getRoomConfig branch and exposed to the
		// room-configuration binding engine.
		extensionsHelper = new ExtensionsHelper();
		settingsUpdater = new SettingsUpdater(); 
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// The command id selects exactly one branch below. An id matching none of them produces no
		// response at all.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		// outParams is shared by all branches, but only some of them send it; several actions
		// below finish silently.
		ISFSObject outParams = new SFSObject();
		
		// ===== DEBUG =====
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// Each getData section is added only when its request flag is true. The request "id" is
		// echoed at the end so the client can pair the reply with its request.
		if (cmd.equals(REQ_GET_DATA))
		{
			// Get Zones
			if (params.getBool("zones"))
				outParams.putSFSArray("zones", getZonesData());
			
			// Get rooms and users
			if (params.getBool("rooms") || params.getBool("users"))
			{
				// Rooms and users are read from the single zone named in the request. An unknown
				// zone yields a null "rooms" entry and no "users" key.
				String zoneName = params.getUtfString("zone");
				IZoneManager zm = sfs.getZoneManager();
				Zone zone = zm.getZoneByName(zoneName);
				
				if (zone != null)
				{
					// An empty group string means the whole zone. A non-empty group narrows the
					// room list and, when no room is named, the user list as well.
					String group = params.getUtfString("group");
					
					// Get Rooms
					if (params.getBool("rooms"))
					{
						// Get Rooms Groups
						outParams.putUtfStringArray("groups", zone.getGroups());
						
						// Get Room list
						List<Room> roomsList = !group.equals("") ? zone.getRoomListFromGroup(group) : zone.getRoomList();
						
						// Filter rooms
						if (params.containsKey("rFilter"))
							roomsList = this.getApi().findRooms(roomsList, MatchExpression.fromSFSArray(params.getSFSArray("rFilter")), 0);
						
						// Stringify rooms data
						outParams.putSFSArray("rooms", getRoomsData(roomsList, LIST_SIZE_LIMIT));
						
						// Set list size if over the size limit
						if (roomsList.size() > LIST_SIZE_LIMIT)
						{
							// rSize and rLimit tell the client the list was cut. For example, 750
							// matching rooms give 500 entries with rSize 750 and rLimit 500; 300
							// rooms add neither key.
							outParams.putInt("rSize", roomsList.size());
							outParams.putInt("rLimit", LIST_SIZE_LIMIT);
						}
					}
					
					// Get Users
					if (params.getBool("users"))
					{
						// Check if user list should be from a room
						String roomName = params.containsKey("room") ? params.getUtfString("room") : null;
						// usersList stays null only when a named room is not found, which produces
						// a null "users" entry.
						Collection<User> usersList = null;
						
						if (roomName != null)
						{
							Room room = zone.getRoomByName(roomName);
							if (room != null)
								usersList = room.getUserList();
						}
						else
							usersList = !group.equals("") ? zone.getUsersInGroup(group) : zone.getUserList();
						
						// Stringify users data
						if (usersList != null)
						{
							// Filter users
							if (params.containsKey("uFilter"))
								usersList = getApi().findUsers(usersList, MatchExpression.fromSFSArray(params.getSFSArray("uFilter")), 0);
							
							// Filtering runs before truncation, so uSize counts the users left
							// after the filter, not the whole room or group.
							outParams.putSFSArray("users", getUsersData(usersList, LIST_SIZE_LIMIT));
							
							// Set list size if over the size limit
							if (usersList.size() > LIST_SIZE_LIMIT)
							{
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
			
			// Get Monitored entity
			if (params.containsKey("monitored"))
			{
				// The client's "monitored" object is filled in place with params, exclude, traffic
				// or stats and then returned whole. An unknown zone, room or user gets a null
				// "params".
				String zoneName = params.getSFSObject("monitored").getUtfString("zone");
				IZoneManager zm = sfs.getZoneManager();
				Zone monZone = zm.getZoneByName(zoneName);
				
				if (monZone != null)
				{
					// ZONE INFO
					if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_ZONE))
					{
						// getZoneParameters returns null after it has already sent its own error
						// response. In that case the monitored object is echoed without params.
						ISFSArray zoneParams = getZoneParameters(monZone, sender);
						
						if (zoneParams != null)
						{
							params.getSFSObject("monitored").putSFSArray("params", zoneParams);
							ISFSObject mSettings = params.getSFSObject("monitored");
							
							// Exclude nodes when needed
							List<String> exclude = new ArrayList<String>();
							// exclude names descriptor nodes the client should hide; the list is
							// attached only when it has at least one entry.
							if (monZone.getExtension() == null)
								exclude.add("zoneExtension");
							
							if (exclude.size() > 0)
								mSettings.putUtfStringArray("exclude", exclude);
							
							// ---- Add Throughput data ----
							ITrafficMeter tm = ((SFSZoneManager)zm).getZoneTrafficMeter(zoneName);
							ISFSObject traffic = new SFSObject();
							traffic.putInt("current", monZone.getUserCount());
							
							if (params.getSFSObject("monitored").getBool("uc"))
							{
								traffic.putIntArray("history", tm.getDataPoints());
								traffic.putInt("rate", tm.getSamplingRateMinutes());
							}
	
							params.getSFSObject("monitored").putSFSObject("traffic", traffic);
						}
					}
					
					// ROOM INFO
					else if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_ROOM))
					{
						// Rooms are looked up by name inside the monitored zone only.
						String roomName = params.getSFSObject("monitored").getUtfString("name");
						Room monRoom = monZone.getRoomByName(roomName);
						
						if (monRoom != null)
						{
							// As with zones, a null result means an error response has already
							// gone out from getRoomParameters.
							ISFSArray roomParams = getRoomParameters(monRoom, sender);
							
							if (roomParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", roomParams);
								ISFSObject mSettings = params.getSFSObject("monitored");
								
								// Exclude nodes when needed
								List<String> exclude = new ArrayList<String>();
								// Nodes are hidden per room kind: roomExtension when no extension
								// is attached, gameSettings unless the room is an SFSGame, and
								// mMOSettings unless it is an MMORoom.
								if (monRoom.getExtension() == null)
									exclude.add("roomExtension");
								if (!(monRoom instanceof SFSGame))
									exclude.add("gameSettings");
								if (!(monRoom instanceof MMORoom))
									exclude.add("mMOSettings");
								
								if (exclude.size() > 0)
									mSettings.putUtfStringArray("exclude", exclude);
							}
						}
						else
							params.getSFSObject("monitored").putNull("params");
					}
					
					// USER INFO
					else if (params.getSFSObject("monitored").getUtfString("type").equals(MONITORED_TYPE_USER))
					{
						String userName = params.getSFSObject("monitored").getUtfString("name");
						User monUser = monZone.getUserByName(userName);
						
						if (monUser != null)
						{
							ISFSArray userParams = getUserParameters(monUser, sender);
							
							if (userParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", userParams);
								ISFSObject mSettings = params.getSFSObject("monitored");
								
								// Exclude nodes when needed
								List<String> exclude = new ArrayList<String>();
								// Buddy properties are hidden when the zone's buddy list manager
								// is inactive.
								if (!monZone.getBuddyListManager().isActive())
									exclude.add("buddyProperties");
								
								if (exclude.size() > 0)
									mSettings.putUtfStringArray("exclude", exclude);
								
								// Add stats data
								ISFSObject stats = new SFSObject();
								// A session may have no packet queue, in which case the usage is
								// reported as 0.
								IPacketQueue queue = monUser.getSession().getPacketQueue();
								stats.putFloat("packet", queue != null ? queue.getPercentageUsed() : 0);
								stats.putLong("wBytes", monUser.getSession().getWrittenBytes());
								stats.putLong("rBytes", monUser.getSession().getReadBytes());
								stats.putInt("dropped", monUser.getSession().getDroppedMessages());
								stats.putBool("npc", monUser.isNpc());
								params.getSFSObject("monitored").putSFSObject("stats", stats);
								// The npc flag is put both inside stats and on the monitored
								// object itself.
								params.getSFSObject("monitored").putBool("npc", monUser.isNpc());
								
								// Add IP Address
								String ip = monUser.getSession().getAddress();
								// An address equal to "NO_IP" is shown as "--- [npc]" instead.
								if (ip.equals("NO_IP"))
									ip = "---" + " [npc]";
								
								mSettings.putUtfString("ip", ip);
								
								// Get Geo-Location data
								if (monUser.getSession().getSystemProperty("geoLocation") == null)
									geolocateUser(monUser);
								
								// The geolocation lookup runs once per session. geolocateUser
								// stores a result even on failure or for NPCs, so later requests
								// for the same session reuse it instead of calling the service
								// again.
								GeoLocationData geoLoc = (GeoLocationData)monUser.getSession().getSystemProperty("geoLocation");
								mSettings.putSFSObject("geoLoc", geoLoc.toSfsObject());
							}
						}
						else
							params.getSFSObject("monitored").putNull("params");		
					}
				}
				else
					params.getSFSObject("monitored").putNull("params");
				
				// The monitored object is returned under the same key, carrying whatever was added
				// above.
				outParams.putSFSObject("monitored", params.getSFSObject("monitored"));
			}
			
			// getInt on "id" requires the client to always send it with getData.
			outParams.putInt("id", params.getInt("id"));
			sendResponse(RESP_DATA, outParams, sender);
		}
		else if (cmd.equals(REQ_RELOAD_ZONE_EXT))
		{
			// Reloading an extension is fire-and-forget: an unknown zone is ignored and no
			// response is sent either way.
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
				sfs.getExtensionManager().reloadExtension(zone.getExtension());
		}
		else if (cmd.equals(REQ_RELOAD_WORDS))
		{
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			// The zone's word filter rereads its expression list. As with the other maintenance
			// commands, nothing is sent back.
			if (zone != null)
				zone.getWordFilter().loadExpressionList();
		}
		else if (cmd.equals(REQ_SET_ZONE_SETTINGS))
		{
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
			{
				ISFSArray settings = params.getSFSArray("settings");
				try
				{
					// The cast requires a SFSZone. The helper must exist before update runs so the
					// update can reach the helper.
					setZoneHelper((SFSZone)zone); // Make sure the Zone has its admin helper attached
					settingsUpdater.update(zone, settings); 
				}
				catch (InvocationTargetException e)
				{
					// An InvocationTargetException wraps an error thrown by a setter that the
					// updater invoked. SFSException causes are reported as updateError with zone,
					// type and name so the client can locate the entity; any other cause becomes
					// an unexpected error.
					if (e.getTargetException() instanceof SFSException)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update Zone settings; the following error was reported: '" + e.getTargetException().getMessage() + "'");
						outParams.putUtfString("message", e.getTargetException().getMessage());
						outParams.putUtfString("zone", zoneName);
						outParams.putUtfString("type", MONITORED_TYPE_ZONE);
						outParams.putUtfString("name", zoneName);
						sendResponse(RESP_UPDATE_ERROR, outParams, sender);
					}
					else
					{
						e.printStackTrace();
						sendUnexpectedError(e.getTargetException().getMessage(), sender);
					}
				}
				catch(SettingUpdateException e)
				{
					// A SettingUpdateException is not tied to one entity, so it is sent as a
					// generic unexpected error.
					trace(ExtensionLogLevel.ERROR, "Unable to update Zone settings; the following error was reported: '" + e.getMessage() + "'");
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
		}
		else if (cmd.equals(REQ_SET_ROOM_SETTINGS))
		{
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
			{
				String roomName = params.getUtfString("room");
				Room room = zone.getRoomByName(roomName);
				
				if (room != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					try
					{
						// Make sure the Room has its admin helper attached
						SFSRoom sfsRoom = (SFSRoom)room;
						// The cast requires the room to be an SFSRoom, which getRoomParameters
						// also requires.
						setRoomHelper(sfsRoom);  
						
						settingsUpdater.update(room, settings);
					}
					catch (InvocationTargetException e)
					{
						// This uses the same split as for zones; name carries the room name so the
						// client can find the room.
						if (e.getTargetException() instanceof SFSException)
						{
							trace(ExtensionLogLevel.ERROR, "Unable to update Room settings; the following error was reported: '" + e.getTargetException().getMessage() + "'");
							outParams.putUtfString("message", e.getTargetException().getMessage());
							outParams.putUtfString("zone", zoneName);
							outParams.putUtfString("type", MONITORED_TYPE_ROOM);
							outParams.putUtfString("name", roomName);
							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}
						else
						{
							e.printStackTrace();
							sendUnexpectedError(e.getTargetException().getMessage(), sender);
						}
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
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				if (user != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					try
					{
						// The cast to SFSUser gives access to the admin helper slot that the user
						// settings rely on.
						SFSUser sfsUser = (SFSUser)user;
						setUserHelper(sfsUser);
						
						settingsUpdater.update(user, settings);
					}
					catch (InvocationTargetException e)
					{
						// This uses the same split as for zones and rooms, with type "user" and
						// the user's name.
						if (e.getTargetException() instanceof SFSException)
						{
							trace(ExtensionLogLevel.ERROR, "Unable to update user settings; the following error was reported: '" + e.getTargetException().getMessage() + "'");
							outParams.putUtfString("message", e.getTargetException().getMessage());
							outParams.putUtfString("zone", zoneName);
							outParams.putUtfString("type", MONITORED_TYPE_USER);
							outParams.putUtfString("name", userName);
							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}
						else
						{
							e.printStackTrace();
							sendUnexpectedError(e.getTargetException().getMessage(), sender);
						}
					}
					catch(SettingUpdateException e)
					{
						trace(ExtensionLogLevel.ERROR, "Unable to update user settings; the following error was reported: '" + e.getMessage() + "'");
						sendUnexpectedError(e.getMessage(), sender);
					}	
				}
			}	
		}
		else if (cmd.equals(REQ_DISCONNECT_USER))
		{
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				// An unknown zone or user is ignored; no confirmation is sent.
				if (user != null)
					getApi().disconnectUser(user);
			}
		}
		else if (cmd.equals(REQ_KICK_USER))
		{
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				// The requesting admin is passed as the kicker, and the message and delay come
				// straight from the request.
				if (user != null)
					this.getApi().kickUser(user, sender, params.getUtfString("msg"), params.getInt("delay"));
			}
		}
		else if (cmd.equals(REQ_BAN_USER))
		{
			String zoneName = params.getUtfString("zone");
			IZoneManager zm = sfs.getZoneManager();
			Zone zone = zm.getZoneByName(zoneName);
			
			if (zone != null)
			{
				String userName = params.getUtfString("user");
				User user = zone.getUserByName(userName);
				
				// The mode string is converted with BanMode.fromString. msg, rsn, mode, duration
				// and delay must all be present in the request.
				if (user != null)
					this.getApi().banUser(user, sender, params.getUtfString("msg"), params.getUtfString("rsn"), BanMode.fromString(params.getUtfString("mode")), params.getInt("duration"), params.getInt("delay"));
			}
		}
		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			try
			{
				// Load descriptor
				synchronized (this)
				{
					// The room configuration descriptor is cached like the runtime descriptors,
					// under the same lock.
					if (roomConfigDescriptor == null)
						roomConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_room.txt")));
				}
				
				// Generate a blank Room configuration
				ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
				
				// Load available Room Extensions
				extensionsHelper.loadExtensionsData();
				
				// Evaluating the descriptor against a fresh RoomSettings gives the client a form
				// filled with default values and the list of available extensions.
				IExpressionBinder roomBindingEngine = initRoomBindingEngine(newRoomSettings);
				// The parse output is a comma-joined list of JSON entries, so it is wrapped into
				// {"settings":[...]} before being turned into an SFSObject.
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				
				// return the config object
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				// Read failures and parse failures get different texts but the same roomConfigErr
				// response.
				String error = "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
			catch(ExpressionException e)
			{
				String error = "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
		}
		else if (cmd.equals(REQ_CREATE_ROOM))
		{
			// This command names its zone with "zName", unlike the "zone" key used by the other
			// commands.
			String zoneName = params.getUtfString("zName");
			
			// Get Room configuration settings
			ISFSArray settings = params.getSFSArray("settings");
			
			// Generate a blank Room configuration
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
			
			// The client's settings are applied to a blank RoomSettings first, and the room is
			// created only after that succeeds. Any failure in either step becomes a roomError
			// response. The notify event is sent only when "notify" is present and true, and
			// roomCreated carries an empty payload.
			try	{
				// Fill configuration with new data
				settingsUpdater.update(newRoomSettings, settings);
				
				// Get the Zone object
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				
				// Create the Room
				Room room = sfs.getZoneManager().createRoom(zone, newRoomSettings);
				
				// Send a room added event
				if (params.containsKey("notify") && params.getBool("notify"))
					getApi().getResponseAPI().notifyRoomAdded(room);
				
				// Return feedback to calling client
				sendResponse(RESP_ROOM_CREATED, outParams, sender);
			}
			catch (InvocationTargetException e)
			{
				// The setter's own exception is unwrapped so the client sees its message rather
				// than the reflection wrapper's.
				sendRoomCreationError(e.getTargetException().getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				// SettingUpdateException and SFSException messages are passed through as they are.
				sendRoomCreationError(e.getMessage(), sender);
			}
			catch (SFSException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_REMOVE_ROOM))
		{
			// Removal is silent: an unknown zone or room, or a room that still has users, leaves
			// everything unchanged and sends no reply.
			String zoneName = params.getUtfString("zone");
			String roomName = params.getUtfString("room");
			
			// Get the Zone object
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			// Only empty rooms are removed, so no connected user is forced out by this command.
			if (zone != null)
			{
				// Get The Room
				Room room = zone.getRoomByName(roomName);
				
				// Remove if empty
				if (room != null && room.isEmpty())
					getApi().removeRoom(room, true, true);
			}
		}
		else if (cmd.equals(REQ_ADMIN_MSG))
		{
			// Get message recipients
			String zoneName = params.getUtfString("zone");
			
			// Get The Zone object
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			
			// Get message string
			String message = params.getUtfString("msg").trim();
			
			// Send the message
			if (zone != null && !message.equals(""))
			{
				// Recipient precedence: a "user" key wins over "room", and with neither key the
				// message goes to every session in the zone. The message is trimmed first, so a
				// blank one is never sent.
				Collection<ISession> usersList;
				
				// Dispatch to a single user. An unknown user or Room gives an empty list, and
				// nothing is sent.
				if (params.containsKey("user"))
				{
					String userName = params.getUtfString("user");
					usersList = new ArrayList<ISession>();
					User user = zone.getUserByName(userName);
					if (user != null)
						usersList.add(user.getSession());
				}
				// Dispatch to a room
				else if (params.containsKey("room"))
				{
					String roomName = params.getUtfString("room");
					Room room = zone.getRoomByName(roomName);
					usersList = (room != null ? room.getSessionList() : new ArrayList<ISession>());
				}
				else
					usersList = zone.getSessionList();
				
				// Send message to selected users
				if (usersList.size() > 0)
					getApi().sendAdminMessage(null, message, null, usersList);
			}
		}
	}

	// ==========================================================================================================
	// === Helper methods

	private ISFSArray getZonesData()
	{
		// getZonesData lists every zone except the one hosting this handler's parent extension,
		// compared by reference, giving each zone's name and user count.
		ISFSArray zonesData = new SFSArray();
		
		// Iteration follows the zone manager's own list order.
		for(Zone zone : sfs.getZoneManager().getZoneList())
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

	/**
	 * getRoomsData copies at most limit rooms in iteration order, each with its name and total
	 * user count. With a limit of 500 and 3 rooms you get 3 entries; with 800 rooms you get the
	 * first 500.
	 */
	private ISFSArray getRoomsData(List<Room> roomsList, int limit)
	{
		ISFSArray roomsData = new SFSArray();
		int cnt = 0;
		
		for(Room room : roomsList)
		{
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
	
	/**
	 * getUsersData sends only user names, capped in the same way as rooms.
	 */
	private ISFSArray getUsersData(Collection<User> usersList, int limit)
	{
		ISFSArray usersData = new SFSArray();
		int cnt = 0;
		
		for(User user : usersList)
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
	 * getZoneParameters loads the zone descriptor, evaluates it with the zone, its traffic meter,
	 * DB manager and extension bound under fixed names, and returns the result as an array. On a
	 * read or parse error it logs, sends unexpError to the recipient and returns null.
	 */
	private ISFSArray getZoneParameters(Zone zone, User recipient)
	{
		try
		{
			// Load descriptor
			synchronized (this)
			{
				// This is the lazy one-time load; the lock stops two requests from reading the
				// file at once and both filling the field.
				if (zoneParamsDescriptor == null)
					zoneParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_zone.txt")));
			}
			
			// Init binding engine
			ZoneAdminHelper helper = setZoneHelper((SFSZone)zone);
			
			// A new engine is built on every call, so the object instances bound below belong to
			// this zone alone.
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Add variable instances
			bindingEngine.addObjectInstance("zone", zone);
			// The cast to SFSZoneManager is needed because the traffic meter lookup is not on the
			// IZoneManager type used here.
			bindingEngine.addObjectInstance("traffic", ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zone.getName()));
			bindingEngine.addObjectInstance("dBManager", zone.getDBManager());
			bindingEngine.addObjectInstance("extension", helper.getExtension());
			
			// Parse descriptor
			String zoneParams = "[" + bindingEngine.parse(zoneParamsDescriptor) + "]";
			
			// Return!
			return SFSArray.newFromJsonData(zoneParams);
		}
		catch(IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
		}
		catch (ExpressionException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
		}
		
		return null;
	}
	
	/**
	 * getRoomParameters works like the zone version, but builds its descriptor from the base room
	 * part plus MMO and game parts when the room is of those kinds.
	 */
	private ISFSArray getRoomParameters(Room room, User recipient)
	{
		try
		{
			String descriptor;
			Boolean isMMORoom = room instanceof MMORoom;
			Boolean isGameRoom = room instanceof SFSGame;
			
			// Load descriptor(s)
			synchronized (this)
			{
				// All three room descriptors are loaded on the first room request, whatever the
				// room's kind, so a missing MMO or game file fails even plain rooms.
				if (roomParamsDescriptor == null)
					roomParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_room.txt")));

				if (mmoParamsDescriptor == null)
					mmoParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_mmo.txt")));

				if (gameParamsDescriptor == null)
					gameParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_game.txt")));
			}
			
			// Get Room descriptor
			descriptor = roomParamsDescriptor; 
			
			// Parts are joined with commas and wrapped in brackets later. For example, an MMO room
			// gives "[" + room + "," + mmo + "]", and a room that is both an MMO room and a game
			// gets all three parts.
			if (isMMORoom)
				descriptor += "," + mmoParamsDescriptor;
			
			if (isGameRoom)
				descriptor += "," + gameParamsDescriptor;
			
			// Init binding engine
			RoomAdminHelper helper = setRoomHelper((SFSRoom)room);
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Add variable instances
			bindingEngine.addObjectInstance("room", room);
			bindingEngine.addObjectInstance("roomSize", room.getSize());
			// The helper and its extension are bound so descriptor expressions can read values
			// that the plain Room object does not expose directly.
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("extension", helper.getExtension());
			
			// Parse descriptor
			String roomParams = "[" + bindingEngine.parse(descriptor) + "]"; 
			
			// Return!
			return SFSArray.newFromJsonData(roomParams);
		}
		catch(IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Room parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
		}
		catch (ExpressionException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Room parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
		}
		
		return null;
	}
	
	/**
	 * getUserParameters mirrors the zone and room versions, binding the user, its session, its
	 * admin helper and the helper's buddy properties.
	 */
	private ISFSArray getUserParameters(User user, User recipient)
	{
		try
		{
			// Load descriptor
			synchronized (this)
			{
				if (userParamsDescriptor == null)
					userParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_user.txt")));
			}
			
			// Init binding engine
			UserAdminHelper helper = setUserHelper((SFSUser)user);
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
			
			// Add variable instances
			bindingEngine.addObjectInstance("user", user);
			// The session is bound separately so the descriptor can show connection-level values
			// next to user-level ones.
			bindingEngine.addObjectInstance("session", user.getSession());
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("buddyProps", helper.getBuddyProperties());
			
			// Parse descriptor
			String userParams = "[" + bindingEngine.parse(userParamsDescriptor) + "]";
			
			return SFSArray.newFromJsonData(userParams);	
		}
		catch(IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
		}
		catch (ExpressionException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to parse Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
		}
		
		return null;
	}
	
	/*
	 * These "helper" setter methods attach an admin helper object to the Zone, Room or User
	 * when it doesn't have one yet.
	 * 
	 * @return the helper 
	 */
	private ZoneAdminHelper setZoneHelper(SFSZone zone)
	{
		// The helper is created only when it is missing, so repeated calls return the same object.
		// The cast requires that any helper already stored is a ZoneAdminHelper.
		if (zone.getAdminHelper() == null)
			zone.setAdminHelper(new ZoneAdminHelper(zone));
		
		return (ZoneAdminHelper)zone.getAdminHelper();
	}
	
	private RoomAdminHelper setRoomHelper(SFSRoom room)
	{
		// The same create-once rule applies for rooms, with the cast requiring a RoomAdminHelper.
		if (room.getAdminHelper() == null)
			room.setAdminHelper(new RoomAdminHelper(room));
		
		return (RoomAdminHelper)room.getAdminHelper();
	}
	
	private UserAdminHelper setUserHelper(SFSUser user)
	{
		// The same create-once rule applies for users, with the cast requiring a UserAdminHelper.
		if (user.getAdminHelper() == null)
			user.setAdminHelper(new UserAdminHelper(user));
		
		return (UserAdminHelper)user.getAdminHelper();
	}
	
	// ==========================================================================================================
	// === Generic helpers
	
	private void sendError(String message, User recipient)
	{
		// Errors from parameter building go to the one recipient as unexpError, carrying the raw
		// message under "error".
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		sendResponse(RESP_UNEXPECTED_ERROR, params, recipient);
	}
	
	// ==========================================================================================================
	// === Room creation helpers
	
	private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting)
	{
		// initRoomBindingEngine uses the same analyzers as the monitoring engines, but binds the
		// settings object and its nested parts so descriptor expressions can read and list their
		// values.
		IExpressionBinder bindingEngine = new ExpressionBindingEngine(); 
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// Adding necessary callback objects
		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		// extensionsHelper is bound after loadExtensionsData has refreshed it in the getRoomConfig
		// branch.
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);
		
		return bindingEngine;
	}
	
	private void sendRoomConfigError(String message, User recipient)
	{
		// The message is logged as given, since callers have already added their own prefix.
		trace(ExtensionLogLevel.ERROR, message);
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		sendResponse(RESP_ROOM_CONFIG_ERROR, params, recipient);
	}
	
	private void sendRoomCreationError(String message, User recipient)
	{
		// The log line gets a prefix, but the client receives only the raw message under "error".
		String error = "Unable to create Room; the following error was reported: '" + message + "'";
		trace(ExtensionLogLevel.ERROR, error);
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		sendResponse(RESP_ROOM_CREATION_ERROR, params, recipient);
	}
	
	// ==========================================================================================================
	// === User geo-location
	
	@SuppressWarnings("deprecation")
	private void geolocateUser(User user)
	{
		// geolocateUser makes no network call for NPCs; all other users are looked up through an
		// HTTP service that returns JSON.
		GeoLocationData geoLoc = new GeoLocationData();
		
		if (!user.isNpc())
		{
			String ip = user.getSession().getAddress();
	 
			try
			{
				// A client is created for each lookup; the nested finally blocks close the
				// response and then the client, even when reading fails.
				CloseableHttpClient httpClient = HttpClients.createDefault();
				
				try
				{
		            // The base URL comes from a JVM system property, with a built-in default, and
		            // the user's IP is appended to it.
		            HttpGet request = new HttpGet(System.getProperty("welvedor.geoLocationUrl", "http://www.geoplugin.net/json.gp?ip=") + ip);
					CloseableHttpResponse response = httpClient.execute(request);
					
					try
					{
					    HttpEntity entity = response.getEntity();
					    
					    if (entity != null)
					    {
					        String result = EntityUtils.toString(entity);
					        
					        // build JSON data object
					        JSONObject jso = JSONObject.fromObject(result);
					        
					        // A missing status key or malformed JSON throws and lands in the catch
					        // below. A status of 404 gives a fixed "unable" message; any other
					        // status fills the fields.
					        int status = jso.getInt("geoplugin_status");
					        
					        if (status != 404)
					        {
					        	// Non-empty parts are appended, with region and city each prefixed
					        	// by ", ". For example, a country, a region and an empty city add
					        	// "Country, Region".
					        	if (!jso.getString("geoplugin_countryName").isEmpty()) 
					        		geoLoc.location += jso.getString("geoplugin_countryName");
					        
					        	if (!jso.getString("geoplugin_region").isEmpty())
					        		geoLoc.location += ", " + jso.getString("geoplugin_region");
					        	
					        	if (!jso.getString("geoplugin_city").isEmpty())
					        		geoLoc.location += ", " + jso.getString("geoplugin_city");
					        	
					        	// The IP, latitude and longitude are copied as strings exactly as
					        	// the service returned them.
					        	geoLoc.ip = jso.getString("geoplugin_request");
					            geoLoc.latitude = jso.getString("geoplugin_latitude");
					            geoLoc.longitude = jso.getString("geoplugin_longitude");
					        }
					        else
					        	geoLoc.location = "Unable to geo-locate user's IP address";
					    }
					}
					finally
					{
					    response.close();
					}
				} 
				finally
				{
					httpClient.close();
				}
			}
			catch(Exception e)
			{
				// Any failure, network or parsing, is logged as a warning and recorded in the
				// result with the exception text, so the caller still gets an object.
				trace(ExtensionLogLevel.WARN, "Unable to geo-locate IP " + ip +" due to the following error: " + e.getMessage());
				geoLoc.location = "An error occurred while trying to geo-locate user";
				geoLoc.error = e.getMessage();
			}
		}
		else
			geoLoc.location = "Geo-location not available (user is NPC)";
		
		// The result is stored on the session in every branch, so a failed or NPC lookup is cached
		// just like a successful one.
		user.getSession().setSystemProperty("geoLocation", geoLoc);
	}
}
