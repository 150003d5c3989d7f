/*
 * Reloads the extension attached to the GRID zone of the running server, but only when its name
 * matches the one held by the task. In every other case nothing changes and call still returns
 * true. The result therefore does not tell whether a reload took place.
 */
package com.smartfoxserver.grid.admin.tasks;

import com.smartfoxserver.grid.service.GridZoneManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class ReloadExtensionTask implements Callable<Boolean>, Serializable
{
	private static final long serialVersionUID = -6731907676228323435L;
	
	private String extensionName;

	public ReloadExtensionTask() { }
	
	public ReloadExtensionTask(String extensionName)
	{
		this.extensionName = extensionName;
	}

	@Override
	public Boolean call() throws Exception
	{
		SmartFoxServer sfs = SmartFoxServer.getInstance();
		// Only the zone named by GridZoneManager.GRID_ZONE is checked, so extensions of other
		// zones are never reloaded by this task.
		Zone zone = sfs.getZoneManager().getZoneByName(GridZoneManager.GRID_ZONE);
		
		ISFSExtension extension = zone.getExtension();

		// Reload the extension if it's assigned to the GRID zone
		if (extension != null && extension.getName().equals(extensionName))
			sfs.getExtensionManager().reloadExtension(extension);
		
		return true;
	}
}
