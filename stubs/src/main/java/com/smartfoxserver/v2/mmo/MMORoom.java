package com.smartfoxserver.v2.mmo;

import com.smartfoxserver.v2.entities.SFSRoom;

/**
 * Stand-in for the host server: a Room whose users see each other by area of interest.
 */
public class MMORoom extends SFSRoom
{
	public MMORoom(String name)
	{
		super(name);
	}
}
