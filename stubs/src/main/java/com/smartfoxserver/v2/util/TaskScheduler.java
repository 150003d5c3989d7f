package com.smartfoxserver.v2.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host server: runs tasks later or at a fixed rate, on daemon threads.
 */
public class TaskScheduler
{
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "SFSScheduler");
		t.setDaemon(true);
		return t;
	});
	
	public ScheduledFuture<?> schedule(Runnable task, int delay, TimeUnit unit)
	{
		return executor.schedule(task, delay, unit);
	}
	
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, int initialDelay, int period, TimeUnit unit)
	{
		return executor.scheduleAtFixedRate(task, initialDelay, period, unit);
	}
	
	/** Drops every task, when the server stops. */
	public void shutdown()
	{
		executor.shutdownNow();
	}
}
