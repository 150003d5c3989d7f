/*
 * JPA entity holding one sample of an executor's task metrics on one node, stored in table
 * ExecutorStats with a non-unique index on the inherited timestamp column. The executor name is
 * kept in column execName, and the public metric fields are set by the caller after construction.
 */
package com.smartfoxserver.grid.admin.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = ExecutorStats.TABLE_NAME, indexes = @Index(columnList = BaseStats.COLUMN_TIMESTAMP, unique = false))
public class ExecutorStats extends BaseStats
{
	public static final String TABLE_NAME = "ExecutorStats";
	public static final String COLUMN_EXECUTORNAME = "execName";

	@Column(name = COLUMN_EXECUTORNAME) private String execName;
	
	public long pendingTaskCount;
	public double startedTasks;
	public double completedTasks;
	public double cancelledTasks;
	public long executionLatency;
	public long avgStartLatency;

	public ExecutorStats() {}

	/**
	 * The executor name comes before the node name here, and only the node name is handed to the
	 * base constructor.
	 */
	public ExecutorStats(Long timestamp, String execName, String instanceName, int type, String group, boolean isMaster)
	{
		super(timestamp, instanceName, type, group, isMaster);

		this.execName = execName;
	}

	public String getExecName()
	{
		return execName;
	}

	/**
	 * Builds a positional array of 7 elements: index 0 is the timestamp, then the pending count,
	 * the started, completed and cancelled task values as doubles, and the two latencies. Neither
	 * the executor name nor the node identity is included, so readers rely on this order.
	 */
	public ISFSArray toSFSArray()
	{
		ISFSArray res = new SFSArray();
		
		res.addLong(timestamp);

		res.addLong(pendingTaskCount);
		res.addDouble(startedTasks);
		res.addDouble(completedTasks);
		res.addDouble(cancelledTasks);
		res.addLong(executionLatency);
		res.addLong(avgStartLatency);
		
		return res;
	}
}
