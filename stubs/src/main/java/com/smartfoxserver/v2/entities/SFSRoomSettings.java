package com.smartfoxserver.v2.entities;

/**
 * Stand-in for the host server: the flags a Room can have.
 */
public enum SFSRoomSettings
{
	USER_ENTER_EVENT, USER_EXIT_EVENT, USER_COUNT_CHANGE_EVENT, USER_VARIABLES_UPDATE_EVENT, PUBLIC_MESSAGES
}
