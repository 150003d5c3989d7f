package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.handlers.requests.AdminReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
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
import com.smartfoxserver.v2.extensions.SFSExtension;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Server extension for the admin Zone. It sets the Zone's encryption, creates the shared admin
 * chat Room, and registers the server event handlers, the generic "admin" request handler and one
 * request handler per admin module.
 */
public final class AdminExtension extends SFSExtension
{
	public static final String ADMIN_ROOM_NAME = "AdminRoom";
	public static final String RESP_ERROR = "error";
	
	private IServiceProvider provider;
	private IModulesSetupManager configManager;
	private List<BaseAdminModuleReqHandler> handlers;
	private List<String> moduleIDs;
	
	
	public void init()
	{
		trace(ExtensionLogLevel.DEBUG, "Admin Extension started");
		
		// Get the Service Provider
		provider = ServiceProvider.getInstance();
		
		RemoteAdminSettings settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
		// The admin Zone is looked up by this exact name, and its encryption flag is reapplied
		// from the remote admin settings on every init.
		Zone zone = SmartFoxServer.getInstance().getZoneManager().getZoneByName("--=={{{ AdminZone }}}==--");
		zone.setEncrypted(settings.useEncryption);
		
		if (settings.useEncryption)
			trace(ExtensionLogLevel.DEBUG, "Encryption enabled on admin Zone");
		
		// Create the public admin chat room
		CreateRoomSettings crs = new CreateRoomSettings();
		// All admins share one non-game Room with up to 1000 users. No Room variables are allowed,
		// and the Room is never auto-removed.
		crs.setName(ADMIN_ROOM_NAME);
		crs.setMaxUsers(1000);
		crs.setMaxVariablesAllowed(0);
		crs.setGame(false);
		crs.setAutoRemoveMode(SFSRoomRemoveMode.NEVER_REMOVE);
		crs.setRoomSettings(EnumSet.of(SFSRoomSettings.USER_ENTER_EVENT, SFSRoomSettings.USER_EXIT_EVENT, SFSRoomSettings.USER_VARIABLES_UPDATE_EVENT, SFSRoomSettings.PUBLIC_MESSAGES));
		
		// A failed creation is only logged, so the event and request handlers below are still
		// registered.
		try
		{
			sfsApi.createRoom(getParentZone(), crs, null, false, null, false, false);
		}
		catch (SFSCreateRoomException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to create admin chat room due to this error: " + e.getMessage());
		}
		
		
		// Setup server event handlers
		IEventHandlersSetupper ehs = provider.getEventHandlersSetupper();
		Map<SFSEventType, BaseServerEventHandler> evtHandlers = ehs.initAdminServerEventListeners(this);
		
		for (Map.Entry<SFSEventType, BaseServerEventHandler> entry : evtHandlers.entrySet())
			addEventHandler(entry.getKey(), entry.getValue());
		
		// Setup request handlers
		addRequestHandler(AdminReqHandler.COMMANDS_PREFIX, new AdminReqHandler());
		
		configManager = provider.getConfigManager();
		// Each module handler is registered under its own command prefix, and its module ID is
		// recorded. getModuleIDs reflects exactly this list, in this order.
		handlers = configManager.initAdminHandlers(this);
		
		for (BaseAdminModuleReqHandler handler : handlers)
			addModuleRequestHandler(handler);	
	}
	
	
	@Override
	public void destroy()
	{
		super.destroy();
        
		trace(ExtensionLogLevel.DEBUG, "Admin Extension shut down");
	}
	
	
	/**
	 * Send an 'error' response back to the admin telling that an unexpected error occured;
	 * used mainly for internal errors
	 * 
	 * @param message the error message
	 * @param recipient the admin receiving the error
	 */
	public void sendUnexpectedError(String message, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putUtfString("error", message);
		
		send(RESP_ERROR, params, recipient);
	}
	
	
	/**
	 * Returns the admin Module IDs
	 *  
	 * @return a List of String IDs 
	 */
	public List<String> getModuleIDs()
	{
		return moduleIDs;
	}
	
	
	/**
	 * Returns the server admin modules configuration
	 * 
	 * @return A List of ModuleConfig objects
	 */
	public List<ModulesSetup.ModuleConfig> getModulesConfig()
	{
		return configManager.getModulesConfig();
	}
	
	
	/**
	 * Tells the AdminTool to skip its own server version check; set with the system property
	 * "welvedor.admin.disableVersionCheck".
	 */
	public boolean isVersionCheckDisabled()
	{
		return Boolean.getBoolean("welvedor.admin.disableVersionCheck");
	}
	
	
	/**
	 * Get a handler instance by class
	 * 
	 * @param moduleReqHandlerClass the class of the handler we need
	 * @return the handler instance, or null if none matches
	 */
	public BaseAdminModuleReqHandler getModuleReqHandler(Class<?> moduleReqHandlerClass)
	{
		// Returns the first handler, in registration order, that is an instance of the class, so
		// passing a superclass also matches its subclasses.
		for (BaseAdminModuleReqHandler handler: handlers)
		{
			if (moduleReqHandlerClass.isInstance(handler))
				return handler;
		}
		
		return null;
	}
	
	//---------------------------------------------------------------
	// Private methods
	
	private void addModuleRequestHandler(BaseAdminModuleReqHandler moduleInstance)
	{
		addRequestHandler(moduleInstance.getCommandPrefix(), moduleInstance);
		
		// moduleIDs stays null until the first module handler is added, so getModuleIDs returns
		// null when initAdminHandlers yields an empty list.
		if (moduleIDs == null)
			moduleIDs = new LinkedList<String>();
		
		moduleIDs.add(moduleInstance.getModuleId());
	}
	
}
