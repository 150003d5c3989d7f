package com.smartfoxserver.v2.admin.services.accessconfig;

import com.smartfoxserver.v2.config.RemoteAdminSettings;

/**
 * Where the remote admin settings (administrators, allowed addresses, port) are kept.
 */
public interface IRemoteAdminConfigAccessor
{
	RemoteAdminSettings getRemoteAdminSettings();
}
