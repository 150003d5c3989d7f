package com.smartfoxserver.v2.api;

import com.smartfoxserver.v2.entities.Room;

/**
 * Stand-in for the host server: the notifications the server sends to clients.
 */
public interface ISFSResponseApi
{
	void notifyRoomAdded(Room room);
}
