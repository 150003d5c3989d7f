/*
 * Contract for loading the Administration Tool's module setup, building request handlers for an
 * extension and exposing the loaded module configurations.
 */
package com.smartfoxserver.v2.admin.services.modulesetup;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;

import java.util.List;

public interface IModulesSetupManager
{
	List<BaseAdminModuleReqHandler> initAdminHandlers(AdminExtension adminExt);
	List<ModulesSetup.ModuleConfig> getModulesConfig();
}
