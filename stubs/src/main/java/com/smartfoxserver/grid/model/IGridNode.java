package com.smartfoxserver.grid.model;

import com.hazelcast.core.Member;

/**
 * Stand-in for the host server's grid service: a node of the grid, a Lobby node (type 0) or a
 * node of an application group (type 1).
 */
public interface IGridNode
{
	String getNodeName();
	int getType();
	String getGroup();
	String getMemberId();
	Member getMember();
	GridNode.ClientSettings getClientSettings();
}
