package com.smartfoxserver.v2.core;

import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host server: hands each server event to the extensions listening to its type,
 * those of the event's Zone (all of them for a server-wide event).
 */
public class SFSEventManager
{
	private final Map<SFSEventType, List<ISFSExtension>> listeners = new ConcurrentHashMap<SFSEventType, List<ISFSExtension>>();
	
	public void addEventListener(SFSEventType type, ISFSExtension extension)
	{
		List<ISFSExtension> list = listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<ISFSExtension>());
		
		if (!list.contains(extension))
			list.add(extension);
	}
	
	public void removeAllListeners(ISFSExtension extension)
	{
		for (List<ISFSExtension> list : listeners.values())
			list.remove(extension);
	}
	
	/**
	 * Handlers run on the caller's thread; the first exception stops the dispatch and is thrown
	 * (a refused login, for example).
	 */
	public void dispatchEvent(ISFSEvent event, Zone zone) throws Exception
	{
		List<ISFSExtension> list = listeners.get(event.getType());
		
		if (list == null)
			return;
		
		for (ISFSExtension extension : list)
		{
			if (zone == null || extension.getParentZone() == zone)
				extension.handleServerEvent(event);
		}
	}
}
