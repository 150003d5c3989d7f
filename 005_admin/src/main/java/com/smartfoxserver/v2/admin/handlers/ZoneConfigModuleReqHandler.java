/*
 * Serves the admin tool's requests to list, read, edit, create, delete and activate zone and room
 * configurations. handleClientRequest reads a command name from the request and branches on it.
 * Read commands turn a text descriptor into JSON through an expression binding engine bound to the
 * live settings objects, keeping one engine per zone id and one per room id. Write commands apply
 * the submitted changes with SettingsUpdater, persist them through the server configurator, then
 * notify the users in AdminRoom whose "mod" value equals MODULE_ID. Both descriptor files are read
 * once, on first use, while holding the handler's own lock.
 */
package com.smartfoxserver.v2.admin.handlers;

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
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.config.ZoneSettings.RoomSettings;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSRuntimeException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;

/**
 * A single shared instance handles every command of this module, so the caches and descriptor
 * fields below are reached by concurrent requests; hence the concurrent maps and the synchronized
 * descriptor loading.
 */
@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class ZoneConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	/**
	 * Value that users must match on "mod" to receive the change notifications sent by the write
	 * commands.
	 */
	public static final String MODULE_ID = "ZoneConfigurator";
	/**
	 * Same text the constructor passes to the base handler.
	 */
	public static final String COMMANDS_PREFIX = "zoneConfig";
	
	// Request keys
	private final String REQ_GET_ZONES = "getZones";
	/**
	 * Compared with the command name read from each request to choose a branch; the zone and room
	 * keys come as get, save, new and delete groups.
	 */
	private final String REQ_GET_ZONE_CONFIG = "getZoneConfig";
	private final String REQ_SAVE_ZONE_CONFIG = "saveZoneConfig";
	private final String REQ_NEW_ZONE_CONFIG = "newZoneConfig";
	private final String REQ_DELETE_ZONE_CONFIG = "delZoneConfig";
	private final String REQ_ACTIVATE_ZONE = "actZone";
	private final String REQ_GET_ROOM_CONFIG = "getRoomConfig";
	private final String REQ_SAVE_ROOM_CONFIG = "saveRoomConfig";
	private final String REQ_NEW_ROOM_CONFIG = "newRoomConfig";
	private final String REQ_DELETE_ROOM_CONFIG = "delRoomConfig";
	
	/**
	 * Command names given to sendResponse; clients tell replies and notifications apart by these.
	 */
	private final String RESP_ZONES = "zones";
	private final String RESP_ZONE_CONFIG = "zoneConfig";
	private final String RESP_ZONE_CONFIG_UPDATE_CONFIRM = "zoneCfgUpd";
	private final String RESP_ZONE_ADDED = "zoneAdded";
	private final String RESP_ZONE_REFUSED = "zoneRefused";
	private final String RESP_ZONE_DELETED = "zoneDel";
	private final String RESP_ZONE_ACTIVATED = "zoneAct";
	private final String RESP_ZONE_ACTIVATION_ERROR = "zoneActErr";
	private final String RESP_ROOM_CONFIG = "roomConfig";
	private final String RESP_ROOM_CONFIG_UPDATE_CONFIRM = "roomCfgUpd";
	private final String RESP_ROOM_ADDED = "roomAdded";
	private final String RESP_ROOM_REFUSED = "roomRefused";
	private final String RESP_ROOM_DELETED = "roomDel";

	/**
	 * Binding engines for existing zones, keyed by zone id, built on the first getZoneConfig for
	 * that zone and dropped when the zone is deleted.
	 */
	private ConcurrentMap<Integer, IExpressionBinder> zoneBindingEngines = new ConcurrentHashMap<Integer, IExpressionBinder >();
	/**
	 * Binding engines for existing rooms, keyed by room id alone with no zone id in the key, and
	 * dropped when the room is deleted.
	 */
	private ConcurrentMap<Integer, IExpressionBinder> roomBindingEngines = new ConcurrentHashMap<Integer, IExpressionBinder >();
	/**
	 * One helper is shared by every engine under the name "extensionsHelper" and is refreshed
	 * before each config read, so all engines see the same extension data.
	 */
	private ExtensionsHelper extensionsHelper = new ExtensionsHelper();
	/**
	 * Copies the submitted settings array onto a ZoneSettings or RoomSettings instance; used by
	 * all four save and new commands.
	 */
	private SettingsUpdater settingsUpdater = new SettingsUpdater();
	/**
	 * Zone descriptor text, null until the first getZoneConfig request reads it from disk.
	 */
	private String zoneConfigDescriptor;
	private String roomConfigDescriptor;
	
	public ZoneConfigModuleReqHandler()
	{
		// Registers the handler under the same prefix as COMMANDS_PREFIX.
		super("zoneConfig");
	}

	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		// The reserved key carries the command name that the multi-handler dispatch stored in the
		// parameters.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "ZoneConfigurator module request received >> " + cmd);
		
		// Lists every configured zone, active or not, with its rooms and their active flags.
		if (cmd.equals(REQ_GET_ZONES))
		{
			ISFSArray zones = new SFSArray();
			
			for (ZoneSettings zoneSettings: sfs.getConfigurator().getZoneSettings())
				zones.addSFSObject(getBasicZoneData(zoneSettings));
			
			outParams.putSFSArray("zones", zones);
			sendResponse(RESP_ZONES, outParams, sender);
		}
		else if (cmd.equals(REQ_GET_ZONE_CONFIG))
		{
			// Load the zone configuration descriptor (lazily, on first use)
			try
			{
				// The lock makes the check and the read one step, so concurrent first requests
				// read the file only once; an IOException here is reported by the catch below.
				synchronized (this)
				{
					if (zoneConfigDescriptor == null)
						zoneConfigDescriptor = FileUtils.readFileToString(new File("config/descriptors/config_zone.txt"));
				}
				
				// was an Zone Id provided?
				int zoneId = params.getInt("zId");

				// Make sure that all the Extensions are up to date
				extensionsHelper.loadExtensionsData();
				
				// if no zoneId is available, we build a new ZoneSettings object
				// In order to use the same data parsing mechanism we'll have to 
				// bring some workaround here...
				IExpressionBinder zoneBindingEngine;
				
				// A negative id asks for the form of a new zone, for example zId = -1; only real
				// ids get a cached engine.
				if (zoneId > -1)
				{
					// The first request for a zone builds its engine; later requests for the same
					// id reuse it.
					if (!zoneBindingEngines.containsKey(zoneId))
						zoneBindingEngines.put(zoneId, initZoneBindingEngine( sfs.getConfigurator().getZoneSetting(zoneId) ));
					
					zoneBindingEngine = zoneBindingEngines.get(zoneId);
				}
				else
				{
					// This dummy ZoneSettings won't be cached!
					ZoneSettings newZoneSettings = new ZoneSettings("");
					// A blank ZoneSettings lets the same descriptor produce the default values for
					// a new zone.
					zoneBindingEngine = initZoneBindingEngine(newZoneSettings);
				}
				
				// Parse the ZoneSettings according to the configuration descriptor 
				String configData = "{\"settings\":[" + zoneBindingEngine.parse(zoneConfigDescriptor) + "]}";
				// The parse output is placed inside a JSON array under "settings", so it must be a
				// comma-separated sequence of JSON values, such as two objects giving
				// {"settings":[{...},{...}]}.
				ISFSObject settings = SFSObject.newFromJsonData(configData);

				// Echoes the requested id, including -1 for a new zone, so the client knows which
				// zone the settings describe.
				settings.putInt("zId", zoneId);
				sendResponse(RESP_ZONE_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (ExpressionException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_SAVE_ZONE_CONFIG))
		{
			int zoneId = params.getInt("zId");
			ISFSArray settings = params.getSFSArray("settings");

			// The name is read before update because the update may rename the zone; the
			// comparison afterwards picks the save call that is also given the old name.
			try
			{
				// Save previous zone name
				String prevZoneName = sfs.getConfigurator().getZoneSetting(zoneId).name;
				
				// Update settings
				settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId), settings);
				
				// Save ZoneSettings to XML file
				ZoneSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId);
				
				if ( prevZoneName.equals(updatedSettings.name) )
					sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"));
				else
					sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"), prevZoneName);
				
				// Define notification expression
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				// Recipients are the users of AdminRoom in this extension's parent zone that match
				// "mod" equal to MODULE_ID, so every open configurator is told, not only the
				// sender.
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				// Send notification
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putInt("zId", zoneId);
				
				// The new name is added only on a rename, so clients can relabel the zone.
				if (!prevZoneName.equals(updatedSettings.name)) outParams.putUtfString("zName", updatedSettings.name);
				
				sendResponse(RESP_ZONE_CONFIG_UPDATE_CONFIRM, outParams, recipients);
			}
			catch (InvocationTargetException e)
			{
				// Each failure is logged and reported to the sender alone; no notification is
				// broadcast.
				trace(ExtensionLogLevel.ERROR, "Unable to update Zone configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update Zone configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save Zone configuration settings xml file; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}

		}
		else if (cmd.equals(REQ_NEW_ZONE_CONFIG))
		{
			ISFSArray settings = params.getSFSArray("settings");
			// A blank settings object is filled entirely from the submitted array before being
			// saved as a new zone.
			ZoneSettings newZoneSettings = new ZoneSettings("");

			// The update runs first, so a failure while applying the changes stops before anything
			// is saved.
			try
			{
				// Update settings
				settingsUpdater.update(newZoneSettings, settings);
				
				// Save new zone
				sfs.getConfigurator().saveNewZoneSettings(newZoneSettings);
				
				// Define notification expression
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				// Send notification
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				// Recipients get the same name, id and rooms structure that getZones returns for
				// each zone.
				outParams.putSFSObject("zone", getBasicZoneData(newZoneSettings));
				
				sendResponse(RESP_ZONE_ADDED, outParams, recipients);
			}
			catch (InvocationTargetException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration setting; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IllegalArgumentException e)
			{
				// An IllegalArgumentException leads to a refusal reply instead of an error; if it
				// comes before the notification object is rebuilt, the reply carries the empty
				// outParams created at the top.
				trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendResponse(RESP_ZONE_REFUSED, outParams, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save new Zone configuration settings xml file; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}

		}
		else if (cmd.equals(REQ_DELETE_ZONE_CONFIG))
		{
			int zoneId = params.getInt("zId");

			// Retrieve ZoneSettings object related to zoneId
			ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);
			
			// An unknown id gets an error reply that contains the id.
			if (zoneSettings != null)
			{
				// The configurator entry is removed first; if that throws an IOException, the
				// cached engine stays and no notification is sent.
				try
				{
					// Remove the ZoneSettings object from the SFS configuration object
					sfs.getConfigurator().removeZoneSetting(zoneSettings.name);
					
					// Remove the cached Zone binding engine
					zoneBindingEngines.remove(zoneId);

					// Define notification expression
					MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
					List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
					
					// Send notification
					outParams = new SFSObject();
					outParams.putUtfString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					// The name comes from the settings object fetched before removal.
					outParams.putUtfString("zName", zoneSettings.name);
					
					sendResponse(RESP_ZONE_DELETED, outParams, recipients);
				}
				catch (IOException e)
				{
					trace(ExtensionLogLevel.ERROR, "Unable to delete Zone configuration settings xml file; the following error was reported: '" + e.getMessage() +"'");
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
			else
			{
				String error = "Zone '" + zoneId + "' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to delete Zone configuration; the following error was reported: '" + error +"'");
				sendUnexpectedError(error, sender);
			}
		}
		else if (cmd.equals(REQ_ACTIVATE_ZONE))
		{
			int zoneId = params.getInt("zId");
			
			// Retrieve the ZoneSettings related to zoneId
			ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);
			// The name is kept so the activation error text can quote it.
			String zoneName = zoneSettings != null ? zoneSettings.name : null;
			
			if (zoneSettings != null)
			{
				// createZone builds the runtime zone from its settings and addZone registers it;
				// an exception from either is sent to the sender as an activation error.
				try
				{
					// Create the Zone definition
					Zone zone = sfs.getZoneManager().createZone(zoneSettings);
					
					// Add the Zone
					sfs.getZoneManager().addZone(zone);
					
					// Define notification expression
					MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
					List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
					
					// Prepare list of activated rooms
					List<Room> rooms = zone.getRoomList();
					// Room names of the new zone are joined with commas, for example rooms Lobby
					// and Game1 give "Lobby,Game1"; a zone with no rooms gives an empty string.
					String activeRooms = "";

					for (int r=0; r < rooms.size(); r++)
					{
						if (r > 0) activeRooms += ",";
						activeRooms += rooms.get(r).getName();
					}
					
					// Send notification
					outParams = new SFSObject();
					outParams.putUtfString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					outParams.putUtfString("actRooms", activeRooms);
					
					sendResponse(RESP_ZONE_ACTIVATED, outParams, recipients);
				}
				catch (SFSException e)
				{
					// Both exception types take the same path and reply only to the sender.
					sendZoneActivationError(zoneSettings.getId(), zoneName, e.getMessage(), sender);
				}
				catch(SFSRuntimeException e)
				{
					sendZoneActivationError(zoneSettings.getId(), zoneName, e.getMessage(), sender);
				}
			}
			else
			{
				String error = "Zone '" + zoneId + "' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to activate Zone; the following error was reported: '" + error +"'");
				sendUnexpectedError(error, sender);
			}
		}
		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			// Load the room configuration descriptor (lazily, on first use)
			try
			{
				// Same lazy, locked loading as the zone descriptor, using the room descriptor
				// file.
				synchronized (this)
				{
					if (roomConfigDescriptor == null)
						roomConfigDescriptor = FileUtils.readFileToString(new File("config/descriptors/config_room.txt"));
				}
				
				// was an Zone and Room Id provided? 
				int zoneId = params.getInt("zId");
				// zoneId is read only when roomId is not negative, to find the room inside its
				// zone.
				int roomId = params.getInt("rId");

				// Make sure that all the Extensions are up to date
				extensionsHelper.loadExtensionsData();
				
				// if no roomId is available, we build a new RoomSettings object
				// In order to use the same data parsing mechanism we'll have to 
				// bring some workaround here...
				IExpressionBinder roomBindingEngine;

				// A negative room id asks for the form of a new room, built from a blank
				// RoomSettings that is not cached.
				if (roomId > -1)
				{
					// The first request for a room id builds its engine from that zone's room
					// settings; later requests with the same room id reuse it whatever zone id
					// they send.
					if (!roomBindingEngines.containsKey(roomId))
						roomBindingEngines.put( roomId, initRoomBindingEngine( sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId) ) );

					roomBindingEngine = roomBindingEngines.get(roomId);
				}
				else
				{
					// This dummy RoomSettings won't be cached!
					RoomSettings newRoomSettings = new RoomSettings("");
					roomBindingEngine = initRoomBindingEngine(newRoomSettings);
				}
				
				// Parse the RoomSettings according to the configuration descriptor 
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				
				// Only the room id is echoed; unlike the zone reply, no zId is added.
				settings.putInt("rId", roomId);

				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (ExpressionException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_SAVE_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			int roomId = params.getInt("rId");
			ISFSArray settings = params.getSFSArray("settings");

			// Room settings are stored inside their zone, so the room's old name is read before
			// the update and the whole zone is saved afterwards.
			try
			{
				// Save previous room name
				String prevRoomName = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId).name;			
				
				// Update settings
				settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId), settings);
				
				// Save ZoneSettings (XML) to file
				sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));

				// Define notification expression
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				// Same recipient rule as the zone notifications.
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				// Send notification
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putInt("rId", roomId);
				
				RoomSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
				// The room name is sent only when the update renamed the room.
				if (!prevRoomName.equals(updatedSettings.name)) outParams.putUtfString("rName", updatedSettings.name);
				
				sendResponse(RESP_ROOM_CONFIG_UPDATE_CONFIRM, outParams, recipients);
			}
			catch (InvocationTargetException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update Room configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update Room configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save Room configuration settings xml file; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_NEW_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			ISFSArray settings = params.getSFSArray("settings");
			RoomSettings newRoomSettings = new RoomSettings("");

			// Order matters: fields are applied first, the room is added to its zone next, and the
			// zone is saved last, so an update failure leaves the zone unchanged.
			try
			{
				// Update settings
				settingsUpdater.update(newRoomSettings, settings);
				
				// Add new room to the Zone
				sfs.getConfigurator().getZoneSetting(zoneId).addRoomSettings(newRoomSettings);
				
				// Save ZoneSettings (XML) to file
				sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));
				
				// Define notification expression
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				// Send notification
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putInt("zId", zoneId);
				// Recipients get the name and id of the new room, together with the zone id it was
				// added to.
				outParams.putSFSObject("room", getBasicRoomData(newRoomSettings));
				
				sendResponse(RESP_ROOM_ADDED, outParams, recipients);
			}
			catch (InvocationTargetException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration setting; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration settings; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IllegalArgumentException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration settings; the following error was reported: '" + e.getMessage() +"'");
				// Refused like a new zone: the reply carries the empty outParams if the exception
				// comes before the notification object is rebuilt.
				sendResponse(RESP_ROOM_REFUSED, outParams, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save updated Zone configuration settings xml file; the following error was reported: '" + e.getMessage() +"'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_DELETE_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			int roomId = params.getInt("rId");
			
			// Retrieve the RoomSetting object related to the roomId passed
			RoomSettings roomSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
			
			// An unknown room id gets an error reply that contains the id.
			if (roomSettings != null)
			{
				// The room is removed from its zone in memory, the zone is saved with the backup
				// flag always true, and only then is the cached engine dropped; if the save fails,
				// the room stays removed in memory and its engine stays cached.
				try
				{
					// Remove the RoomSetting object from the ZoneSetting one
					sfs.getConfigurator().getZoneSetting(zoneId).removeRoomSetting(roomSettings);
					
					// Save ZoneSettings (XML) to file
					sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), true);
					
					// Remove the cached Room binding engine
					roomBindingEngines.remove(roomId);
					
					// Define notification expression
					MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
					List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
					
					// Send notification
					outParams = new SFSObject();
					outParams.putUtfString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					outParams.putInt("rId", roomId);
					outParams.putUtfString("rName", roomSettings.name);
					
					sendResponse(RESP_ROOM_DELETED, outParams, recipients);
				}
				catch (IOException e)
				{
					// Nothing is broadcast on failure; only the sender learns of the error.
					trace(ExtensionLogLevel.ERROR, "Unable to save updated Zone configuration settings xml file; the following error was reported: '" + e.getMessage() +"'");
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
			else
			{
				String error = "Room '" + roomId + "' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to delete Room configuration; the following error was reported: '" + error +"'");
				sendUnexpectedError(error, sender);
			}
		}

	}
	
	/**
	 * Creates and initializes the Zone data structure that will be sent to clients
	 *  
	 * @param zoneSettings the ZoneSettings instance
	 * @return an ISFSObject containing the Zone data
	 */
	private ISFSObject getBasicZoneData(ZoneSettings zoneSettings)
	{
		// Builds the listing entry of one zone, with its name, id, whether it is running, and one
		// entry per configured room.
		ISFSObject zone = new SFSObject();
		zone.putUtfString("name", zoneSettings.name);
		zone.putInt("id", zoneSettings.getId());
		
		//Check if the Zone is active
		boolean isZoneActive = sfs.getZoneManager().getZoneById(zoneSettings.getId()) != null;
		// A zone counts as active when the zone manager currently holds a zone with this settings
		// id.
		zone.putBool("act", isZoneActive);

		// prepare Zone's Rooms
		ISFSArray rooms = new SFSArray();
		
		// Each configured room is looked up by name in the running zone, and only when the zone is
		// active; for example, a room configured but never created gives act false even in an
		// active zone.
		for (RoomSettings roomSettings: zoneSettings.rooms)
		{
			// Try to get a reference to a Room object; if it's null, the Room is deactivated
			Room roomDef = ( isZoneActive ? 
								sfs.getZoneManager().getZoneById(zoneSettings.getId()).getRoomByName(roomSettings.name) :
								null
							);
							
			ISFSObject room = getBasicRoomData(roomSettings);
			room.putBool("act", isZoneActive && roomDef != null);
			
			rooms.addSFSObject(room);
		}
		
		zone.putSFSArray("rooms", rooms);
		
		return zone;
	}
	
	/**
	 * Name and id only; used both in zone listings and in the roomAdded notification.
	 */
	private ISFSObject getBasicRoomData(RoomSettings roomSettings)
	{
		ISFSObject room = new SFSObject();
		room.putUtfString("name", roomSettings.name);
		room.putInt("id", roomSettings.getId());
		
		return room;
	}
	
	/**
	 * Creates a new Binding Engine and populates it with the settings found in a ZoneSettings object
	 * 
	 * @param zoneSetting the ZoneSettings instance
	 * @return an initialized ExpressionBindingEngine
	 */
	private IExpressionBinder initZoneBindingEngine(ZoneSettings zoneSetting)
	{
		// Registers the four analyzers under the names that descriptor expressions refer to, then
		// binds the zone settings and each of its sub-objects under its own name so the descriptor
		// can address them directly. The sub-objects are bound as the references they hold at
		// creation, so an engine keeps pointing to an old object if one of these fields is later
		// given a new object. buddyList must be non-null, since its badWordsFilter is read here.
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		bindingEngine.addObjectInstance("zoneSettings", zoneSetting);
		bindingEngine.addObjectInstance("wordsFilter", zoneSetting.wordsFilter);
		bindingEngine.addObjectInstance("floodFilter", zoneSetting.floodFilter);
		bindingEngine.addObjectInstance("extension", zoneSetting.extension);
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("databaseManager", zoneSetting.databaseManager);
		bindingEngine.addObjectInstance("buddyList", zoneSetting.buddyList);
		bindingEngine.addObjectInstance("buddyListBadWordsFilter", zoneSetting.buddyList.badWordsFilter);
		bindingEngine.addObjectInstance("privilegeManager", zoneSetting.privilegeManager);
		
		return bindingEngine;
	}
	
	/**
	 * Creates a new Binding Engine and populates it with the settings found in a RoomSettings object
	 * 
	 * @param roomSetting the RoomSettings instance
	 * @return an initialized ExpressionBindingEngine
	 */
	private IExpressionBinder initRoomBindingEngine(RoomSettings roomSetting)
	{
		// Same four analyzers as the zone engine; binds the room settings, three of its
		// sub-objects, and the shared extensions helper.
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();

		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		
		return bindingEngine;
	}
	
	/**
	 * Centralized method for handling errors during zone activation
	 * 
	 * @param zoneId the zone id
	 * @param zoneName the zone name
	 * @param error the error message
	 * @param recipient the client to send the error to
	 */
	private void sendZoneActivationError(int zoneId, String zoneName, String error, User recipient)
	{
		// The text quotes the zone name and the cause, for example zone Foo with cause x gives
		// "Unable to activate Zone 'Foo'; the following error was reported: 'x'". It is logged,
		// then sent under zoneActErr with the zone id to the single recipient, not broadcast.
		error = "Unable to activate Zone '" + zoneName + "'; the following error was reported: '" + error + "'";
		trace(ExtensionLogLevel.ERROR, error);
		
		ISFSObject outParams = new SFSObject();
		outParams.putInt("zId", zoneId);
		outParams.putUtfString("error", error);
		
		sendResponse(RESP_ZONE_ACTIVATION_ERROR, outParams, recipient);
	}
}
