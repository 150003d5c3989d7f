package com.smartfoxserver.grid;

import com.smartfoxserver.v2.grid.IGridManager;

/**
 * Stand-in for the host server's grid service: the grid manager of this node, while the server
 * runs as a grid node (null otherwise).
 */
public class SFSGrid
{
	private static volatile GridManager manager;
	
	public static IGridManager manager()
	{
		return manager;
	}
	
	/** Joins the grid as a Lobby node (no group) or as a node of the application group. */
	public static void start(String nodeName, String group) throws Exception
	{
		manager = new GridManager(nodeName, group);
	}
	
	public static void stop()
	{
		if (manager != null)
			manager.shutdown();
		
		manager = null;
	}
}
