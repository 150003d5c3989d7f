/*
 * Serves the admin tool's Grid zone configurator, which reads and edits zone and static room
 * settings for a configuration group named by a group type and a group name. handleAdminRequest
 * picks a branch from the request id. Each branch loads the group's zone settings fresh through
 * DistributedConfigLoader and uses the first zone only. Read requests render a descriptor file
 * through an expression binding engine into a settings array. Write requests apply client values
 * with SettingsUpdater, save through DistributedConfigSaver, and then hand a
 * GridAdminEventRunnable to the grid executor so admin clients on each member are told. Descriptor
 * text is cached in the single handler instance under its own lock.
 */
package com.smartfoxserver.grid.admin.handlers.requests;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.handlers.requests.remote.GridAdminEventRunnable;
import com.smartfoxserver.grid.admin.helper.GridExtensionsHelper;
import com.smartfoxserver.grid.admin.helper.GroupHelper;
import com.smartfoxserver.grid.config.DistributedConfigLoader;
import com.smartfoxserver.grid.config.DistributedConfigSaver;
import com.smartfoxserver.v2.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.v2.admin.binding.IExpressionBinder;
import com.smartfoxserver.v2.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.v2.admin.configurator.SettingUpdateException;
import com.smartfoxserver.v2.admin.configurator.SettingsUpdater;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.config.ZoneSettings.RoomSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.grid.IGridManager;
import com.smartfoxserver.v2.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Only one instance of this handler is created, so the descriptor caches and helpers held in
 * fields are shared by every admin request that reaches this module.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class GridZoneConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
    /**
     * Module id passed to the base class and put into every GridAdminEventRunnable, so remote
     * members route events back to this module.
     */
    public static final String MODULE_ID = "GridZoneConfigurator";
    /**
     * Prefix handed to the base class with the module id; also exposed statically through
     * getCommandsPrefix.
     */
    private static final String COMMANDS_PREFIX = "gridZoneConfig";

    // Command list
    private final String REQ_GET_GROUPS = "getGroups";
    /**
     * Request ids, compared with the value read from the request id key in handleAdminRequest;
     * each request matches at most one of them.
     */
    private final String REQ_GET_ROOM_LIST = "getRoomList";
    private final String REQ_GET_ZONE_CONFIG = "getZoneConfig";
    private final String REQ_UPDATE_ZONE_CONFIG = "updZoneConfig";
    private final String REQ_GET_ROOM_CONFIG = "getRoomConfig";
    private final String REQ_UPDATE_ROOM_CONFIG = "updRoomConfig";
    private final String REQ_DELETE_ROOM_CONFIG = "delRoomConfig";

    // Response commands
    private final String RESP_GROUPS = "groups";

    /**
     * Response names, passed to sendResponse or getFullCommand; the admin client must use the same
     * strings.
     */
    private final String RESP_ROOM_LIST = "roomList";

    private final String RESP_ZONE_CONFIG = "zoneConfig";
    /**
     * Not sent to the caller directly: it travels inside the grid event after a zone save,
     * carrying only the group type and name.
     */
    private final String RESP_ZONE_CONFIG_UPDATE_CONFIRM = "zoneConfigUpd";

    private final String RESP_ROOM_CONFIG = "roomConfig";
    /**
     * Grid event for an edited existing room, carrying both the old and the new room name so
     * clients can follow a rename.
     */
    private final String RESP_ROOM_CONFIG_UPDATE_CONFIRM = "roomCfgUpd";
    /**
     * Grid event for a room created from a blank template, carrying the group identity and the new
     * room's name.
     */
    private final String RESP_ROOM_ADDED = "roomAdded";
    /**
     * Sent only to the requester, with no parameters and no log entry, when saving a room raises
     * an IllegalArgumentException.
     */
    private final String RESP_ROOM_REFUSED = "roomRefused";
    /**
     * Grid event sent after a room is removed from the stored zone configuration.
     */
    private final String RESP_ROOM_DELETED = "roomDel";

    /**
     * Relative path, so java.io.File resolves it against the process working directory; zone
     * descriptors are named config_zone_<groupType>.txt and the room descriptor is
     * config_room.txt.
     */
    private final String DESCRIPTORS_FOLDER = "config/grid/admin/descriptors/";

    /** Grid manager - main access to grid data */
    private final IGridManager gridManager = SFSGrid.manager();

    /** Extensions loader */
    private final GridExtensionsHelper extensionsHelper;

    /** Helper class for modifying objects */
    private final SettingsUpdater settingsUpdater;

    /** Helper for retrieving the config groups list */
    private final GroupHelper groupHelper = new GroupHelper();

    /** Cache for Zone configs descriptors (loaded from file) */
    private final Map<Integer, String> configDescriptors;
    /** Room config descriptor cache */
    private String roomConfigDescriptor;

    /**
     * Default constructor
     */
    public GridZoneConfigModuleReqHandler()
    {
        // The base handler is keyed by the prefix and module id; the three helpers below are then
        // created once and reused for every request.
        super(COMMANDS_PREFIX, MODULE_ID);
        extensionsHelper = new GridExtensionsHelper();
        settingsUpdater = new SettingsUpdater();
        // Keyed by group type only, since each group type has its own zone descriptor file;
        // entries are added lazily and never removed here.
        configDescriptors = new HashMap<Integer, String>();
    }

    /**
     * Static so the prefix can be read without an instance of the handler.
     */
    public static String getCommandsPrefix()
    {
        return COMMANDS_PREFIX;
    }

    @Override
    public void handleAdminRequest(User sender, ISFSObject params)
    {
        // Command id chosen by the client; a value matching none of the request constants falls
        // through every branch and gets no response.
        String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        this.trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

        // Checked as a separate if, not as part of the else-if chain below; each id equals only
        // one constant, so at most one branch still runs.
        if(cmd.equals(REQ_GET_GROUPS))
        {
            sendGroupsToClient(sender);
        }

        if(cmd.equals(REQ_GET_ROOM_LIST))
        {
            // gType and gName identify the configuration group; every branch passes the same pair
            // to both the loader and the saver.
            int groupType = params.getInt("gType");
            String groupName = params.getUtfString("gName");

            // Create Config Loader
            DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);

            // Configurator will cover Zone configuration
            try
            {
                // Assumes the group's configuration holds at least one zone; only the first one is
                // ever read or edited by this module.
                ZoneSettings zoneSettings = configLoader.loadZonesConfiguration().get(0);

                ISFSArray rooms = new SFSArray();

                // Names are sent in the order the zone configuration keeps its rooms.
                for(RoomSettings rs : zoneSettings.rooms)
                    rooms.addUtfString(rs.name);

                ISFSObject outParams = new SFSObject();
                outParams.putSFSArray("roomList", rooms);

                sendResponse(RESP_ROOM_LIST, outParams, sender);
            }
            catch(SFSException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings while retrieving Rooms list; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
        }

        // Retrieve Zone configuraion
        if(cmd.equals(REQ_GET_ZONE_CONFIG))
        {
            try
            {
                int groupType = params.getInt("gType");
                String groupName = params.getUtfString("gName");

                // Load the configuration layout
                String configDescriptor;

                // The handler is shared and the HashMap is not thread-safe, so the check and the
                // put must run under one lock.
                synchronized (this)
                {
                    if (!configDescriptors.containsKey(groupType))
                    {
                        // For group type 2 this reads
                        // config/grid/admin/descriptors/config_zone_2.txt. If reading fails,
                        // nothing is cached, the IOException is reported below, and the next
                        // request tries the file again.
                        configDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_zone_" + groupType + ".txt")));
                        configDescriptors.put(groupType, configDescriptor);
                    } else
                    {
                        configDescriptor = configDescriptors.get(groupType);
                    }
                }
                
                // Create Config Loader
                DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);
                
                // Configurator will cover Zone configuration
                ZoneSettings zoneSettings = configLoader.loadZonesConfiguration().get(0);
                // The extensions helper is bound into the engine under the name extensionsHelper,
                // so its data is loaded for this group before the descriptor is parsed.
                extensionsHelper.loadExtensionsData(groupType, groupName);

                // Init binding engine
                IExpressionBinder bindingEngine = initZoneBindingEngine(zoneSettings);

                // Send data
                String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
                // The engine's output sits between array brackets, so it must form a
                // comma-separated list of JSON elements; the client receives an object with a
                // single settings key.
                ISFSObject settings = SFSObject.newFromJsonData(configData);

                // Each checked failure below is logged with its stage (load, descriptor read,
                // descriptor parse) and returned to the client as an unexpected error.
                sendResponse(RESP_ZONE_CONFIG, settings, sender);
            }
            catch(SFSException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
            catch (IOException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (ExpressionException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to parse Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }

        // Update zone config
        else if(cmd.equals(REQ_UPDATE_ZONE_CONFIG))
        {
            int groupType = params.getInt("gType");
            String groupName = params.getUtfString("gName");
            // Only the values the client sends are written; SettingsUpdater applies them onto the
            // freshly loaded settings, leaving others as stored.
            ISFSArray newSettings = params.getSFSArray("settings");

            try
            {
                // Create Config Loader
                DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);

                // Configurator will cover Zone configuration
                ZoneSettings settings = configLoader.loadZonesConfiguration().get(0);

                // Update the settings
                settingsUpdater.update(settings, newSettings);
                // Set after the update, so a name sent by the client is overwritten and the saved
                // zone name is always Grid.
                settings.name = "Grid";

                // Save data to datastore
                saveZoneSettings(groupType, groupName, settings);

                // Raise event for other admin clients
                SFSObject eventParams = new SFSObject();
                eventParams.putUtfString("gName", groupName);
                eventParams.putInt("gType", groupType);

                // The event carries only the group identity, so recipients must fetch the
                // configuration again to see the new values.
                Runnable gridAdminEvent = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_ZONE_CONFIG_UPDATE_CONFIRM), eventParams);
                // Reached only after saveZoneSettings returns, so no event is raised when the save
                // throws.
                gridManager.getExecutor().executeOnAllMembers(gridAdminEvent);
            }
            catch(SFSException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings for group '" + groupName + "'; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
            catch (InvocationTargetException e)
            {
                // Raised from the reflective writes SettingsUpdater performs on the settings
                // object.
                trace(ExtensionLogLevel.ERROR, "Unable to update Zone configuration settings for group '" + groupName + "'; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (SettingUpdateException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to update Zone configuration settings for group '" + groupName + "'; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (IOException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to save Zone configuration settings for group '" + groupName + "' to datastore; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }

        // Retrieve Room configuration
        else if(cmd.equals(REQ_GET_ROOM_CONFIG))
        {
            int groupType = params.getInt("gType");
            String groupName = params.getUtfString("gName");
            String roomName = params.getUtfString("rName");

            try
            {
                // Load the configuration layout
                synchronized (this)
                {
                    // Null means not yet read; a failed read leaves it null, so a later request
                    // retries the file.
                    if (roomConfigDescriptor == null)
                    {
                        roomConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_room.txt")));
                    }
                }

                /********************************************************
                 * Load the configuration data
                 ********************************************************/
                RoomSettings roomSettings;

                // Case: Load existing Room data
                if (!roomName.isEmpty())
                {
                    // Create Config Loader
                    DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);

                    // Configurator will cover Zone configuration
                    ZoneSettings zoneSettings = configLoader.loadZonesConfiguration().get(0);
                    // Matching is by room name; a null result is turned into an SFSException, so
                    // it reaches the client through the same error path as a load failure.
                    roomSettings = zoneSettings.getRoomSettings(roomName);

                    if (roomSettings == null)
                        throw new SFSException("Room '" + roomName + "' not found in the configuration");
                }

                // Case: New Room data, only send "name" field blank
                else
                {
                    // An empty room name is the marker for a new room: a default RoomSettings with
                    // a blank name is rendered, so the form shows default values.
                    roomSettings = new RoomSettings("");
                }

                // Loaded for new and existing rooms alike, since the room descriptor also binds
                // extensionsHelper.
                extensionsHelper.loadExtensionsData(groupType, groupName);

                /********************************************************
                 * Init binding engine and send data
                 ********************************************************/
                IExpressionBinder bindingEngine = initRoomBindingEngine(roomSettings);
                // Same wrapping as for the zone: the result has one settings key holding the
                // rendered array.
                String configData = "{\"settings\":[" + bindingEngine.parse(roomConfigDescriptor) + "]}";
                ISFSObject settings = SFSObject.newFromJsonData(configData);

                sendResponse(RESP_ROOM_CONFIG, settings, sender);
            }

            // Handle exceptions
            catch(SFSException ex)
            {
                // Only the log text differs between editing an existing room and a new one; the
                // client receives the same error in both cases.
                if(!roomName.isEmpty())
                {
                    trace(ExtensionLogLevel.ERROR,
                            "Unable to load Zone configuration settings for group '" + groupName + "' while editing static Room " + roomName +
                            "; the following error was reported: '" + ex.getMessage() + "'");

                }
                else
                {
                    trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings for group '" + groupName + "' while editing a new static Room; the following error was reported: '" + ex.getMessage() + "'");
                }

                sendUnexpectedError(ex.getMessage(), sender);
            }
            catch (IOException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch (ExpressionException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }

        // Update room configuration
        else if(cmd.equals(REQ_UPDATE_ROOM_CONFIG))
        {
            int groupType = params.getInt("gType");
            String groupName = params.getUtfString("gName");
            String roomName = params.getUtfString("rName");
            // An empty rName means the client is saving a room it got from the blank template;
            // otherwise rName is the room's current name.
            boolean isNewRoom = roomName.isEmpty();

            ISFSArray newRoomSettings = params.getSFSArray("settings");

            try
            {
                // Create Config Loader
                DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);

                // Configurator will cover Zone configuration
                ZoneSettings zoneSettings = configLoader.loadZonesConfiguration().get(0);

                RoomSettings roomSettings;

                // Create new room settings
                if (isNewRoom)
                {
                    // Starts from defaults; the client's settings array then fills in the name and
                    // the other values.
                    roomSettings = new RoomSettings("");
                }

                // Load the Room setting being updated
                else
                {
                    roomSettings = zoneSettings.getRoomSettings(roomName);

                    if (roomSettings == null)
                        throw new SFSException("Room '" + roomName + "' not found in the configuration");

                    // Removed before the update so that adding it back stores it under its
                    // possibly new name. The zone settings are a fresh copy saved only at the end,
                    // so a failure anywhere in this block leaves the stored configuration as it
                    // was.
                    zoneSettings.removeRoomSetting(roomSettings);
                }

                // Update the settings
                settingsUpdater.update(roomSettings, newRoomSettings);
                // Every room, new or edited, is appended with its updated values; the order of
                // rooms in the zone can therefore change after an edit.
                zoneSettings.addRoomSettings(roomSettings);

                // Save data to datastore
                saveZoneSettings(groupType, groupName, zoneSettings);

                // Raise event for other admin clients
                if(isNewRoom)
                {
                    SFSObject eventParams = new SFSObject();
                    eventParams.putUtfString("gName", groupName);
                    eventParams.putInt("gType", groupType);
                    // Read after the update, so this is the name the client chose, not the blank
                    // template name.
                    eventParams.putUtfString("rName", roomSettings.name);

                    Runnable gridAdminEvent = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_ROOM_ADDED), eventParams);
                    gridManager.getExecutor().executeOnAllMembers(gridAdminEvent);

                }
                else
                {
                    SFSObject eventParams = new SFSObject();
                    eventParams.putUtfString("gName", groupName);
                    eventParams.putInt("gType", groupType);
                    // Old name from the request and new name from the updated settings; they are
                    // equal unless the room was renamed.
                    eventParams.putUtfString("rOldName", roomName);
                    eventParams.putUtfString("rNewName", roomSettings.name);

                    Runnable gridAdminEvent = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_ROOM_CONFIG_UPDATE_CONFIRM), eventParams);
                    gridManager.getExecutor().executeOnAllMembers(gridAdminEvent);
                }
            }
            catch(SFSException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings for group '" + groupName + "' while saving static Room; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
            catch(IllegalArgumentException ex)
            {
                // An IllegalArgumentException thrown anywhere in the try block is answered with a
                // refusal instead of an error message, and no configuration is saved.
                sendResponse(RESP_ROOM_REFUSED, sender);
            }
            catch(InvocationTargetException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to update Room configuration settings for group '" + groupName + "' while saving static Room; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
            catch(SettingUpdateException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to update Room configuration settings for group '" + groupName + "' while saving static Room; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
            catch(IOException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to save Zone configuration settings for group '" + groupName + "' to datastore while saving static Room; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }
        }

        // Delete room configuration
        else if(cmd.equals(REQ_DELETE_ROOM_CONFIG))
        {
            int groupType = params.getInt("gType");
            String groupName = params.getUtfString("gName");
            String roomName = params.getUtfString("rName");
            
            // Create Config Loader
            DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);

            // Configurator will cover Zone configuration
            try
            {
                // The name comes straight from the request; an empty or unknown name finds no room
                // and takes the not-found branch.
                ZoneSettings zoneSettings = configLoader.loadZonesConfiguration().get(0);
                RoomSettings roomSettings = zoneSettings.getRoomSettings(roomName);

                if(roomSettings != null)
                {
                    zoneSettings.removeRoomSetting(roomSettings);
                    // Saved before the event is raised, so members that reload the group read the
                    // configuration without the deleted room.
                    saveZoneSettings(groupType, groupName, zoneSettings);

                    // Raise event for other admin clients
                    SFSObject eventParams = new SFSObject();
                    eventParams.putUtfString("gName", groupName);
                    eventParams.putInt("gType", groupType);
                    eventParams.putUtfString("rName", roomSettings.name);

                    Runnable gridAdminEvent = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_ROOM_DELETED), eventParams);
                    gridManager.getExecutor().executeOnAllMembers(gridAdminEvent);
                }
                else
                {
                    // Nothing is saved and no grid event is raised; only the requester learns that
                    // the name was not found.
                    String error = "Room '" + roomName + "' not found in the configuration";
                    trace(ExtensionLogLevel.ERROR, "Unable to delete Room configuration; the following error was reported: '" + error + "'");
                    sendUnexpectedError(error, sender);
                }
            }
            catch (IOException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to save Zone configuration settings for group '" + groupName + "' to datastore; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
            catch(SFSException ex)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings for group '" + groupName + "' while deleting static Room " + roomName + "; the following error was reported: '" + ex.getMessage() + "'");
                sendUnexpectedError(ex.getMessage(), sender);
            }


        }
    }

    /**
     * Group list comes from GroupHelper unchanged and is sent under the groups key; no group type
     * or name is needed.
     */
    private void sendGroupsToClient(User sender)
    {
        ISFSArray groups = groupHelper.getConfigGroupsList();

        ISFSObject outParams = new SFSObject();
        outParams.putSFSArray("groups", groups);

        sendResponse(RESP_GROUPS, outParams, sender);
    }

    /**
     * Save Zone settings to datastore
     *
     * @throws IOException
     */
    private void saveZoneSettings(int groupType, String groupName, ZoneSettings settings) throws IOException
    {
        // A new saver is made for each save and bound to the same group pair the loader used; the
        // false flag is passed through as is.
        DistributedConfigSaver configSaver = new DistributedConfigSaver(groupType, groupName);
        configSaver.saveZoneSettings(settings, false);
    }

    /**
     * Init binding engine for the Grid Zone configuration object
     */
    private IExpressionBinder initZoneBindingEngine(ZoneSettings zoneSettings)
    {
        // A fresh engine is built for each request, so object bindings for one group or room never
        // carry over to another request.
        IExpressionBinder bindingEngine = new ExpressionBindingEngine();

        // Analyzer keys are the names the descriptor files refer to; renaming one here means
        // changing every descriptor that uses it.
        bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

        // Instance names are the handles the zone descriptor expressions resolve against; each
        // sub-object is bound separately so descriptors can address it directly.
        bindingEngine.addObjectInstance("zoneSettings", zoneSettings);
        bindingEngine.addObjectInstance("wordsFilter", zoneSettings.wordsFilter);
        bindingEngine.addObjectInstance("floodFilter", zoneSettings.floodFilter);
        bindingEngine.addObjectInstance("extension", zoneSettings.extension);
        // The same shared helper that loadExtensionsData filled for this group just before the
        // engine was built.
        bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
        bindingEngine.addObjectInstance("databaseManager", zoneSettings.databaseManager);
        bindingEngine.addObjectInstance("buddyList", zoneSettings.buddyList);
        // Dereferences buddyList, so the loaded zone settings must hold a buddy list object for
        // this line to succeed.
        bindingEngine.addObjectInstance("buddyListBadWordsFilter", zoneSettings.buddyList.badWordsFilter);
        bindingEngine.addObjectInstance("privilegeManager", zoneSettings.privilegeManager);

        return bindingEngine;
    }

    /**
     * Init binding engine for Room settings
     */
    private IExpressionBinder initRoomBindingEngine(RoomSettings roomSetting)
    {
        // Same four analyzers as the zone engine, so both descriptor files can use the same
        // expression types.
        IExpressionBinder bindingEngine = new ExpressionBindingEngine();

        bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

        // Bound to the loaded room or to the blank template, so the same descriptor serves both
        // editing and creating a room.
        bindingEngine.addObjectInstance("roomSettings", roomSetting);
        bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
        bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
        bindingEngine.addObjectInstance("extension", roomSetting.extension);
        bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
        bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);

        return bindingEngine;
    }
}
