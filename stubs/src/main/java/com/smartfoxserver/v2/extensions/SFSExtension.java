package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: the base of a Java extension. Requests go to the handler
 * registered under their command; a handler marked @MultiHandler also takes "<prefix>.<cmd>",
 * with the part after the prefix in params["__[[REQUEST_ID]]__"].
 */
public abstract class SFSExtension implements ISFSExtension
{
	public static final String MULTIHANDLER_REQUEST_ID = "__[[REQUEST_ID]]__";
	
	protected final ISFSApi sfsApi = SmartFoxServer.getInstance().getAPIManager().getSFSApi();
	private final Logger logger = LoggerFactory.getLogger("Extensions");
	private final Map<String, BaseClientRequestHandler> requestHandlers = new ConcurrentHashMap<String, BaseClientRequestHandler>();
	private final Map<SFSEventType, BaseServerEventHandler> eventHandlers = new ConcurrentHashMap<SFSEventType, BaseServerEventHandler>();
	private String name;
	private Zone parentZone;
	
	@Override public String getName() { return name; }
	@Override public void setName(String name) { this.name = name; }
	@Override public Zone getParentZone() { return parentZone; }
	@Override public void setParentZone(Zone zone) { this.parentZone = zone; }
	
	public ISFSApi getApi()
	{
		return sfsApi;
	}
	
	public Logger getLogger()
	{
		return logger;
	}
	
	protected void addRequestHandler(String requestId, BaseClientRequestHandler handler)
	{
		handler.setParentExtension(this);
		requestHandlers.put(requestId, handler);
	}
	
	protected void addEventHandler(SFSEventType eventType, BaseServerEventHandler handler)
	{
		handler.setParentExtension(this);
		eventHandlers.put(eventType, handler);
		SmartFoxServer.getInstance().getEventManager().addEventListener(eventType, this);
	}
	
	@Override
	public void destroy()
	{
		SmartFoxServer.getInstance().getEventManager().removeAllListeners(this);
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
			throw new SFSException("No request handler for '" + cmd + "' in extension " + name);
		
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
	
	public void send(String cmd, ISFSObject params, User recipient)
	{
		sfsApi.sendExtensionResponse(cmd, params, Arrays.asList(recipient));
	}
	
	public void send(String cmd, ISFSObject params, List<User> recipients)
	{
		sfsApi.sendExtensionResponse(cmd, params, recipients);
	}
	
	@Override
	public void trace(ExtensionLogLevel level, Object... args)
	{
		String msg = "{" + name + "}: " + StringUtils.join(args, " ");
		
		switch (level)
		{
			case DEBUG: logger.debug(msg); break;
			case INFO: logger.info(msg); break;
			case WARN: logger.warn(msg); break;
			default: logger.error(msg);
		}
	}
	
	public void trace(Object... args)
	{
		trace(ExtensionLogLevel.INFO, args);
	}
}
