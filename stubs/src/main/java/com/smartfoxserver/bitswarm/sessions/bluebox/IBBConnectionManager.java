package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.List;

/**
 * Stand-in for the host server: the BlueBox clients the HTTP tunnelling filter keeps.
 */
public interface IBBConnectionManager
{
	List<IBBClient> getAllClients();
	void addReadPacket(int size);
	void addWrittenPacket(int size);
}
