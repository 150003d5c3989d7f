package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.ISFSEventListener;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

/**
 * Stand-in for the host server: a Zone's server-side extension.
 */
public interface ISFSExtension extends ISFSEventListener
{
	String getName();
	void setName(String name);
	Zone getParentZone();
	void setParentZone(Zone zone);
	void init();
	void destroy();
	void handleClientRequest(String cmd, User sender, ISFSObject params) throws SFSException;
	void handleServerEvent(ISFSEvent event) throws Exception;
	void trace(ExtensionLogLevel level, Object... args);
}
