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
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;

/**
 * WELVEDOR Admin Tool support - Zone Configurator admin module<br/>
 * <br/>
 * Module Requests coming from the Admin Tool are routed to this class if they are prefixed with the string "zoneConfig", set by the {@link #COMMANDS_PREFIX} constant.<br/>
 * <br/>
 * The following requests and responses are implemented:<br/>
 * <br/>
 * <b>&lt;&lt; getZones</b><br/>
 * Get the list of configured Zones. Responds with "zones".<br/>
 * <br/>
 * params: N/A<br/>
 * <br/>
 * <b>&gt;&gt; getZones</b><br/>
 * Contains the list of configured zones.<br/>
 * <br/>
 * params:<br/>
 * - zones (SFSArray): A list of SFSObjects describing the configured Zones<br/>
 * <br/>
 * <b>&lt;&lt; getZoneConfig</b><br/>
 * Get the settings of a specific Zone. If the zone id is -1, a new set of settings is returned, that can be used to create a new Zone.
 * Responds with "zoneConfig".<br/>
 * <br/>
 * params:<br/>
 * - zId (Int): the Zone id<br/>
 * <br/>
 * <b>&gt;&gt; getZoneConfig</b><br/>
 * Configuration settings descriptor: contains a description of the Zone settings that can be edited. The configurator data can be loaded into components capable of interpreting the structure (e.g.
 * ConfiguratorArea), which in turn can generate forms for editing them.<br/>
 * <br/>
 * params:<br/>
 * - settings (SFSArray): the details about the settings<br/>
 * - zId (Int): the Zone id; equal to -1 if the settings are a new set and the zone id must be determined<br/>
 * <br/>
 * <b>&lt;&lt; saveZoneConfig</b><br/>
 * Update the configuration settings locally and on disk. Responds with "zoneCfgUpd" on success or an error on failure.<br/>
 * <br/>
 * params:<br/>
 * - backup (Bool): if true, a backup copy of the previous configuration file is created<br/>
 * - settings (SFSArray): the set of settings to update<br/>
 * - zId (Int): the Zone id<br/>
 * <br/>
 * <b>&gt;&gt; saveZoneConfig</b><br/>
 * A notification sent to all Admin Tool users in AdminRoom to indicate that a Zone configuration has changed.<br/>
 * <br/>
 * params:<br/>
 * - user (UtfString): the name of the user who updated the settings<br/>
 * - zId (Int): the Zone id<br/>
 * - zName (UtfString): the new Zone name (if it was changed - omitted otherwise)<br/>
 * <p/>
 * <br/>
 * <b>&lt;&lt; newZoneConfig</b><br/>
 * Create a new Zone based on the provided settings. Responds with "zoneAdded" on success or "zoneRefused" if the new Zone is rejected.<br/>
 * <br/>
 * params:<br/>
 * - settings (SFSArray): the set of settings for the new Zone<br/>
 * <br/>
 * <b>&gt;&gt; newZoneConfig</b><br/>
 * A notification sent to all Admin Tool users in AdminRoom to indicate that a new Zone has been created.<br/>
 * <br/>
 * params:<br/>
 * - user (UtfString): the name of the user who added the Zone<br/>
 * - zone (SFSObject): the data of the new Zone (id, name, ecc.)<br/>
 * <p/>
 * <br/>
 * <b>&lt;&lt; delZoneConfig</b><br/>
 * Delete an existing Zone. Responds with "zoneDel".<br/>
 * <br/>
 * params:<br/>
 * - zId (Int): the Zone id<br/>
 * <br/>
 * <b>&gt;&gt; delZoneConfig</b><br/>
 * A notification sent to all Admin Tool users in AdminRoom to indicate that a Zone has been deleted.<br/>
 * <br/>
 * params:<br/>
 * - user (UtfString): the name of the user who deleted the Zone<br/>
 * - zId (Int): the Zone id<br/>
 * - zName (UtfString): the Zone name<br/>
 * <p/>
 * <br/>
 * <b>&lt;&lt; getRoomConfig</b><br/>
 * Get the settings of a specific Room inside a Zone. If the room id is -1, a new set of settings is returned, that can
 * be used to create a new Room.<br/>
 * <br/>
 * params:<br/>
 * - zId (Int): the Zone id<br/>
 * - rId (Int): the Room id<br/>
 * <br/>
 * <b>&gt;&gt; getRoomConfig</b><br/>
 * Configuration settings descriptor: contains a description of the Room settings that can be edited. The configurator data can be loaded into components capable of interpreting the structure (e.g.
 * ConfiguratorArea), which in turn can generate forms for editing them.<br/>
 * <br/>
 * params:<br/>
 * - settings (SFSArray): the details about the settings<br/>
 * - rId (Int): the Room id; equal to -1 if the settings are a new set and the Room id must be determined<br/>
 * <br/>
 * <b>&lt;&lt; saveRoomConfig</b><br/>
 * Update the configuration settings locally and on disk. Responds with "roomCfgUpd" on success or an error on failure.<br/>
 * <br/>
 * params:<br/>
 * - backup (Bool): if true, a backup copy of the previous configuration file is created<br/>
 * - settings (SFSArray): the set of settings to update<br/>
 * - zId (Int): the Zone id<br/>
 * - rId (Int): the Room id<br/>
 * <br/>
 * <b>&gt;&gt; saveRoomConfig</b><br/>
 * A notification sent to all Admin Tool users in AdminRoom to indicate that a Room configuration has changed.<br/>
 * <br/>
 * params:<br/>
 * - user (UtfString): the name of the user who updated the settings<br/>
 * - rId (Int): the Room id<br/>
 * - rName (UtfString): the new Room name (if it was changed - omitted otherwise)<br/>
 * <p/>
 * <br/>
 * <b>&lt;&lt; newRoomConfig</b><br/>
 * Create a new Room in a specified Zone. Responds with "roomAdded" on success or "roomRefused" if the new Room is rejected.<br/>
 * <br/>
 * params:<br/>
 * - backup (Bool): if true, a backup copy of the previous configuration file is created<br/>
 * - settings (SFSArray): the set of settings for the new Room<br/>
 * - zId (Int): the Zone id<br/>
 * <br/>
 * <b>&gt;&gt; newRoomConfig</b><br/>
 * A notification sent to all Admin Tool users in AdminRoom to indicate that a new Room has been created.<br/>
 * <br/>
 * params:<br/>
 * - user (UtfString): the name of the user who added the Room<br/>
 * - zId (Int): the Zone id<br/>
 * - room (SFSObject): the data of the new Room (id, name, ecc.)<br/>
 * <p/>
 * <br/>
 * <b>&lt;&lt; delRoomConfig</b><br/>
 * Delete an existing Room. Responds with "roomDel" on success or an error on failure.<br/>
 * <br/>
 * params:<br/>
 * - zId (Int): the Zone id<br/>
 * - rId (Int): the Room id<br/>
 * <br/>
 * <b>&gt;&gt; delRoomConfig</b><br/>
 * A notification sent to all Admin Tool users in AdminRoom to indicate that a Room has been deleted.<br/>
 * <br/>
 * params:<br/>
 * - user (UtfString): the name of the user who deleted the Room<br/>
 * - zId (Int): the Zone id<br/>
 * - rId (Int): the Room id<br/>
 * - rName (UtfString): the Room name<br/>
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	/**
	 * This value must match the "mod" variable of Admin Tool users, because it selects who
	 * receives the change notifications.
	 */
	public static final String MODULE_ID = "ZoneConfigurator";
	public static final String COMMANDS_PREFIX = "zoneConfig";
	
	private final String REQ_GET_ZONES = "getZones",
					REQ_GET_ZONE_CONFIG = "getZoneConfig",
					REQ_SAVE_ZONE_CONFIG = "saveZoneConfig",
					REQ_NEW_ZONE_CONFIG = "newZoneConfig",
					REQ_DELETE_ZONE_CONFIG = "delZoneConfig",
					REQ_GET_ROOM_CONFIG = "getRoomConfig",
					REQ_SAVE_ROOM_CONFIG = "saveRoomConfig",
					REQ_NEW_ROOM_CONFIG = "newRoomConfig",
					REQ_DELETE_ROOM_CONFIG = "delRoomConfig";
	
	private final String RESP_ZONES = "zones",
					RESP_ZONE_CONFIG = "zoneConfig",
					RESP_ZONE_CONFIG_UPDATE_CONFIRM = "zoneCfgUpd",
					RESP_ZONE_ADDED = "zoneAdded",
					RESP_ZONE_REFUSED = "zoneRefused",
					RESP_ZONE_DELETED = "zoneDel",
					RESP_ROOM_CONFIG = "roomConfig",
					RESP_ROOM_CONFIG_UPDATE_CONFIRM = "roomCfgUpd",
					RESP_ROOM_ADDED = "roomAdded",
					RESP_ROOM_REFUSED = "roomRefused",
					RESP_ROOM_DELETED = "roomDel";
	
	/**
	 * Binder caches keyed by zone id and by room id. Entries are created lazily on the first
	 * get*Config request and removed on delete.
	 */
	private ConcurrentMap<Integer, IExpressionBinder> zoneBindingEngines = new ConcurrentHashMap<Integer, IExpressionBinder>();
	private ConcurrentMap<Integer, IExpressionBinder> roomBindingEngines = new ConcurrentHashMap<Integer, IExpressionBinder>();
	/**
	 * A single updater is shared by all requests handled by this single instance.
	 */
	private SettingsUpdater settingsUpdater = new SettingsUpdater();
	
	/**
	 * Descriptor texts loaded lazily; see the synchronized blocks in handleClientRequest.
	 */
	private String zoneConfigDescriptor;
	private String roomConfigDescriptor;
	
	public ZoneConfigModuleReqHandler()
	{
		// The prefix is passed to the base handler, which routes requests carrying it to this
		// class.
		super(COMMANDS_PREFIX);
	}
	
	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		// The command is compared against the bare request names below, without COMMANDS_PREFIX. A
		// command that matches none of them gets no response at all.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "ZoneConfigurator module request received >> " + cmd);
		if (cmd.equals(REQ_GET_ZONES))
		{
			ISFSArray zones = new SFSArray();
			
			// Every configured Zone is listed, each with its Rooms, and the list goes only to the
			// requester.
			for (ZoneSettings zoneSettings : sfs.getConfigurator().getZoneSettings())
				zones.addSFSObject(getBasicZoneData(zoneSettings));
			
			outParams.putSFSArray("zones", zones);
			
			sendResponse(RESP_ZONES, outParams, sender);
		}
		else if (cmd.equals(REQ_GET_ZONE_CONFIG))
		{
			try
			{
				// The descriptor is read once, on first use, and then cached for the life of this
				// single instance, so later edits to the file are not seen. The lock keeps two
				// first requests from both reading it. If the read fails, the field stays null and
				// the next request tries again.
				synchronized (this)
				{
					if (zoneConfigDescriptor == null)
						zoneConfigDescriptor = FileUtils.readFileToString(new File("config/descriptors/config_zone.txt"));
				}
				
				int zoneId = params.getInt("zId");
				IExpressionBinder zoneBindingEngine;
				
				// Any id of -1 or below builds a throwaway binder over empty settings. It is not
				// cached, so every "new zone" request starts from defaults.
				if (zoneId > -1)
				{
					// Binders are cached per zone id. A binder holds references to the settings
					// objects, not copies, so each parse reflects the current field values of
					// those objects.
					if (!zoneBindingEngines.containsKey(zoneId))
						zoneBindingEngines.put(zoneId, initZoneBindingEngine(sfs.getConfigurator().getZoneSetting(zoneId)));
				
					zoneBindingEngine = zoneBindingEngines.get(zoneId);
				}
				else
				{
					ZoneSettings newZoneSettings = new ZoneSettings("");
					zoneBindingEngine = initZoneBindingEngine(newZoneSettings);
				}
				
				// After binding, the descriptor text must be a comma-separated list of JSON
				// values, because it is wrapped in brackets here to form the "settings" array.
				String configData = "{\"settings\":[" + zoneBindingEngine.parse(zoneConfigDescriptor) + "]}";
				SFSObject settings = SFSObject.newFromJsonData(configData);
				// zId is echoed unchanged, including -1, so the client can tell a new-zone form
				// from an edit form.
				settings.putInt("zId", zoneId);
				
				sendResponse(RESP_ZONE_CONFIG, settings, sender);
			}
			catch (IOException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load zone configuration settings descriptor; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (ExpressionException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse zone configuration settings descriptor; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_SAVE_ZONE_CONFIG))
		{
			int zoneId = params.getInt("zId");
			ISFSArray settings = params.getSFSArray("settings");
			MatchExpression expr;
			List<User> recipients;
			
			try
			{
				// The old name has to be read before update, because update changes this same
				// settings object in place and the name would already be the new one afterwards.
				String prevZoneName = sfs.getConfigurator().getZoneSetting(zoneId).name;
				
				settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId), settings);
				
				ZoneSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId);
				// When the name has changed, saveZoneSettings also gets the previous name. When it
				// has not, the two-argument overload is used.
				if (prevZoneName.equals(updatedSettings.name))
					sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"));
				else
					sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"), prevZoneName);
				
				expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				// Recipients are the AdminRoom users whose "mod" variable equals MODULE_ID. If the
				// sender matches, they receive the confirmation through this same broadcast.
				recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putInt("zId", zoneId);
				// zName goes into the notification only on a rename, so clients should treat a
				// missing zName as "name unchanged".
				if (!prevZoneName.equals(updatedSettings.name))
					outParams.putUtfString("zName", updatedSettings.name);
				
				sendResponse(RESP_ZONE_CONFIG_UPDATE_CONFIRM, outParams, recipients);
			}
			catch (InvocationTargetException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update zone configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (SettingUpdateException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update zone configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (IOException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save zone configuration settings xml file; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_NEW_ZONE_CONFIG))
		{
			ISFSArray settings = params.getSFSArray("settings");
			// The new Zone starts from empty-name defaults. The client-supplied settings are then
			// applied on top.
			ZoneSettings newZoneSettings = new ZoneSettings("");
			MatchExpression expr;
			List<User> recipients;
			
			try
			{
				settingsUpdater.update(newZoneSettings, settings);
				sfs.getConfigurator().saveNewZoneSettings(newZoneSettings);
				
				expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putSFSObject("zone", getBasicZoneData(newZoneSettings));
				
				sendResponse(RESP_ZONE_ADDED, outParams, recipients);
			}
			catch (InvocationTargetException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new zone configuration setting; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (SettingUpdateException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new zone configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (IllegalArgumentException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new zone configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				// Refusals go only to the sender, never to the AdminRoom listeners. If update or
				// saveNewZoneSettings threw, outParams is still the empty object created at the
				// start, so the refusal carries no parameters.
				sendResponse(RESP_ZONE_REFUSED, outParams, sender);
			}
			catch (IOException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save new zone configuration settings xml file; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_DELETE_ZONE_CONFIG))
		{
			int zoneId = params.getInt("zId");
			ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);
			MatchExpression expr;
			List<User> recipients;
			
			if (zoneSettings != null)
			{
				try
				{
					// The configurator removes by name, while the binder cache below is keyed by
					// id, so both have to be cleaned separately.
					sfs.getConfigurator().removeZoneSetting(zoneSettings.name);
					// The cached binder holds references to the removed settings objects. Dropping
					// it stops a later getZoneConfig for this id from reading stale data.
					zoneBindingEngines.remove(zoneId);
					
					expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
					recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
					
					outParams = new SFSObject();
					outParams.putUtfString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					outParams.putUtfString("zName", zoneSettings.name);
					
					sendResponse(RESP_ZONE_DELETED, outParams, recipients);
				}
				catch (IOException exc)
				{
					trace(ExtensionLogLevel.ERROR, "Unable to delete zone configuration settings xml file; the following error was reported: \'" + exc.getMessage() + "\'");
					sendUnexpectedError(exc.getMessage(), sender);
				}
			}
			else
			{
				// A missing zone id is reported to the requester only; nothing is broadcast.
				String error = "Zone \'" + zoneId + "\' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to delete zone configuration; the following error was reported: \'" + error +"\'");
				sendUnexpectedError(error, sender);
			}
		}
		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			try
			{
				synchronized (this)
				{
					if (roomConfigDescriptor == null)
						roomConfigDescriptor = FileUtils.readFileToString(new File("config/descriptors/config_room.txt"));
				}
				
				int zoneId = params.getInt("zId");
				int roomId = params.getInt("rId");
				IExpressionBinder roomBindingEngine;
				
				if (roomId > -1)
				{
					// Room binders are cached the same way as zone binders, keyed by room id.
					if (!roomBindingEngines.containsKey(roomId))
						roomBindingEngines.put(roomId, initRoomBindingEngine(sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId)));
					
					roomBindingEngine = roomBindingEngines.get(roomId);
				}
				else
				{
					// A negative room id gives an uncached binder over empty Room settings, used
					// to build a "new room" form.
					ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
					roomBindingEngine = initRoomBindingEngine(newRoomSettings);
				}
				
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				SFSObject settings = SFSObject.newFromJsonData(configData);
				// Only rId is echoed; the zone id is not included in this response.
				settings.putInt("rId", roomId);
				
				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load room configuration settings descriptor; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (ExpressionException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse room configuration settings descriptor; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_SAVE_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			int roomId = params.getInt("rId");
			ISFSArray settings = params.getSFSArray("settings");
			MatchExpression expr;
			List<User> recipients;
			
			try
			{
				String prevRoomName = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId).name;
				
				settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId), settings);
				
				// Rooms have no file of their own. Their change is persisted by rewriting the
				// whole Zone configuration that contains them.
				sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));
				
				expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putInt("rId", roomId);
				
				// Re-read after the save, so the name compared is the one that was persisted.
				ZoneSettings.RoomSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
				if (!prevRoomName.equals(updatedSettings.name))
					outParams.putUtfString("rName", updatedSettings.name);
				
				sendResponse(RESP_ROOM_CONFIG_UPDATE_CONFIRM, outParams, recipients);
			}
			catch (InvocationTargetException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update room configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (SettingUpdateException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update room configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (IOException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save room configuration settings xml file; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_NEW_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			ISFSArray settings = params.getSFSArray("settings");
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
			MatchExpression expr;
			List<User> recipients;
			
			try
			{
				settingsUpdater.update(newRoomSettings, settings);
				// The new Room is attached to its Zone in memory first, then the whole Zone is
				// saved.
				sfs.getConfigurator().getZoneSetting(zoneId).addRoomSettings(newRoomSettings);
				sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));
				
				expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				outParams = new SFSObject();
				outParams.putUtfString("user", sender.getName());
				outParams.putInt("zId", zoneId);
				outParams.putSFSObject("room", getBasicRoomData(newRoomSettings));
				
				sendResponse(RESP_ROOM_ADDED, outParams, recipients);
			}
			catch (InvocationTargetException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new room configuration setting; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (SettingUpdateException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new room configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
			catch (IllegalArgumentException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new room configuration settings; the following error was reported: \'" + exc.getMessage() + "\'");
				// Same as for zones: the refusal goes only to the sender, and when update,
				// addRoomSettings or saveZoneSettings threw, outParams is still the initial empty
				// object.
				sendResponse(RESP_ROOM_REFUSED, outParams, sender);
			}
			catch (IOException exc)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save updated zone configuration settings xml file; the following error was reported: \'" + exc.getMessage() + "\'");
				sendUnexpectedError(exc.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_DELETE_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			int roomId = params.getInt("rId");
			ZoneSettings.RoomSettings roomSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
			MatchExpression expr;
			List<User> recipients;
			
			if (roomSettings != null)
			{
				try
				{
					sfs.getConfigurator().getZoneSetting(zoneId).removeRoomSetting(roomSettings);
					// Deleting a Room always asks for a backup (true), while the save and new-room
					// requests take this flag from the client's "backup" parameter.
					sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), true);
					// The cached binder is dropped only after the save succeeded. If the save
					// fails, the stale binder stays in the cache.
					roomBindingEngines.remove(roomId);
					
					expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
					recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
					
					outParams = new SFSObject();
					outParams.putUtfString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					outParams.putInt("rId", roomId);
					// The name is still readable after removal because roomSettings is a local
					// reference to the removed object.
					outParams.putUtfString("rName", roomSettings.name);
					
					sendResponse(RESP_ROOM_DELETED, outParams, recipients);
				}
				catch (IOException exc)
				{
					trace(ExtensionLogLevel.ERROR, "Unable to save updated zone configuration settings xml file; the following error was reported: \'" + exc.getMessage() + "\'");
					sendUnexpectedError(exc.getMessage(), sender);
				}
			}
			else
			{
				// This check catches only a missing Room. A missing Zone makes
				// getZoneSetting(zoneId) return nothing before this point is reached.
				String error = "Room \'" + roomId + "\' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to delete room configuration; the following error was reported: \'" + error +"\'");
				sendUnexpectedError(error, sender);
			}
		}
	}
	
	/**
	 * Builds the summary used both by getZones and by the zoneAdded notification. Shape: {name,
	 * id, rooms:[{name, id}, ...]}.
	 */
	private ISFSObject getBasicZoneData(ZoneSettings zoneSettings)
	{
		ISFSObject zone = new SFSObject();
		zone.putUtfString("name", zoneSettings.name);
		zone.putInt("id", zoneSettings.getId());
		
		ISFSArray rooms = new SFSArray();
		for (ZoneSettings.RoomSettings roomSettings : zoneSettings.rooms)
			rooms.addSFSObject(getBasicRoomData(roomSettings));
		zone.putSFSArray("rooms", rooms);
		
		return zone;
	}
	
	/**
	 * Room summary with only name and id, used inside Zone summaries and in the roomAdded
	 * notification.
	 */
	private ISFSObject getBasicRoomData(ZoneSettings.RoomSettings roomSettings)
	{
		ISFSObject room = new SFSObject();
		room.putUtfString("name", roomSettings.name);
		room.putInt("id", roomSettings.getId());
		
		return room;
	}
	
	/**
	 * Creates an expression binder for one Zone. The analyzer names and object names registered
	 * here are the identifiers the zone descriptor refers to, so renaming any of them breaks the
	 * descriptor.
	 */
	private IExpressionBinder initZoneBindingEngine(ZoneSettings zoneSetting)
	{
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		bindingEngine.addObjectInstance("zoneSettings", zoneSetting);
		bindingEngine.addObjectInstance("wordsFilter", zoneSetting.wordsFilter);
		bindingEngine.addObjectInstance("floodFilter", zoneSetting.floodFilter);
		bindingEngine.addObjectInstance("extension", zoneSetting.extension);
		bindingEngine.addObjectInstance("databaseManager", zoneSetting.databaseManager);
		bindingEngine.addObjectInstance("buddyList", zoneSetting.buddyList);
		// buddyList is dereferenced here, so it must be non-null, including on a fresh
		// ZoneSettings("") built for a new Zone.
		bindingEngine.addObjectInstance("buddyListBadWordsFilter", zoneSetting.buddyList.badWordsFilter);
		bindingEngine.addObjectInstance("privilegeManager", zoneSetting.privilegeManager);
		
		return bindingEngine;
	}
	
	/**
	 * Creates an expression binder for one Room. As with zones, the registered names must match
	 * those used in the room descriptor.
	 */
	private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting)
	{
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		
		return bindingEngine;
	}
}
