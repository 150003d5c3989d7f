package com.smartfoxserver.v2.core;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the host server: a server event and its parameters.
 */
public class SFSEvent implements ISFSEvent
{
	private final SFSEventType type;
	private final Map<SFSEventParam, Object> params = new EnumMap<SFSEventParam, Object>(SFSEventParam.class);
	
	/**
	 * Keys and values come in turn here rather than in the real class's parameter Map; an odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	public SFSEvent(SFSEventType type, Object... keysAndValues)
	{
		this.type = type;
		
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.put((SFSEventParam) keysAndValues[i], keysAndValues[i + 1]);
	}
	
	@Override
	public SFSEventType getType()
	{
		return type;
	}
	
	@Override
	public Object getParameter(SFSEventParam key)
	{
		return params.get(key);
	}
	
	@Override
	public String toString()
	{
		return type + " " + params;
	}
}
