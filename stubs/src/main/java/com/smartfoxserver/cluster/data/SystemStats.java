package com.smartfoxserver.cluster.data;

/**
 * Stand-in for the host server's cluster service: a node's system figures at one moment.
 */
public class SystemStats
{
	public int threadCount;
	public double cpuUsage;
	public long usedHeap;
	public long allocatedHeap;
	public long netInTransferRate;
	public long netOutTransferRate;
}
