/*
 * Keeps one process-wide registry of BlueBox clients keyed by session id in a concurrent map, so
 * request threads can add, look up and remove clients without extra locking. Packet sizes reported
 * by the transport go straight to the server's statistics manager.
 */
package com.smartfoxserver.v2.bluebox;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BlueBox clients by session id. Their traffic is counted in the server's statistics.
 */
public class BBConnectionManager implements IBBConnectionManager
{
	private static final BBConnectionManager _instance = new BBConnectionManager();
	
	private final Map<String, IBBClient> clients = new ConcurrentHashMap<String, IBBClient>();
	
	public static BBConnectionManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * Starts the service with no clients.
	 */
	public void init()
	{
		// The single static instance lives as long as the class, so init drops any clients left
		// from an earlier start.
		clients.clear();
	}
	
	public void addClient(String sessionId, IBBClient client)
	{
		clients.put(sessionId, client);
	}
	
	public IBBClient getClient(String sessionId)
	{
		return clients.get(sessionId);
	}
	
	public void removeClient(String sessionId)
	{
		clients.remove(sessionId);
	}
	
	@Override
	public List<IBBClient> getAllClients()
	{
		// A copy, so callers can iterate while clients connect or leave.
		return new ArrayList<IBBClient>(clients.values());
	}
	
	@Override
	public void addReadPacket(int size)
	{
		SmartFoxServer.getInstance().getStatsManager().addIncoming(size);
	}
	
	@Override
	public void addWrittenPacket(int size)
	{
		SmartFoxServer.getInstance().getStatsManager().addOutgoing(size);
	}
}
