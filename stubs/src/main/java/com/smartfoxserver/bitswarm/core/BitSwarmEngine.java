package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * Stand-in for the host server: the connection engine. It holds the sessions and hands what a
 * tunnelled (BlueBox) client sends, {"c": command, "p": params}, to the server.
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
	
	public void onDataRead(ISession session, ISFSObject request)
	{
		SmartFoxServer.getInstance().handleSessionRequest(session, request.getUtfString("c"), request.containsKey("p") ? request.getSFSObject("p") : new com.smartfoxserver.v2.entities.data.SFSObject());
	}
	
	public void onSessionClosed(ISession session)
	{
		User user = SmartFoxServer.getInstance().getUserManager().getUserBySession(session);
		
		if (user != null)
			SmartFoxServer.getInstance().getAPIManager().getSFSApi().disconnectUser(user);
		else
			sessionManager.removeSession(session);
	}
}
