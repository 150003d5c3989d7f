package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: why a request or a login was refused.
 */
public enum SFSErrorCode
{
	GENERIC_ERROR, LOGIN_BAD_ZONENAME, LOGIN_INACTIVE_ZONE, LOGIN_ZONE_FULL, LOGIN_ALREADY_LOGGED, LOGIN_BANNED_USER, LOGIN_BANNED_IP, ROOM_DUPLICATE_NAME, ROOM_NAME_BAD_SIZE
}
