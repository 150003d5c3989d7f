/*
 * Common JPA-mapped base for timestamped statistics samples of a grid node. It holds a generated
 * id, the sample time and the node's name, type, group and master flag, and every concrete stats
 * entity inherits these as columns. Subclasses add metric fields and serialize a sample through
 * toSFSArray.
 */
package com.smartfoxserver.grid.admin.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BaseStats
{
	public static final String COLUMN_TIMESTAMP = "timestamp";

	@Id @GeneratedValue(strategy = GenerationType.AUTO) private long id;

	@Column(name = COLUMN_TIMESTAMP) protected long timestamp;
	protected String nodeName;
	protected int nodeType;
	protected String nodeGroup;
	protected boolean isNodeMaster;

	public BaseStats() {}

	/**
	 * The timestamp arrives as a boxed Long and is unboxed on assignment, so passing null throws a
	 * NullPointerException.
	 */
	public BaseStats(Long timestamp, String nodeName, int nodeType, String nodeGroup, boolean isNodeMaster)
	{
		this.timestamp = timestamp;
		this.nodeName = nodeName;
		this.nodeType = nodeType;
		this.nodeGroup = nodeGroup;
		this.isNodeMaster = isNodeMaster;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public int getNodeType()
	{
		return nodeType;
	}

	public String getNodeGroup()
	{
		return nodeGroup;
	}

	public boolean getIsNodeMaster()
	{
		return isNodeMaster;
	}

	public abstract ISFSArray toSFSArray();
}
