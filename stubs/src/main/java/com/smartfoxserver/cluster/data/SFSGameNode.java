package com.smartfoxserver.cluster.data;

import com.smartfoxserver.cluster.core.server.stats.NodeStatsManager;
import com.smartfoxserver.cluster.core.server.stats.Sampler;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.Zone;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host server's cluster service: a game node, here this JVM, with samplers of its
 * users, CPU, threads, memory and network traffic.
 */
public class SFSGameNode
{
	private final String sid;
	private final long joinTime = System.currentTimeMillis();
	private final NodeStatsManager statsManager;
	private long lastIn, lastOut, netInRate, netOutRate;
	
	public SFSGameNode(String sid)
	{
		this.sid = sid;
		
		Map<String, Sampler> samplers = new HashMap<String, Sampler>();
		samplers.put("CCU_Count", new Sampler(() -> SmartFoxServer.getInstance().getUserManager().getUserCount()));
		samplers.put("CPU_Usage", new Sampler(() -> Math.round(getCpuUsage())));
		samplers.put("Thread_Count", new Sampler(() -> ManagementFactory.getThreadMXBean().getThreadCount()));
		samplers.put("Memory_Usage", new Sampler(() -> Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		samplers.put("Network_In", new Sampler(() -> netInRate));
		samplers.put("Network_Out", new Sampler(() -> netOutRate));
		statsManager = new NodeStatsManager(samplers);
	}
	
	/** Once a second: the traffic rates, then every sampler. */
	public synchronized void sample()
	{
		long in = SmartFoxServer.getInstance().getStatsManager().getTotalInBytes();
		long out = SmartFoxServer.getInstance().getStatsManager().getTotalOutBytes();
		netInRate = in - lastIn;
		netOutRate = out - lastOut;
		lastIn = in;
		lastOut = out;
		statsManager.sample();
	}
	
	public String getSID() { return sid; }
	public String getAlias() { return "local"; }
	/**
	 * Fixed loopback address in this stub, unlike a real cluster node, which reports the address
	 * clients reach it at.
	 */
	public String getPublicAddress() { return "127.0.0.1"; }
	public NodeRunMode getRunMode() { return NodeRunMode.CLUSTERED; }
	public long getJoinTime() { return joinTime; }
	public boolean isHealthy() { return true; }
	public boolean isActive() { return SmartFoxServer.getInstance().isRunning(); }
	public boolean canBeRecycled() { return false; }
	/**
	 * Always false, and recyclingInterval is ignored, so this stub never lets the single node be
	 * recycled or terminated, unlike a real cluster, which can recycle an idle game node.
	 */
	public boolean canBeTerminated(long recyclingInterval) { return false; }
	public NodeStatsManager getStatsManager() { return statsManager; }
	
	public NodeState getState()
	{
		int rooms = 0;
		for (Zone zone : SmartFoxServer.getInstance().getZoneManager().getZoneList())
			rooms += zone.getRoomList().size();
		
		SystemStats stats = new SystemStats();
		stats.threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
		stats.cpuUsage = getCpuUsage();
		stats.usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		stats.allocatedHeap = Runtime.getRuntime().totalMemory();
		synchronized (this)
		{
			stats.netInTransferRate = netInRate;
			stats.netOutTransferRate = netOutRate;
		}
		
		return new NodeState(rooms, SmartFoxServer.getInstance().getUserManager().getUserCount(), stats);
	}
	
	/** This process's CPU load, in percent. */
	private double getCpuUsage()
	{
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double load = os instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() : 0;
		return Math.max(0, load) * 100;
	}
}
