package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.sessions.SessionManager;

/**
 * Stand-in for the host server: the connection engine, here only the holder of the sessions.
 */
public class BitSwarmEngine
{
	private static final BitSwarmEngine _instance = new BitSwarmEngine();
	private final SessionManager sessionManager = new SessionManager();
	
	public static BitSwarmEngine getInstance()
	{
		return _instance;
	}
	
	public SessionManager getSessionManager()
	{
		return sessionManager;
	}
}
