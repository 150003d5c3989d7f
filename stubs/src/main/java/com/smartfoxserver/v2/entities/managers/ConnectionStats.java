package com.smartfoxserver.v2.entities.managers;

/**
 * Stand-in for the host server: connections counted by kind.
 */
public class ConnectionStats
{
	private final int socketCount;
	private final int tunnelledCount;
	private final int npcCount;
	
	public ConnectionStats(int socketCount, int tunnelledCount, int npcCount)
	{
		this.socketCount = socketCount;
		this.tunnelledCount = tunnelledCount;
		this.npcCount = npcCount;
	}
	
	public int getSocketCount() { return socketCount; }
	public int getTunnelledCount() { return tunnelledCount; }
	public int getNpcCount() { return npcCount; }
}
