/*
 * A fixed snapshot: 30 queued of 120 allowed gives 30 * 100 / 120 = 25.0 percent. A maxSize of 0
 * gives Infinity or NaN.
 */
package com.smartfoxserver.v2.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;

/**
 * How full a BlueBox client's message queue is.
 */
public class BBPacketQueue implements IPacketQueue
{
	private final int size;
	private final int maxSize;
	
	public BBPacketQueue(int size, int maxSize)
	{
		this.size = size;
		this.maxSize = maxSize;
	}
	
	@Override
	public float getPercentageUsed()
	{
		return size * 100f / maxSize;
	}
}
