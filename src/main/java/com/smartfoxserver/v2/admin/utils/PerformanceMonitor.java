/*
 * Measures this process's CPU load as the CPU time used since the previous reading, divided by the
 * wall time elapsed and by the processor count, clamped to 0..1. Every call replaces the stored
 * baseline, so all callers share one measuring window; the constructor takes the first baseline.
 */
package com.smartfoxserver.v2.admin.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * The CPU load of this server process, as a fraction (0..1) of all processors, measured between
 * one call and the next.
 */
public class PerformanceMonitor
{
	private final int processors = Runtime.getRuntime().availableProcessors();
	private final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
	
	private long lastCpuTime;
	private long lastSystemTime;
	
	public PerformanceMonitor()
	{
		lastSystemTime = System.nanoTime();
		lastCpuTime = getProcessCpuTime();
	}
	
	public synchronized double getProcessCpuLoad()
	{
		long systemTime = System.nanoTime();
		long cpuTime = getProcessCpuTime();
		
		// Example: 2 s of CPU time over 1 s on 4 processors gives 2 / 1 / 4 = 0.5; with no elapsed
		// time the load is 0, so there is no division by zero.
		double load = systemTime > lastSystemTime ? (double) (cpuTime - lastCpuTime) / (systemTime - lastSystemTime) / processors : 0;
		
		lastSystemTime = systemTime;
		lastCpuTime = cpuTime;
		
		return Math.max(0, Math.min(1, load));
	}
	
	public double getCpuUsage()
	{
		return getProcessCpuLoad();
	}
	
	private long getProcessCpuTime()
	{
		// Without this JDK interface the CPU time stays 0, so every load reads 0.
		if (osBean instanceof com.sun.management.OperatingSystemMXBean)
			return ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuTime();
		
		return 0;
	}
}
