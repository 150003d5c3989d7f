package com.smartfoxserver.grid.admin.helper;

import com.smartfoxserver.grid.admin.handlers.requests.GridConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.util.IAdminHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Exposes some useful methods to the grid admin UI
 */
public class GridAdminHelper implements IAdminHelper
{
	private GridConfigModuleReqHandler gridConfigModuleHandler;
	
	public GridAdminHelper(GridConfigModuleReqHandler gridConfigModuleHandler)
	{
		this.gridConfigModuleHandler = gridConfigModuleHandler;
	}
	
	/**
	 * @return A comma delimited list of the module IDs of the Admin extension
	 */
	public String getAllModules()
	{
		// The cast assumes the handler's parent extension is an AdminExtension; otherwise
		// ClassCastException. An empty module list gives an empty string.
		List<String> modules = ((AdminExtension)gridConfigModuleHandler.getParentExtension()).getModuleIDs();
		return StringUtils.join(modules, ",");
	}
}
