/*
 * Supplies the remote admin settings from the grid-wide settings held by the grid manager, looking
 * them up again on every call.
 */
package com.smartfoxserver.grid.admin.services.accessconfig;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.v2.admin.services.accessconfig.IRemoteAdminConfigAccessor;
import com.smartfoxserver.v2.config.RemoteAdminSettings;
import com.smartfoxserver.v2.grid.IGridManager;

public class GridRemoteAdminConfigAccessor implements IRemoteAdminConfigAccessor
{

	@Override
	public RemoteAdminSettings getRemoteAdminSettings()
	{
		IGridManager gridManager = SFSGrid.manager();
		return gridManager.getGridSettings().remoteAdmin;
	}

}
