package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.exceptions.SFSException;

/**
 * Stand-in for the host server: the handler of a server event of an extension.
 */
public abstract class BaseServerEventHandler
{
	private SFSExtension parentExtension;
	
	public abstract void handleServerEvent(ISFSEvent event) throws SFSException;
	
	public SFSExtension getParentExtension()
	{
		return parentExtension;
	}
	
	void setParentExtension(SFSExtension parentExtension)
	{
		this.parentExtension = parentExtension;
	}
	
	protected ISFSApi getApi()
	{
		return parentExtension.getApi();
	}
	
	protected void trace(ExtensionLogLevel level, Object... args)
	{
		parentExtension.trace(level, args);
	}
}
