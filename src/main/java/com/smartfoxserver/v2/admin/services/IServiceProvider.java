package com.smartfoxserver.v2.admin.services;

import com.smartfoxserver.v2.admin.services.accessconfig.IRemoteAdminConfigAccessor;
import com.smartfoxserver.v2.admin.services.eventhandling.IEventHandlersSetupper;
import com.smartfoxserver.v2.admin.services.modulesetup.IModulesSetupManager;

/**
 * The set of services the admin extension is built on; a plain server and a grid node each have
 * their own.
 */
public interface IServiceProvider
{
	IRemoteAdminConfigAccessor getRemoteAdminConfigAccessor();
	
	IEventHandlersSetupper getEventHandlersSetupper();
	
	IModulesSetupManager getConfigManager();
}
