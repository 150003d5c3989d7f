package com.smartfoxserver.v2.core;

/**
 * Stand-in for the host server: a server event.
 */
public interface ISFSEvent
{
	SFSEventType getType();
	Object getParameter(SFSEventParam key);
}
