package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.core.ISFSEventListener;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: what every extension of a Zone or Room has, whatever its language: its
 * name and file, the server API, sending to users, server event listening and the log.
 */
public abstract class BaseSFSExtension implements ISFSExtension
{
	protected final ISFSApi sfsApi = SmartFoxServer.getInstance().getAPIManager().getSFSApi();
	protected final Logger logger = LoggerFactory.getLogger("Extensions");
	private String name;
	private String extensionFileName;
	private Zone parentZone;
	private Room parentRoom;
	
	@Override public String getName() { return name; }
	@Override public void setName(String name) { this.name = name; }
	public String getExtensionFileName() { return extensionFileName; }
	public void setExtensionFileName(String extensionFileName) { this.extensionFileName = extensionFileName; }
	@Override public Zone getParentZone() { return parentZone; }
	@Override public void setParentZone(Zone zone) { this.parentZone = zone; }
	/** The Room of a Room extension, null for a Zone's extension. */
	public Room getParentRoom() { return parentRoom; }
	public void setParentRoom(Room room) { this.parentRoom = room; }
	
	public ISFSApi getApi()
	{
		return sfsApi;
	}
	
	public Logger getLogger()
	{
		return logger;
	}
	
	/** A message from another extension; this one takes none. */
	public Object handleInternalMessage(String cmdName, Object params)
	{
		return null;
	}
	
	public void addEventListener(SFSEventType eventType, ISFSEventListener listener)
	{
		SmartFoxServer.getInstance().getEventManager().addEventListener(eventType, listener);
	}
	
	public void removeEventsForListener(ISFSEventListener listener)
	{
		SmartFoxServer.getInstance().getEventManager().removeAllListeners(listener);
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
	
	/**
	 * At INFO, or at the level found among the arguments.
	 */
	public void trace(Object... args)
	{
		ExtensionLogLevel level = ExtensionLogLevel.INFO;
		List<Object> text = new ArrayList<Object>();
		
		for (Object arg : args)
		{
			if (arg instanceof ExtensionLogLevel)
				level = (ExtensionLogLevel) arg;
			else
				text.add(arg);
		}
		
		trace(level, text.toArray());
	}
}
