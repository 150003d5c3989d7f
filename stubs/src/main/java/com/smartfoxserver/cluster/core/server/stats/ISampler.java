package com.smartfoxserver.cluster.core.server.stats;

import java.util.List;

/**
 * Stand-in for the host server's cluster service: a series of samples of one figure of a node.
 */
public interface ISampler
{
	/** The last dataPoints values, one every intervalMillis, the newest last. */
	List<Long> getSamples(Long intervalMillis, int dataPoints);
	long getLastSampleTime();
}
