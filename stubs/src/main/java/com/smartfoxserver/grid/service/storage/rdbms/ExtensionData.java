package com.smartfoxserver.grid.service.storage.rdbms;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Stand-in for the host server's grid service: an extension deployed to a node group, as the zip
 * file that was uploaded, in the grid database.
 */
@Entity
public class ExtensionData
{
	@Id @GeneratedValue public long id;
	public int groupType;
	public String groupName;
	public String extensionName;
	@Lob @Column(length = 1073741824) public byte[] zipFile;
	public int version = 1;
	
	public ExtensionData()
	{
	}
	
	public ExtensionData(int groupType, String groupName, String extensionName, byte[] zipFile)
	{
		this.groupType = groupType;
		this.groupName = groupName;
		this.extensionName = extensionName;
		this.zipFile = zipFile;
	}
}
