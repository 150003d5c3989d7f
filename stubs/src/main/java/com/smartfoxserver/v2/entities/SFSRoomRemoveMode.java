package com.smartfoxserver.v2.entities;

/**
 * Stand-in for the host server: when a Room created at run time is removed.
 */
public enum SFSRoomRemoveMode
{
	DEFAULT, WHEN_EMPTY, WHEN_EMPTY_AND_CREATOR_IS_GONE, NEVER_REMOVE
}
