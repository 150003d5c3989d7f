package com.smartfoxserver.v2.util.stats;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the host server: keeps the last samples of a value, taken by the server's scheduler
 * every samplingRateMinutes (the first one when the meter is made).
 */
public class TrafficMeter<T extends Number> implements ITrafficMeter<T>
{
	private static final int MAX_SAMPLES = 60;
	
	private final Supplier<T> source;
	private final int samplingRateMinutes;
	private final LinkedList<T> dataPoints = new LinkedList<T>();
	private volatile long lastUpdateMillis;
	
	public TrafficMeter(Supplier<T> source, int samplingRateMinutes)
	{
		this.source = source;
		this.samplingRateMinutes = samplingRateMinutes;
		sample();
	}
	
	public synchronized void sample()
	{
		dataPoints.addLast(source.get());
		
		if (dataPoints.size() > MAX_SAMPLES)
			dataPoints.removeFirst();
		
		lastUpdateMillis = System.currentTimeMillis();
	}
	
	@Override
	public synchronized List<T> getDataPoints()
	{
		return new ArrayList<T>(dataPoints);
	}
	
	@Override
	public int getSamplingRateMinutes()
	{
		return samplingRateMinutes;
	}
	
	@Override
	public long getLastUpdateMillis()
	{
		return lastUpdateMillis;
	}
}
