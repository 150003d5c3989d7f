package com.smartfoxserver.bitswarm.sessions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: the client sessions the server holds.
 */
public class SessionManager
{
	private final List<ISession> sessions = new CopyOnWriteArrayList<ISession>();
	
	/**
	 * A session for a client that connects through BlueBox; its address is not known here.
	 */
	public ISession createBlueBoxSession()
	{
		return new Session(SessionType.BLUEBOX, "0.0.0.0", 0, "127.0.0.1", 0);
	}
	
	public void addSession(ISession session)
	{
		sessions.add(session);
		LoggerFactory.getLogger(SessionManager.class).info("Session created: { Id: " + session.getId() + ", Type: " + session.getType() + ", IP: " + session.getFullIpAddress() + " }");
	}
	
	public void removeSession(ISession session)
	{
		sessions.remove(session);
	}
	
	public List<ISession> getAllSessions()
	{
		return new ArrayList<ISession>(sessions);
	}
}
