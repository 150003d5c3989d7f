package com.smartfoxserver.cluster.data;

/**
 * Stand-in for the host server's cluster service: how a game node runs.
 */
public enum NodeRunMode
{
	STANDALONE, CLUSTERED
}
