/*
 * Builds one shared set of three admin services, picking for each either the grid-node or the
 * plain-server implementation by asking the running server whether it is a grid, and returns the
 * same objects from every getter. The choice is made once, while the class initializes, so a later
 * change of grid mode is never seen.
 */
package com.smartfoxserver.v2.admin.services;

import com.smartfoxserver.grid.admin.services.accessconfig.GridRemoteAdminConfigAccessor;
import com.smartfoxserver.grid.admin.services.eventhandling.GridEventHandlersSetupper;
import com.smartfoxserver.grid.admin.services.modulesetup.GridModulesSetupManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.services.accessconfig.IRemoteAdminConfigAccessor;
import com.smartfoxserver.v2.admin.services.accessconfig.SFSRemoteAdminConfigAccessor;
import com.smartfoxserver.v2.admin.services.eventhandling.BaseEventHandlersSetupper;
import com.smartfoxserver.v2.admin.services.eventhandling.IEventHandlersSetupper;
import com.smartfoxserver.v2.admin.services.modulesetup.IModulesSetupManager;
import com.smartfoxserver.v2.admin.services.modulesetup.SFSModulesSetupManager;

/**
 * Hands out the admin services that fit the server the extension runs in.
 */
public class ServiceProvider implements IServiceProvider
{
	/**
	 * Created in the static initializer, so SmartFoxServer.getInstance() is first called when this
	 * class is loaded, normally through getInstance().
	 */
	private static final ServiceProvider _instance = new ServiceProvider();
	
	/**
	 * All three are final and set together in one constructor branch, so a caller never gets grid
	 * and plain-server services mixed.
	 */
	private final IRemoteAdminConfigAccessor remoteAdminConfigAccessor;
	private final IEventHandlersSetupper eventHandlersSetupper;
	private final IModulesSetupManager configManager;
	
	public static ServiceProvider getInstance()
	{
		return _instance;
	}
	
	/**
	 * Private, so the static field holds the only instance.
	 */
	private ServiceProvider()
	{
		// A server running as a grid node takes its administrators and modules from the grid
		if (SmartFoxServer.getInstance().isGrid())
		{
			remoteAdminConfigAccessor = new GridRemoteAdminConfigAccessor();
			eventHandlersSetupper = new GridEventHandlersSetupper();
			configManager = new GridModulesSetupManager();
		}
		else
		{
			remoteAdminConfigAccessor = new SFSRemoteAdminConfigAccessor();
			eventHandlersSetupper = new BaseEventHandlersSetupper();
			configManager = new SFSModulesSetupManager();
		}
	}
	
	@Override
	public IRemoteAdminConfigAccessor getRemoteAdminConfigAccessor()
	{
		return remoteAdminConfigAccessor;
	}
	
	@Override
	public IEventHandlersSetupper getEventHandlersSetupper()
	{
		return eventHandlersSetupper;
	}
	
	@Override
	public IModulesSetupManager getConfigManager()
	{
		return configManager;
	}
}
