package com.smartfoxserver.v2.core;

/**
 * Stand-in for the host server: the server events an extension can listen to.
 */
public enum SFSEventType
{
	SERVER_READY, USER_LOGIN, USER_JOIN_ZONE, USER_DISCONNECT, USER_JOIN_ROOM, USER_LEAVE_ROOM, ROOM_ADDED, ROOM_REMOVED, USER_VARIABLES_UPDATE, FILE_UPLOAD, __GRID_NODE_BECOMES_MASTER
}
