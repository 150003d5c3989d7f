package com.smartfoxserver.v2.game;

import com.smartfoxserver.v2.entities.SFSRoom;

/**
 * Stand-in for the host server: a game Room.
 */
public class SFSGame extends SFSRoom
{
	public SFSGame(String name)
	{
		super(name);
		setGame(true);
	}
}
