/*
 * JPA entity holding one sample of a whole node's resource usage, stored in table NodeStats with a
 * non-unique timestamp index. Its only identity is the inherited node fields, and the caller sets
 * the public metric fields before persisting or serializing.
 */
package com.smartfoxserver.grid.admin.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = NodeStats.TABLE_NAME, indexes = @Index(columnList = BaseStats.COLUMN_TIMESTAMP, unique = false))
public class NodeStats extends BaseStats
{
	public static final String TABLE_NAME = "NodeStats";
	
	public int ccu;
	public double cpu;
	public int threads;
	public long maxHeap;
	public long totalHeap;
	public long usedHeap;
	public long networkOut;
	public long networkIn;

	public NodeStats() {}

	public NodeStats(Long timestamp, String nodeName, int nodeType, String nodeGroup, boolean isNodeMaster)
	{
		super(timestamp, nodeName, nodeType, nodeGroup, isNodeMaster);
	}

	/**
	 * Emits 9 positional values: the timestamp, then ccu as int, cpu as double, threads as int,
	 * and five longs for the heap and network figures. Any change to this order shifts every index
	 * after it.
	 */
	public ISFSArray toSFSArray()
	{
		ISFSArray res = new SFSArray();
		
		res.addLong(timestamp);

		res.addInt(ccu);
		res.addDouble(cpu);
		res.addInt(threads);
		res.addLong(maxHeap);
		res.addLong(totalHeap);
		res.addLong(usedHeap);
		res.addLong(networkOut);
		res.addLong(networkIn);

		return res;
	}
}
