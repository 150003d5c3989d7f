/*
 * Serves the admin tool's zone and room configuration requests: it lists the configured zones,
 * returns the editable settings of one zone or room, saves, creates and deletes those settings,
 * and starts a configured zone. A single entry method reads a request id from the incoming object
 * and runs the matching branch. Each branch reads or changes the server configurator's settings,
 * writes them out, and replies either to the sender alone or to every user in the room named
 * "AdminRoom" whose "mod" value matches this module's id. Settings reach the client by filling a
 * descriptor text through an expression binding engine that exposes the settings objects under
 * fixed names. Engines are cached per id, and each descriptor is read from disk once and then
 * kept.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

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
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ZoneSettings;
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
import com.smartfoxserver.v2.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;

/**
 * Runs as one shared instance, so the caches and lazily loaded descriptors below are shared by all
 * admin requests; that is why the maps are concurrent and the descriptor loads are synchronized on
 * this object.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneConfigModuleReqHandler extends BaseAdminModuleReqHandler {
    /**
     * Used in two places: it is passed to the base class as the module id, and it is the value
     * matched against each admin's "mod" entry when picking who receives broadcast confirmations.
     */
    public static final String MODULE_ID = "ZoneConfigurator";
    private static final String COMMANDS_PREFIX = "zoneConfig";

    /**
     * Request ids compared against the "__[[REQUEST_ID]]__" string of each incoming request; a
     * value matching none of them falls through the whole if/else chain and gets no reply.
     */
    private final String REQ_GET_ZONES = "getZones";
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
     * Command names for outgoing responses; the client tells replies apart by these. Zone and room
     * variants carry different keys ("zId" versus "rId"), so client and server must agree on each
     * payload shape.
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
     * This is a relative path, so java.io.File resolves it against the process working directory;
     * the server must be started from the folder that contains "config".
     */
    private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";

    /**
     * Caches one binding engine per zone id so repeated "getZoneConfig" requests reuse it. An
     * entry is removed when that zone's settings are deleted.
     */
    private ConcurrentMap<Integer, IExpressionBinder> zoneBindingEngines = new ConcurrentHashMap<>();
    /**
     * Caches one binding engine per room id; the key is the room id alone, with no zone id. An
     * entry is removed when that room's settings are deleted.
     */
    private ConcurrentMap<Integer, IExpressionBinder> roomBindingEngines = new ConcurrentHashMap<>();
    /**
     * This one helper is given to every binding engine under the name "extensionsHelper". It is
     * reloaded before each config read, so descriptors always see current extension data.
     */
    private ExtensionsHelper extensionsHelper = new ExtensionsHelper();
    private SettingsUpdater settingsUpdater = new SettingsUpdater();
    /**
     * Both descriptors start as null and are loaded from disk on the first matching request; after
     * that they stay in memory for the life of this handler, so later edits to the files are not
     * picked up.
     */
    private String zoneConfigDescriptor;
    private String roomConfigDescriptor;

    /**
     * Hands the command prefix and module id to the base admin handler, which routes matching
     * requests to handleAdminRequest.
     */
    public ZoneConfigModuleReqHandler() {
        super(COMMANDS_PREFIX, MODULE_ID);
    }

    /**
     * Dispatches on the request id and answers with one response per request. Branches that change
     * settings confirm to all matching admins; the "getZones", "getZoneConfig" and "getRoomConfig"
     * branches reply only to the sender. Errors are caught per branch, logged, and reported to the
     * sender alone.
     */
    @Override
    public void handleAdminRequest(User sender, ISFSObject params) {
        String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        // This empty object is the reply for "getZones". In the "newZoneConfig" and
        // "newRoomConfig" branches it is replaced only after a successful save, so a refusal sends
        // this same empty object.
        ISFSObject outParams = new SFSObject();
        int zoneId, roomId;

        // Debug
        trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

        // Builds one summary per configured zone, including which of its rooms are currently
        // running. For example, two configured zones produce a "zones" array of two objects.
        if (cmd.equals(REQ_GET_ZONES)) {
            ISFSArray zones = new SFSArray();
            for (ZoneSettings zoneSettings : sfs.getConfigurator().getZoneSettings()) {
                zones.addSFSObject(getBasicZoneData(zoneSettings));
            }

            outParams.putSFSArray("zones", zones);

            sendResponse(RESP_ZONES, outParams, sender);
        }
        else if (cmd.equals(REQ_GET_ZONE_CONFIG)) {
            try {
                // Loading inside the lock stops two concurrent first requests from both reading
                // the file; the null check means only the first caller does the read. Comments are
                // stripped so the text can later be parsed as JSON.
                synchronized (this) {
                    if (zoneConfigDescriptor == null) {
                        File descriptorFile = new File(DESCRIPTORS_FOLDER + "config_zone.txt");
                        zoneConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(descriptorFile));
                    }
                }

                // A negative id (the client sends -1 for this) asks for default values to show in
                // a "create zone" form; any id of 0 or more names an existing zone.
                zoneId = params.getInt("zId");
                IExpressionBinder zoneBindingEngine;

                // Refresh the extensions configuration data
                extensionsHelper.loadExtensionsData();

                if (zoneId > -1) {
                    // The engine is built once per zone id from the current settings object and
                    // reused later. A zone id with no settings passes null to
                    // initZoneBindingEngine, which then fails when it reads that object's fields.
                    if (!zoneBindingEngines.containsKey(zoneId))
                        zoneBindingEngines.put(zoneId, initZoneBindingEngine(sfs.getConfigurator().getZoneSetting(zoneId)));

                    zoneBindingEngine = zoneBindingEngines.get(zoneId);
                }
                else { // Default values used to create a new zone
                    // A blank ZoneSettings supplies the default field values. Its engine is not
                    // cached, because no zone id exists yet to key it by.
                    ZoneSettings newZoneSettings = new ZoneSettings("");
                    zoneBindingEngine = initZoneBindingEngine(newZoneSettings);
                }

                // Get the configuration data, we need to add the root element of the JSON string
                String configData = "{\"settings\":[" + zoneBindingEngine.parse(zoneConfigDescriptor) + "]}";
                ISFSObject settings = SFSObject.newFromJsonData(configData);
                // The id is sent back so the client can tell which zone the form belongs to; -1
                // marks the form for a new zone.
                settings.putInt("zId", zoneId);

                sendResponse(RESP_ZONE_CONFIG, settings, sender);
            }
            catch (IOException e) { // Cannot load the config descriptor :-/
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (ExpressionException e) { // Cannot parse the config descriptor :-/
                trace(ExtensionLogLevel.ERROR, "Unable to parse Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        else if (cmd.equals(REQ_SAVE_ZONE_CONFIG)) {
            // "settings" is the array of edited values from the client, and "backup" comes from
            // the same request and is passed on to the save.
            zoneId = params.getInt("zId");
            ISFSArray settings = params.getSFSArray("settings");

            try {
                // Get the current zone name before the update
                String prevZoneName = sfs.getConfigurator().getZoneSetting(zoneId).name;

                // Update the zone settings
                settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId), settings);

                // Get the new zone settings
                ZoneSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId);

                // Save the settings
                if (prevZoneName.equals(updatedSettings.name))
                    sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"));
                else
                    sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"), prevZoneName);

                // Build the list of recipients to be notified of this event
                MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                // Recipients are the users of "AdminRoom" whose "mod" value equals MODULE_ID, that
                // is, the admins currently using this module, so every open configurator sees the
                // change.
                List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                // Send the confirmation
                outParams = new SFSObject();
                outParams.putUtfString("user", sender.getName());
                outParams.putInt("zId", zoneId);

                // If the name is the same nothing will change in the UI
                if (!prevZoneName.equals(updatedSettings.name))
                    outParams.putUtfString("zName", updatedSettings.name);

                sendResponse(RESP_ZONE_CONFIG_UPDATE_CONFIRM, outParams, recipients);
            }
            catch (InvocationTargetException e) { // Exception reading settings
                trace(ExtensionLogLevel.ERROR, "Unable to update Zone configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (SettingUpdateException e) { // Unable to set setting
                trace(ExtensionLogLevel.ERROR, "Unable to update Zone configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (IOException e) { // Cannot save the xml :-/
                trace(ExtensionLogLevel.ERROR, "Unable to save Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        else if (cmd.equals(REQ_NEW_ZONE_CONFIG)) {
            // Unlike a save, no zone id is read here; the new zone is built from the submitted
            // values alone.
            ISFSArray settings = params.getSFSArray("settings");

            // Validate and add the new zone settings
            ZoneSettings newZoneSettings = new ZoneSettings("");
            try {
                settingsUpdater.update(newZoneSettings, settings);
                sfs.getConfigurator().saveNewZoneSettings(newZoneSettings);

                // Send new zone data to all listening Admins
                MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                outParams = new SFSObject();
                outParams.putUtfString("user", sender.getName());
                // The summary is built from the new settings after the save, so its id and name
                // match what was stored.
                outParams.putSFSObject("zone", getBasicZoneData(newZoneSettings));

                sendResponse(RESP_ZONE_ADDED, outParams, recipients);
            }
            catch (InvocationTargetException e) { // Exception reading settings
                trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration setting; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (SettingUpdateException e) { // Unable to set setting
                trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (IllegalArgumentException e) { // New zone refused
                trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendResponse(RESP_ZONE_REFUSED, outParams, sender);
            }
            catch (IOException e) { // Cannot save the xml :-/
                trace(ExtensionLogLevel.ERROR, "Unable to save new Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        else if (cmd.equals(REQ_DELETE_ZONE_CONFIG)) {
            zoneId = params.getInt("zId");

            // A null result means no configured zone has this id, and the else branch answers with
            // a "not found" error.
            ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);

            if (zoneSettings != null) {
                try {
                    // Delete the zone
                    sfs.getConfigurator().removeZoneSetting(zoneSettings.name);
                    zoneBindingEngines.remove(zoneId);

                    // Build the list of recipients to be notified of this event
                    MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                    List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                    // Send the data
                    outParams = new SFSObject();
                    outParams.putUtfString("user", sender.getName());
                    outParams.putInt("zId", zoneId);
                    // The name comes from the settings object read before the removal, so it is
                    // still available for the message.
                    outParams.putUtfString("zName", zoneSettings.name);

                    sendResponse(RESP_ZONE_DELETED, outParams, recipients);
                }
                catch (IOException e) { // Cannot save the xml :-(
                    trace(ExtensionLogLevel.ERROR, "Unable to delete Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                    sendUnexpectedError(e.getMessage(), sender);
                }
            }
            else {
                String error = "Zone '" + zoneId + "' not found in the configuration";
                trace(ExtensionLogLevel.ERROR, "Unable to delete Zone configuration; the following error was reported: '" + error + "'");
                sendUnexpectedError(error, sender);
            }
        }
        else if (cmd.equals(REQ_ACTIVATE_ZONE)) {
            zoneId = params.getInt("zId");

            ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);

            if (zoneSettings != null) {
                // The name is saved before the try block so both activation error handlers can
                // name the zone.
                String zoneName = zoneSettings.name;

                try {
                    // Activate the zone
                    Zone zone = sfs.getZoneManager().createZone(zoneSettings);
                    sfs.getZoneManager().addZone(zone);

                    // Build the list of recipients to be notified of this event
                    MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                    List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                    // Get the Rooms Activated inside the zone
                    List<Room> rooms = zone.getRoomList();

                    // Joins the names of the zone's rooms with commas and no spaces; for example,
                    // rooms "Lobby" and "Game" give "Lobby,Game", and a zone with no rooms gives
                    // an empty string.
                    String activeRooms = "";

                    for (int r = 0; r < rooms.size(); r++) {
                        if (r > 0)
                            activeRooms += ",";

                        activeRooms += rooms.get(r).getName();
                    }

                    // Send the data
                    outParams = new SFSObject();
                    outParams.putUtfString("user", sender.getName());
                    outParams.putInt("zId", zoneId);
                    outParams.putUtfString("actRooms", activeRooms);

                    sendResponse(RESP_ZONE_ACTIVATED, outParams, recipients);
                }
                catch (SFSException e) { // Some error during creation and registration of zone
                    sendZoneActivationError(zoneSettings.id, zoneName, e.getMessage(), sender);
                }
                catch (SFSRuntimeException e) { // Some error during creation and registration of zone
                    sendZoneActivationError(zoneSettings.id, zoneName, e.getMessage(), sender);
                }
            }
            else {
                String error = "Zone '" + zoneId + "' not found in the configuration";
                trace(ExtensionLogLevel.ERROR, "Unable to activate Zone; the following error was reported: '" + error + "'");
                sendUnexpectedError(error, sender);
            }
        }
        else if (cmd.equals(REQ_GET_ROOM_CONFIG)) {
            try {
                // Same lazy, single load as the zone descriptor, but guarded by its own null check
                // and field.
                synchronized (this) {
                    if (roomConfigDescriptor == null) {
                        File descriptorFile = new File(DESCRIPTORS_FOLDER + "config_room.txt");
                        roomConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(descriptorFile));
                    }
                }

                // The zone id is used only to find the room's settings when no engine is cached
                // for this room id; a cached engine is returned without it.
                zoneId = params.getInt("zId");
                roomId = params.getInt("rId");
                IExpressionBinder roomBindingEngine;

                // Refresh the extensions configuration data
                extensionsHelper.loadExtensionsData();

                // A negative room id asks for default values for a "create room" form, built from
                // a blank RoomSettings that is not cached.
                if (roomId > -1) {
                    if (!roomBindingEngines.containsKey(roomId))
                        roomBindingEngines.put(roomId, initRoomBindingEngine(sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId)));

                    roomBindingEngine = roomBindingEngines.get(roomId);
                }
                else { // Default values used to create a new room
                    ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
                    roomBindingEngine = initRoomBindingEngine(newRoomSettings);
                }

                // Get the configuration data, we need to add the root element of the JSON string
                String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
                ISFSObject settings = SFSObject.newFromJsonData(configData);
                // Only "rId" is added to the reply, not "zId".
                settings.putInt("rId", roomId);

                sendResponse(RESP_ROOM_CONFIG, settings, sender);
            }
            catch (IOException e) { // Cannot load the config descriptor :-/
                trace(ExtensionLogLevel.ERROR, "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (ExpressionException e) { // Cannot parse the config descriptor :-/
                trace(ExtensionLogLevel.ERROR, "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        else if (cmd.equals(REQ_SAVE_ROOM_CONFIG)) {
            zoneId = params.getInt("zId");
            roomId = params.getInt("rId");
            ISFSArray settings = params.getSFSArray("settings");

            try {
                // Get the current room name before the update
                String prevRoomName = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId).name;

                // Update the room settings
                settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId), settings);

                // Save the new settings
                sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));

                // Build the list of recipients to be notified of this event
                MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                // Send the confirmation
                outParams = new SFSObject();
                outParams.putUtfString("user", sender.getName());
                outParams.putInt("rId", roomId);

                // If the name is the same nothing will change in the UI
                ZoneSettings.RoomSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
                if (!prevRoomName.equals(updatedSettings.name))
                    outParams.putUtfString("rName", updatedSettings.name);

                sendResponse(RESP_ROOM_CONFIG_UPDATE_CONFIRM, outParams, recipients);
            }
            catch (InvocationTargetException e) { // Exception reading settings
                trace(ExtensionLogLevel.ERROR, "Unable to update Room configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (SettingUpdateException e) { // Unable to set setting
                trace(ExtensionLogLevel.ERROR, "Unable to update Room configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (IOException e) { // Cannot save the xml :-/
                trace(ExtensionLogLevel.ERROR, "Unable to save Room configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        else if (cmd.equals(REQ_NEW_ROOM_CONFIG)) {
            // The target zone must exist; if the lookup returns null, the add throws a
            // NullPointerException, which none of the catch clauses below handle.
            zoneId = params.getInt("zId");
            ISFSArray settings = params.getSFSArray("settings");

            // Validate and add the new room settings
            ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");

            try {
                // The order matters: values are applied to the blank room first, then it is added
                // to the zone, and only then is the zone written out. If the update fails, the
                // zone is left unchanged.
                settingsUpdater.update(newRoomSettings, settings);
                sfs.getConfigurator().getZoneSetting(zoneId).addRoomSettings(newRoomSettings);
                sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));

                // Send new room data to all listening Admins
                MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                outParams = new SFSObject();
                outParams.putUtfString("user", sender.getName());
                outParams.putInt("zId", zoneId);
                outParams.putSFSObject("room", getBasicRoomData(newRoomSettings));

                sendResponse(RESP_ROOM_ADDED, outParams, recipients);
            }
            catch (InvocationTargetException e) { // Exception reading settings
                trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration setting; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (SettingUpdateException e) { // Unable to set setting
                trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (IllegalArgumentException e) { // New room refused
                // As with zones, a refused room gets a "roomRefused" reply to the sender alone,
                // with the empty object created at the start of the method.
                trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendResponse(RESP_ROOM_REFUSED, outParams, sender);
            }
            catch (IOException e) { // Cannot save the xml :-/
                trace(ExtensionLogLevel.ERROR, "Unable to save updated Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        else if (cmd.equals(REQ_DELETE_ROOM_CONFIG)) {
            zoneId = params.getInt("zId");
            roomId = params.getInt("rId");

            // A Zone removed from the configuration has no Room either: the Room is not found.
            ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);
            // A missing zone is treated the same as a missing room, so both cases take the single
            // "not found" branch below.
            ZoneSettings.RoomSettings roomSettings = zoneSettings != null ? zoneSettings.getRoomSettings(roomId) : null;

            if (roomSettings != null) {
                try {
                    // Delete the Room
                    sfs.getConfigurator().getZoneSetting(zoneId).removeRoomSetting(roomSettings);
                    sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), true); // Backup prior to save
                    roomBindingEngines.remove(roomId);

                    // Build the list of recipients to be notified of this event
                    MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
                    List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

                    // Send the data
                    outParams = new SFSObject();
                    outParams.putUtfString("user", sender.getName());
                    outParams.putInt("zId", zoneId);
                    outParams.putInt("rId", roomId);
                    outParams.putUtfString("rName", roomSettings.name);

                    sendResponse(RESP_ROOM_DELETED, outParams, recipients);
                }
                catch (IOException e) { // Cannot save the xml :-(
                    trace(ExtensionLogLevel.ERROR, "Unable to save updated Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                    sendUnexpectedError(e.getMessage(), sender);
                }
            }
            else {
                String error = "Room '" + roomId + "' not found in the configuration";
                trace(ExtensionLogLevel.ERROR, "Unable to delete Room configuration; the following error was reported: '" + error + "'");
                sendUnexpectedError(error, sender);
            }
        }
    }

    /**
     * Builds the summary the client's zone list needs: name, id, whether the zone is running, and
     * each configured room with its own running flag.
     */
    private ISFSObject getBasicZoneData(ZoneSettings zoneSettings) {
        ISFSObject zone = new SFSObject();
        zone.putUtfString("name", zoneSettings.name);
        zone.putInt("id", zoneSettings.id);

        // Zone already activated?
        boolean isZoneActive = sfs.getZoneManager().getZoneById(zoneSettings.id) != null;
        zone.putBool("act", isZoneActive);

        // Now add the list of Rooms with the 'activation' state data
        ISFSArray rooms = new SFSArray();
        for (ZoneSettings.RoomSettings roomSettings : zoneSettings.rooms) {
            // Live rooms are matched by name. For example, if a zone is running and has configured
            // rooms "Lobby" and "Game" but only "Lobby" exists live, "Lobby" gets act true and
            // "Game" gets act false. In an inactive zone every room gets false and no lookup is
            // done.
            Room roomDef = isZoneActive ? sfs.getZoneManager().getZoneById(zoneSettings.id).getRoomByName(roomSettings.name) : null;

            ISFSObject room = getBasicRoomData(roomSettings);
            room.putBool("act", isZoneActive && roomDef != null);

            rooms.addSFSObject(room);
        }
        zone.putSFSArray("rooms", rooms);

        return zone;
    }

    /**
     * Holds only the fields shared by the zone list and the "roomAdded" message: the room's name
     * and id.
     */
    private ISFSObject getBasicRoomData(ZoneSettings.RoomSettings roomSettings) {
        ISFSObject room = new SFSObject();

        room.putUtfString("name", roomSettings.name);
        room.putInt("id", roomSettings.getId());

        return room;
    }

    /**
     * Builds a fresh engine for one zone. Four analyzers are registered by the names the
     * descriptor uses to format values. Then each settings object, and several of its sub-objects,
     * is registered under a fixed name that descriptor expressions refer to, so a rename here must
     * match the descriptor text.
     */
    private IExpressionBinder initZoneBindingEngine(ZoneSettings zoneSetting) {
        IExpressionBinder bindingEngine = new ExpressionBindingEngine();

        // Create basic analyzers
        bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

        // Set global binding points
        bindingEngine.addObjectInstance("zoneSettings", zoneSetting);
        // The sub-objects are read from the settings once and registered here, so the engine holds
        // these references for as long as it stays cached.
        bindingEngine.addObjectInstance("wordsFilter", zoneSetting.wordsFilter);
        bindingEngine.addObjectInstance("floodFilter", zoneSetting.floodFilter);

        // Extension Settings
        bindingEngine.addObjectInstance("extension", zoneSetting.extension);
        bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);

        // Database manager
        bindingEngine.addObjectInstance("databaseManager", zoneSetting.databaseManager);

        // Buddy Lists
        bindingEngine.addObjectInstance("buddyList", zoneSetting.buddyList);
        // Reads a field of zoneSetting.buddyList, so buddyList must be non-null or this setup
        // throws a NullPointerException.
        bindingEngine.addObjectInstance("buddyListBadWordsFilter", zoneSetting.buddyList.badWordsFilter);

        // Privilege manager
        bindingEngine.addObjectInstance("privilegeManager", zoneSetting.privilegeManager);

        return bindingEngine;
    }

    /**
     * Builds the room version of the engine: it uses the same four analyzers as the zone version,
     * but binds room settings, the room's bad-words filter, permissions, extension settings and
     * MMO settings under their own names.
     */
    private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting) {
        IExpressionBinder bindingEngine = new ExpressionBindingEngine();

        // Create basic analyzers
        bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

        // Set global binding points
        bindingEngine.addObjectInstance("roomSettings", roomSetting);
        bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
        bindingEngine.addObjectInstance("permissions", roomSetting.permissions);

        // Extension Settings
        bindingEngine.addObjectInstance("extension", roomSetting.extension);
        // The zone and room engines share one ExtensionsHelper, so one reload before a config read
        // updates both.
        bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);

        // MMO Room
        bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);

        return bindingEngine;
    }

    /**
     * Replaces the raw error text with a full message naming the zone, logs it, and sends that
     * same text with the zone id to the requesting admin only. The other admins get no notice of
     * the failure.
     */
    private void sendZoneActivationError(int zoneId, String zoneName, String error, User recipient) {
        error = "Unable to activate Zone '" + zoneName + "'; the following error was reported: '" + error + "'";
        trace(ExtensionLogLevel.ERROR, error);

        ISFSObject outParams = new SFSObject();
        outParams.putInt("zId", zoneId);
        outParams.putUtfString("error", error);

        sendResponse(RESP_ZONE_ACTIVATION_ERROR, outParams, recipient);
    }
}
