package com.smartfoxserver.v2.entities;

/**
 * Stand-in for the host server: how many users and spectators are in a Room.
 */
public class RoomSize
{
	private final int userCount;
	private final int spectatorCount;
	
	public RoomSize(int userCount, int spectatorCount)
	{
		this.userCount = userCount;
		this.spectatorCount = spectatorCount;
	}
	
	public int getUserCount()
	{
		return userCount;
	}
	
	public int getSpectatorCount()
	{
		return spectatorCount;
	}
	
	public int getTotalUsers()
	{
		return userCount + spectatorCount;
	}
}
