package com.smartfoxserver.v2.core;

/**
 * Stand-in for the host server: what listens to server events.
 */
public interface ISFSEventListener
{
	void handleServerEvent(ISFSEvent event) throws Exception;
}
