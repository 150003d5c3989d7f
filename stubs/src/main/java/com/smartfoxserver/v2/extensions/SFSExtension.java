package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the host server: the base of a Java extension. Requests go to the handler
 * registered under their command; a handler marked @MultiHandler also takes "<prefix>.<cmd>",
 * with the part after the prefix in params["__[[REQUEST_ID]]__"].
 */
public abstract class SFSExtension extends BaseSFSExtension
{
	public static final String MULTIHANDLER_REQUEST_ID = "__[[REQUEST_ID]]__";
	
	private final Map<String, BaseClientRequestHandler> requestHandlers = new ConcurrentHashMap<String, BaseClientRequestHandler>();
	private final Map<SFSEventType, BaseServerEventHandler> eventHandlers = new ConcurrentHashMap<SFSEventType, BaseServerEventHandler>();
	
	/**
	 * Only takes a handler instance, which then serves every request of this command. The real
	 * SFSExtension also takes a handler class and makes a new instance of it for each request.
	 */
	protected void addRequestHandler(String requestId, BaseClientRequestHandler handler)
	{
		handler.setParentExtension(this);
		requestHandlers.put(requestId, handler);
	}
	
	protected void addEventHandler(SFSEventType eventType, BaseServerEventHandler handler)
	{
		handler.setParentExtension(this);
		eventHandlers.put(eventType, handler);
		addEventListener(eventType, this);
	}
	
	@Override
	public void destroy()
	{
		removeEventsForListener(this);
		requestHandlers.clear();
		eventHandlers.clear();
	}
	
	@Override
	public void handleClientRequest(String cmd, User sender, ISFSObject params) throws SFSException
	{
		BaseClientRequestHandler handler = requestHandlers.get(cmd);
		
		if (handler == null && cmd.contains("."))
		{
			String prefix = StringUtils.substringBeforeLast(cmd, ".");
			handler = requestHandlers.get(prefix);
			
			if (handler != null && handler.getClass().isAnnotationPresent(MultiHandler.class))
				params.putUtfString(MULTIHANDLER_REQUEST_ID, cmd.substring(prefix.length() + 1));
			else
				handler = null;
		}
		
		if (handler == null)
			throw new SFSException("No request handler for '" + cmd + "' in extension " + getName());
		
		handler.handleClientRequest(sender, params);
	}
	
	@Override
	public void handleServerEvent(ISFSEvent event) throws Exception
	{
		BaseServerEventHandler handler = eventHandlers.get(event.getType());
		
		if (handler != null)
			handler.handleServerEvent(event);
	}
	
	public BaseClientRequestHandler getRequestHandler(String requestId)
	{
		return requestHandlers.get(requestId);
	}
}
