package com.smartfoxserver.grid.service.storage.rdbms;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Column;

/**
 * Stand-in for the host server's grid service: one configuration of a node group in the grid
 * database, e.g. "server" (the Lobby's server settings) or "Arena_zone", as XML.
 */
@Entity
public class GridNodeConfig
{
	@Id public String name;
	@Column(length = 16777216) public String data;
	
	public GridNodeConfig()
	{
	}
	
	public GridNodeConfig(String name, String data)
	{
		this.name = name;
		this.data = data;
	}
	
	/** "" for the Lobby (type 0), "&lt;group&gt;_" for an application group. */
	public static String prefix(int groupType, String groupName)
	{
		return groupType == 1 ? groupName + "_" : "";
	}
}
