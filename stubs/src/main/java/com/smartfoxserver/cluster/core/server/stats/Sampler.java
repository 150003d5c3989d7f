package com.smartfoxserver.cluster.core.server.stats;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Stand-in for the host server's cluster service: samples a figure of this JVM once a second and
 * keeps the last hour of samples.
 */
public class Sampler implements ISampler
{
	private static final int MAX_SAMPLES = 3600;
	
	private final LongSupplier source;
	private final LinkedList<long[]> samples = new LinkedList<long[]>();
	
	public Sampler(LongSupplier source)
	{
		this.source = source;
	}
	
	public synchronized void sample()
	{
		samples.addLast(new long[] { System.currentTimeMillis(), source.getAsLong() });
		
		if (samples.size() > MAX_SAMPLES)
			samples.removeFirst();
	}
	
	@Override
	public synchronized long getLastSampleTime()
	{
		return samples.isEmpty() ? 0 : samples.getLast()[0];
	}
	
	/**
	 * Each point is the newest sample taken at or before its time; 0 before the first sample.
	 */
	@Override
	public synchronized List<Long> getSamples(Long intervalMillis, int dataPoints)
	{
		List<Long> values = new ArrayList<Long>();
		long last = getLastSampleTime();
		
		for (int k = dataPoints - 1; k >= 0; k--)
		{
			long time = last - k * intervalMillis;
			long value = 0;
			
			for (long[] sample : samples)
			{
				if (sample[0] > time)
					break;
				value = sample[1];
			}
			
			values.add(value);
		}
		
		return values;
	}
}
