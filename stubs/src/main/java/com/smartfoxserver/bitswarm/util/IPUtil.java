package com.smartfoxserver.bitswarm.util;

import com.smartfoxserver.bitswarm.core.security.IPV4Range;

/**
 * Stand-in for the host server: IP address helpers.
 */
public class IPUtil
{
	/**
	 * False for an address that is not IPv4 (e.g. an NPC's "NO_IP").
	 */
	public static boolean isInRange(String address, IPV4Range range)
	{
		try
		{
			return range.contains(address);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
