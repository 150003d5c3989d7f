package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

/**
 * Stand-in for the host server: a client connected through BlueBox (HTTP tunnelling).
 */
public interface IBBClient
{
	ISession getSession();
	String getSessionId();
	long getLastRequestTime();
	long getLastActivityTime();
	int getMessageQueueSize();
}
