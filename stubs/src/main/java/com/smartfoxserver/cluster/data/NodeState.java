package com.smartfoxserver.cluster.data;

/**
 * Stand-in for the host server's cluster service: what a node holds and how it is doing.
 */
public class NodeState
{
	private final int roomCount;
	private final int userCount;
	private final SystemStats systemStats;
	
	public NodeState(int roomCount, int userCount, SystemStats systemStats)
	{
		this.roomCount = roomCount;
		this.userCount = userCount;
		this.systemStats = systemStats;
	}
	
	public int getRoomCount() { return roomCount; }
	public int getUserCount() { return userCount; }
	public SystemStats getSystemStats() { return systemStats; }
}
