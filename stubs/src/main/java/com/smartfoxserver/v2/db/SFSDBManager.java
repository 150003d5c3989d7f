package com.smartfoxserver.v2.db;

/**
 * Stand-in for the host server: a Zone's database manager. No Zone here is set up with a database.
 */
public class SFSDBManager
{
	public boolean isActive()
	{
		return false;
	}
}
