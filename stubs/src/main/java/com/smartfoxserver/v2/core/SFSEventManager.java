package com.smartfoxserver.v2.core;

import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host server: hands each server event to the listeners of its type: the
 * extensions of the event's Zone (all of them for a server-wide event) and the other listeners.
 */
public class SFSEventManager
{
	private final Map<SFSEventType, List<ISFSEventListener>> listeners = new ConcurrentHashMap<SFSEventType, List<ISFSEventListener>>();
	
	public void addEventListener(SFSEventType type, ISFSEventListener listener)
	{
		List<ISFSEventListener> list = listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<ISFSEventListener>());
		
		if (!list.contains(listener))
			list.add(listener);
	}
	
	public void removeAllListeners(ISFSEventListener listener)
	{
		for (List<ISFSEventListener> list : listeners.values())
			list.remove(listener);
	}
	
	/**
	 * Handlers run on the caller's thread; the first exception stops the dispatch and is thrown
	 * (a refused login, for example).
	 */
	public void dispatchEvent(ISFSEvent event, Zone zone) throws Exception
	{
		List<ISFSEventListener> list = listeners.get(event.getType());
		
		if (list == null)
			return;
		
		for (ISFSEventListener listener : list)
		{
			if (zone == null || !(listener instanceof ISFSExtension) || ((ISFSExtension) listener).getParentZone() == zone)
				listener.handleServerEvent(event);
		}
	}
}
