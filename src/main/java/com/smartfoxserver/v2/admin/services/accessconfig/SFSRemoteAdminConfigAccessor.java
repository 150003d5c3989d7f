package com.smartfoxserver.v2.admin.services.accessconfig;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.RemoteAdminSettings;

public class SFSRemoteAdminConfigAccessor implements IRemoteAdminConfigAccessor
{
	@Override
	public RemoteAdminSettings getRemoteAdminSettings()
	{
		// The live server settings, the ones the Server Configurator edits and saves.
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings().remoteAdmin;
	}
}
