package com.smartfoxserver.bitswarm.sessions;

/**
 * Stand-in for the host server: how a client is connected.
 */
public enum SessionType
{
	DEFAULT, BLUEBOX, VOID
}
