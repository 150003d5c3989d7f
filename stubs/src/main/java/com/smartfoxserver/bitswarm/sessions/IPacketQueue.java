package com.smartfoxserver.bitswarm.sessions;

/**
 * Stand-in for the host server: the messages waiting to be written to a client.
 */
public interface IPacketQueue
{
	float getPercentageUsed();
}
