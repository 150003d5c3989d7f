package com.smartfoxserver.v2.entities;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.managers.BanMode;

/**
 * Stand-in for the host server: one ban, by name in a Zone or by IP address, for a number of
 * minutes from its start.
 */
public class BannedUser
{
	private final String name;
	private final String ipAddress;
	private final String zone;
	private final BanMode mode;
	private final long banTime = System.currentTimeMillis();
	private final int durationMinutes;
	private final String reason;
	private final String bannedBy;
	
	public BannedUser(String name, String ipAddress, String zone, BanMode mode, int durationMinutes, String reason, String bannedBy)
	{
		this.name = name;
		this.ipAddress = ipAddress;
		this.zone = zone;
		this.mode = mode;
		this.durationMinutes = durationMinutes;
		this.reason = reason;
		this.bannedBy = bannedBy;
	}
	
	public String getName() { return name; }
	public String getIpAddress() { return ipAddress; }
	public String getZone() { return zone; }
	public BanMode getMode() { return mode; }
	
	public boolean isExpired()
	{
		return System.currentTimeMillis() > banTime + durationMinutes * 60000L;
	}
	
	/**
	 * [name or IP address, Zone, ban time (ms), duration (minutes), reason, banned by]
	 */
	public ISFSArray toSFSArray()
	{
		ISFSArray arr = new SFSArray();
		arr.addUtfString(mode == BanMode.BY_NAME ? name : ipAddress);
		arr.addUtfString(zone == null ? "" : zone);
		arr.addLong(banTime);
		arr.addInt(durationMinutes);
		arr.addUtfString(reason == null ? "" : reason);
		arr.addUtfString(bannedBy == null ? "" : bannedBy);
		return arr;
	}
}
