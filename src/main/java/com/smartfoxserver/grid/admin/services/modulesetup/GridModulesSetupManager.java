/*
 * Builds the list of request handlers for the GRID Administration Tool from the module entries in
 * its XML configuration. Each configured module id is mapped to one handler instance, in
 * configuration order. Ids without a handler are logged and left out. Every module entry, known or
 * not, also gets its SVG icon loaded from the same folder. A missing icon only produces a warning.
 */
package com.smartfoxserver.grid.admin.services.modulesetup;

import com.smartfoxserver.grid.admin.handlers.requests.GridConfigModuleReqHandler;
import com.smartfoxserver.grid.admin.handlers.requests.GridDashboardModuleReqHandler;
import com.smartfoxserver.grid.admin.handlers.requests.GridExtensionManagerModuleReqHandler;
import com.smartfoxserver.grid.admin.handlers.requests.GridServerConfigModuleReqHandler;
import com.smartfoxserver.grid.admin.handlers.requests.GridZoneConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.BlueBoxMonitorModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ConsoleModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.DashboardModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.LogViewerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ZoneMonitorModuleReqHandler;
import com.smartfoxserver.v2.admin.services.modulesetup.ModulesSetup;
import com.smartfoxserver.v2.admin.services.modulesetup.SFSModulesSetupManager;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends the SFSModulesSetupManager class to initialize the GRID Administration Tool modules 
 */
public class GridModulesSetupManager extends SFSModulesSetupManager
{
	/**
	 * Relative path, so it is resolved against the process working directory. The icons are read
	 * from the same folder, whose path is repeated as a literal further down.
	 */
	private static final String ADMINTOOL_CFG_FILE = "config/grid/admin/admintool.xml";

	@Override
	public List<BaseAdminModuleReqHandler> initAdminHandlers(AdminExtension adminExt)
	{
		// A fresh list is built on every call, so calling this twice reloads the configuration and
		// creates new handler instances.
		List<BaseAdminModuleReqHandler> handlers = new LinkedList<>();

		try
		{
			// Must run before getModulesConfig so that the loop sees the entries of this file. If
			// the file is missing, control jumps straight to the outer catch and no handler is
			// added.
			loadConfig(ADMINTOOL_CFG_FILE);
			
			// Add enabled modules to handlers list
			for (ModulesSetup.ModuleConfig modCfg : getModulesConfig())
			{
				// Ids are matched exactly and case-sensitively, so "console" falls to the default
				// branch. A duplicated id in the configuration yields two handlers of the same
				// type.
				switch (modCfg.id)
				{
					case "Console":
						handlers.add(new ConsoleModuleReqHandler());
						break;
					
					case "LogViewer":
						handlers.add(new LogViewerModuleReqHandler());
						break;
						
					case "Dashboard":
						handlers.add(new DashboardModuleReqHandler());
						break;
						
					case "ZoneMonitor":
						handlers.add(new ZoneMonitorModuleReqHandler());
						break;
								
					case "BlueBoxMonitor":
						handlers.add(new BlueBoxMonitorModuleReqHandler());
						break;
				
					case "GridDashboard":
						handlers.add(new GridDashboardModuleReqHandler());                               
						break;
					
					case "GridExtensionManager":
						handlers.add(new GridExtensionManagerModuleReqHandler());
						break;
					
					case "GridConfigurator":
						handlers.add(new GridConfigModuleReqHandler());                               
						break;
						
					case "GridServerConfigurator":
						handlers.add(new GridServerConfigModuleReqHandler());                               
						break;
						
					case "GridZoneConfigurator":
						handlers.add(new GridZoneConfigModuleReqHandler());                               
						break;
						
					// An unknown id is only logged. The loop carries on and still tries to load an
					// icon for it below.
					default:
						adminExt.trace(ExtensionLogLevel.WARN, "Request handler for Administration Tool's '" + modCfg.id + "' module is not avalable; module discarded");
				}			
				
				// Read module icons
				try
				{
					// Stored on the configuration entry itself, not on the handler. On failure,
					// iconSvg keeps whatever value it had.
					modCfg.iconSvg = loadIconSvg("config/grid/admin/", modCfg.id);
				}
				catch (IOException ioe)
				{
					// A missing or unreadable icon is caught here, including a
					// FileNotFoundException since it is an IOException. It therefore never reaches
					// the outer catch and never drops the module.
					adminExt.trace(ExtensionLogLevel.WARN, "Icon for module '" + modCfg.id + "' is not available");
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Icon errors never get here, because they are handled inside the loop. When the load
			// fails before the loop, the list is returned empty.
			adminExt.trace(ExtensionLogLevel.ERROR, "Unable to load Administration Tool configuration; '" + ADMINTOOL_CFG_FILE + "' file not found");
		}

		// Never null: with no usable configuration the caller gets an empty list.
		return handlers;
	}
}
