package com.smartfoxserver.v2.security;

/**
 * Stand-in for the host server: the built-in user privilege levels.
 */
public enum DefaultPermissionProfile
{
	GUEST(0), STANDARD(1), MODERATOR(2), ADMINISTRATOR(3);
	
	private final short id;
	
	DefaultPermissionProfile(int id)
	{
		this.id = (short) id;
	}
	
	public short getId()
	{
		return id;
	}
}
