/*
 * Sets up the remote admin extension. On init it sets encryption on the admin Zone from the remote
 * admin settings and creates the shared AdminRoom chat room. It then registers the server event
 * handlers supplied by the event handlers setupper, the base "admin" request handler, and one
 * handler per admin module from the config manager. The module handler list and the module ID list
 * are filled only by init, so the public lookups rely on init having run first.
 */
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

public class AdminExtension extends SFSExtension
{
	/**
	 * Room name used by init when creating the admin chat room in the parent Zone.
	 */
	public static final String ADMIN_ROOM_NAME = "AdminRoom";
	public static final String RESP_ERROR = "error";
	
	private IServiceProvider provider;
	private IModulesSetupManager configManager;
	private List<BaseAdminModuleReqHandler> handlers;
	/**
	 * Stays null until the first module handler is registered; entries follow the order of the
	 * handlers list.
	 */
	private List<String> moduleIDs;

	@Override
	public void init()
	{
		trace(ExtensionLogLevel.DEBUG, "Admin Extension started");

		provider = ServiceProvider.getInstance();
		RemoteAdminSettings settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
		// The Zone is looked up by its fixed name only to receive the encryption flag, while the
		// room below is created in getParentZone().
		Zone zone = SmartFoxServer.getInstance().getZoneManager().getZoneByName("--=={{{ AdminZone }}}==--");
		
		// ----------------------------------------------------------------------------
		// Security
		// ----------------------------------------------------------------------------
		zone.setEncrypted(settings.useEncryption);
		
		if (settings.useEncryption)
			trace(ExtensionLogLevel.DEBUG, "Encryption enabled on admin Zone");
		
		// Create a Chat room where clients will be put in
		CreateRoomSettings crs = new CreateRoomSettings();
		crs.setName(ADMIN_ROOM_NAME);
		// Up to 1000 clients, no Room Variables, not a game Room, and never removed automatically.
		crs.setMaxUsers(1000);
		crs.setMaxVariablesAllowed(0);
		crs.setGame(false);
		crs.setAutoRemoveMode(SFSRoomRemoveMode.NEVER_REMOVE);

		crs.setRoomSettings(EnumSet.of(	
										SFSRoomSettings.USER_ENTER_EVENT, 
										SFSRoomSettings.USER_EXIT_EVENT, 
										SFSRoomSettings.USER_VARIABLES_UPDATE_EVENT,
										SFSRoomSettings.PUBLIC_MESSAGES
									  ));

		
		
		
		try
		{
			// A creation failure is only logged; init then goes on registering handlers, so the
			// extension still starts without the chat room.
			sfsApi.createRoom(getParentZone(), crs, null, false, null, false, false);
		}
		catch (SFSCreateRoomException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to create admin chat room due to this error: " + e.getMessage());
		}
		
		// ----------------------------------------------------------------------------
		// Initialize server event handlers
		// ----------------------------------------------------------------------------
		IEventHandlersSetupper ehs = provider.getEventHandlersSetupper();
		Map<SFSEventType, BaseServerEventHandler> evtHandlers = ehs.initAdminServerEventListeners(this);
		
		// Each event type gets the single handler the setupper mapped to it.
		for (Map.Entry<SFSEventType, BaseServerEventHandler> entry : evtHandlers.entrySet())
			addEventHandler(entry.getKey(), entry.getValue());

		
		
		// ----------------------------------------------------------------------------
		// Initialize base response handler and 'dispatchers' for each remote admin module
		// ----------------------------------------------------------------------------
		addRequestHandler("admin", new AdminReqHandler());
		
		// Initialize config manager
		configManager = provider.getConfigManager();
		
		// Handlers are registered in list order, each bound under its own command prefix by
		// addModuleRequestHandler.
		handlers = configManager.initAdminHandlers(this);
		
		for (BaseAdminModuleReqHandler handler : handlers)
			addModuleRequestHandler(handler);
	}
	
	@Override
	public void destroy()
	{
		// The parent teardown runs before the shutdown message is logged.
		super.destroy();
		trace(ExtensionLogLevel.DEBUG, "Admin Extension shut down");
	}
	
	
	// =========================================================================================================
	// Public methods
	// =========================================================================================================
	
	public void sendUnexpectedError(String message, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putUtfString(RESP_ERROR, message);
		// The command name and the parameter key are the same constant, so the client reads the
		// message from the error field of an error response.
		send(RESP_ERROR, params, recipient);
	}
	
	public List<String> getModuleIDs()
	{
		// Returns null, not an empty list, when no module handler was registered.
		return moduleIDs;
	}
	
	public List<ModulesSetup.ModuleConfig> getModulesConfig()
	{
		// Delegates to the config manager obtained in init, so calling this before init fails on a
		// null field.
		return configManager.getModulesConfig();
	}
	
	public BaseAdminModuleReqHandler getModuleReqHandler(Class<?> moduleReqHandlerClass)
	{
		BaseAdminModuleReqHandler handler = null;
		
		for (BaseAdminModuleReqHandler bamrh : handlers)
		{
			// isInstance also matches subclasses, so the first registered handler of the given
			// class or any subtype wins; null is returned when none matches.
			if (moduleReqHandlerClass.isInstance(bamrh))
			{
				handler = bamrh;
				break;
			}
		}
		
		return handler;
	}
	
	// =========================================================================================================
	// Private methods
	// =========================================================================================================	
	
	private void addModuleRequestHandler(BaseAdminModuleReqHandler moduleInstance)
	{
		// Requests reach the module through its command prefix, while its module ID is recorded
		// separately for getModuleIDs.
		addRequestHandler(moduleInstance.getCommandPrefix(), moduleInstance);
		
		if (moduleIDs == null)
			moduleIDs = new LinkedList<String>();
		
		moduleIDs.add( moduleInstance.getModuleId() );
	}
}
