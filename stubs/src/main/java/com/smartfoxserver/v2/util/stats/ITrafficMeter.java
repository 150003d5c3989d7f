package com.smartfoxserver.v2.util.stats;

import java.util.List;

/**
 * Stand-in for the host server: a value sampled every few minutes.
 */
public interface ITrafficMeter<T extends Number>
{
	List<T> getDataPoints();
	int getSamplingRateMinutes();
	long getLastUpdateMillis();
}
