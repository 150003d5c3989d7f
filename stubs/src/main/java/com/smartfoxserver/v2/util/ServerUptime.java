package com.smartfoxserver.v2.util;

/**
 * Stand-in for the host server: how long the server has been running.
 */
public class ServerUptime
{
	private final long millis;
	
	public ServerUptime(long millis)
	{
		this.millis = millis;
	}
	
	public int getDays() { return (int) (millis / 86400000L); }
	public int getHours() { return (int) (millis / 3600000L % 24); }
	public int getMinutes() { return (int) (millis / 60000L % 60); }
	public int getSeconds() { return (int) (millis / 1000L % 60); }
}
