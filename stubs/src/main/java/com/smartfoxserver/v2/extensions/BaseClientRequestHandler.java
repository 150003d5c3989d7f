package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

/**
 * Stand-in for the host server: the handler of a client request of an extension.
 */
public abstract class BaseClientRequestHandler
{
	private SFSExtension parentExtension;
	
	public abstract void handleClientRequest(User sender, ISFSObject params);
	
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
	
	protected void send(String cmd, ISFSObject params, User recipient)
	{
		parentExtension.send(cmd, params, recipient);
	}
	
	protected void send(String cmd, ISFSObject params, List<User> recipients)
	{
		parentExtension.send(cmd, params, recipients);
	}
	
	public void trace(ExtensionLogLevel level, Object... args)
	{
		parentExtension.trace(level, args);
	}
}
