package com.smartfoxserver.v2.entities.managers;

/**
 * Stand-in for the host server: a ban by user name (in a Zone) or by IP address.
 */
public enum BanMode
{
	BY_NAME, BY_ADDRESS;
	
	/**
	 * "BY_NAME"/"name" or "BY_ADDRESS"/"address"/"ip", in any case.
	 */
	public static BanMode fromString(String mode)
	{
		String m = mode.trim().toUpperCase();
		return m.equals("BY_ADDRESS") || m.equals("ADDRESS") || m.equals("IP") ? BY_ADDRESS : BY_NAME;
	}
}
