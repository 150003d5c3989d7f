package com.smartfoxserver.grid.service;

/**
 * Stand-in for the host server's grid service: the Zone every grid node runs, with the Zone
 * settings of its group.
 */
public class GridZoneManager
{
	public static final String GRID_ZONE = "Grid";
}
