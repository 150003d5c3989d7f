package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.util.stats.ITrafficMeter;

/**
 * Stand-in for the host server: the server's traffic and connection counters.
 */
public interface IStatsManager
{
	long getTotalInBytes();
	long getTotalOutBytes();
	long getTotalInPackets();
	long getTotalOutPackets();
	long getTotalIncomingDroppedPackets();
	long getTotalOutgoingDroppedPackets();
	ConnectionStats getSessionStats();
	ConnectionStats getUserStats();
	ITrafficMeter<Long> getIncomingTrafficMeter();
	ITrafficMeter<Long> getOutgoingTrafficMeter();
}
