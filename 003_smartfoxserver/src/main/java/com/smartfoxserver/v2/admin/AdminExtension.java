/*
 * Sets up the remote admin extension when the server starts it. init reads the remote admin
 * settings, copies their encryption flag onto the admin zone and creates a persistent admin chat
 * room. It then registers server event handlers, a generic "admin" request handler and one request
 * handler per admin module supplied by the modules setup manager. Module handlers are keyed by
 * their own command prefix, and their ids are collected in registration order. The module config
 * and extension manager getters delegate to the config manager, which is only assigned inside
 * init, so they need init to have run.
 */
package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.handlers.requests.AdminReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.IExtensionManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.services.IServiceProvider;
import com.smartfoxserver.v2.admin.services.ServiceProvider;
import com.smartfoxserver.v2.admin.services.eventhandling.IEventHandlersSetupper;
import com.smartfoxserver.v2.admin.services.modulesetup.IModulesSetupManager;
import com.smartfoxserver.v2.admin.services.modulesetup.ModulesSetup;
import com.smartfoxserver.v2.api.CreateRoomSettings;
import com.smartfoxserver.v2.config.RemoteAdminSettings;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.SFSRoomRemoveMode;
import com.smartfoxserver.v2.entities.SFSRoomSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.extensions.IServerEventHandler;
import com.smartfoxserver.v2.extensions.SFSExtension;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdminExtension extends SFSExtension
{

	/** The name of the admin chat room */
	public static final String ADMIN_ROOM_NAME = "AdminRoom";
    
    // Standard response keys
	public static final String RESP_ERROR = "error";
    
    /**
     * The provider of all the Remote Admin features
     */
    private IServiceProvider provider;

    /**
     * The Modules Configuration Manager
     */
    private IModulesSetupManager configManager;

	/**
	 * The list of the Module ids.
	 */
    private List<String> moduleIDs;

	public void init()
	{
		trace(ExtensionLogLevel.DEBUG, "Admin Extension started");
        
        // Grab the ServiceProvider
        this.provider = ServiceProvider.getInstance();
        
		// Load config
        RemoteAdminSettings ras = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
        
        // Set the Admin Zone Encryption
        Zone z = SmartFoxServer.getInstance().getZoneManager().getZoneByName("--=={{{ AdminZone }}}==--");
        // The zone is found by this exact name, and its encryption follows the settings flag on
        // every start, turning it off as well as on.
        z.setEncrypted(ras.useEncryption);

        if (ras.useEncryption)
        	trace(ExtensionLogLevel.DEBUG, "Encryption enabled on admin Zone");
        
        // Create the Admin Room
        CreateRoomSettings crs = new CreateRoomSettings();
        crs.setName(ADMIN_ROOM_NAME);
        crs.setMaxUsers(1000);
        crs.setMaxVariablesAllowed(0); // No Room Variables allowed
        crs.setGame(false);
        // NEVER_REMOVE keeps the room alive even when every admin has left.
        crs.setAutoRemoveMode(SFSRoomRemoveMode.NEVER_REMOVE);
        // Only these four room flags are passed, enabling join, leave and user variable update
        // notifications plus public chat.
        crs.setRoomSettings(EnumSet.of
        (
        	SFSRoomSettings.USER_ENTER_EVENT,
        	SFSRoomSettings.USER_EXIT_EVENT,
        	SFSRoomSettings.USER_VARIABLES_UPDATE_EVENT,
        	SFSRoomSettings.PUBLIC_MESSAGES
        ));
        
        // A failed room creation is only logged, so init continues and still registers all
        // handlers without the chat room.
        try
		{
			sfsApi.createRoom(getParentZone(), crs, null, false, null, false, false);
		}
		catch (SFSCreateRoomException e)
		{
        	trace(ExtensionLogLevel.ERROR, "Unable to create admin chat room due to this error: " + e.getMessage());
		}
        
        // Init server event listener
        IEventHandlersSetupper ehs = provider.getEventHandlersSetupper();
        Map<SFSEventType, BaseServerEventHandler> evtHandlers = ehs.initAdminServerEventListeners(this);
        for (Map.Entry<SFSEventType, BaseServerEventHandler> entry : evtHandlers.entrySet()) {
            // Each entry from the setupper is bound to its event type, and the value is cast
            // because addEventHandler takes the interface type.
            addEventHandler(entry.getKey(), (IServerEventHandler) entry.getValue());
        }
        
        // Add the admin handler
        addRequestHandler("admin", new AdminReqHandler());

        // Get the ConfigManager and init all Module Handlers
        this.configManager = provider.getConfigManager();
        // Module handlers come from the config manager stored just above, and each is added
        // through addModuleRequestHandler, which also records its id.
        List<BaseAdminModuleReqHandler> handlers = configManager.initAdminHandlers(this);
        for (BaseAdminModuleReqHandler handler: handlers) {
            addModuleRequestHandler(handler);
        }
	}
	

	@Override
	public void destroy()
	{
		super.destroy();
		trace(ExtensionLogLevel.DEBUG, "Admin Extension shut down");
	}
	
	public void sendUnexpectedError(String message, User recipient)
	{        
        SFSObject params = new SFSObject();
        params.putUtfString(RESP_ERROR, message);
        
        // The command name and the parameter key are both "error", and only the given user
        // receives it.
        send(RESP_ERROR, params, recipient);
	}

    /**
     * Returns null until at least one module handler has been registered, since the list is
     * created lazily.
     */
    public List<String> getModuleIDs() {
        return moduleIDs;
    }

    public List<ModulesSetup.ModuleConfig> getModulesConfig() {
        return configManager.getModulesConfig();
    }

    public IExtensionManagerModuleReqHandler getExtensionManagerReqHandler() {
        return configManager.getExtensionManagerHandler();
    }

    private void addModuleRequestHandler(BaseAdminModuleReqHandler moduleInstance) {
        addRequestHandler(moduleInstance.getCommandPrefix(), moduleInstance);
        // Add module in id list
		if (moduleIDs == null) {
    		moduleIDs = new LinkedList<String>();
    	}
    	// Ids are appended in registration order, and a repeated id would be stored twice.
    	moduleIDs.add(moduleInstance.getModuleId());
    }
}
