/*
 * Builds a snapshot of the local server node: connected users, process CPU, thread count, JVM heap
 * figures and network throughput. Heap and thread values come from the JVM runtime and management
 * beans. Outgoing and incoming bytes per second are derived from the stats manager's running
 * totals, compared with those stored on the previous call.
 */
package com.smartfoxserver.grid.admin.tasks.statscollectors;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.NodeStats;
import com.smartfoxserver.grid.model.IGridNode;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.utils.PerformanceMonitor;
import com.smartfoxserver.v2.entities.managers.IStatsManager;

import java.lang.management.ManagementFactory;

public class NodeStatsCollector extends StatsCollector
{

    private final SmartFoxServer sfs;
    private final PerformanceMonitor cpuMonitor;
    private final IStatsManager statsManager;

    private long prevTotalNetworkOut = 0;
    private long prevTotalNetworkIn = 0;

    public NodeStatsCollector(IGridNode localNode)
    {
        super(localNode);
        sfs = SmartFoxServer.getInstance();
        cpuMonitor = new PerformanceMonitor();
        statsManager = sfs.getStatsManager();
    }

    public NodeStats getStatsObject()
    {
        Long timestamp = Math.floorDiv(System.currentTimeMillis(), 1000L);
        boolean isMasterNode = SFSGrid.manager().isMaster();
        NodeStats stats = new NodeStats(timestamp, nodeName, nodeType, nodeGroup,isMasterNode);

        stats.ccu = sfs.getUserManager().getUserCount();
        // The load fraction becomes a percentage cut to two decimals, so 0.12345 reports 12.34.
        stats.cpu = roundToDecimals(cpuMonitor.getProcessCpuLoad() * 100d, 2);
        stats.threads = ManagementFactory.getThreadMXBean().getAllThreadIds().length;
        stats.maxHeap = Runtime.getRuntime().maxMemory();
        stats.totalHeap = Runtime.getRuntime().totalMemory();
        // Used heap is the allocated heap minus its free part.
        stats.usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        // The byte difference is divided as whole numbers, so the rate is already truncated: 2501
        // bytes over 2 seconds gives 1250.
        stats.networkOut = Math.round((statsManager.getTotalOutBytes() - prevTotalNetworkOut) / (timestamp - prevTimeStamp));
        stats.networkIn = Math.round((statsManager.getTotalInBytes() - prevTotalNetworkIn) / (timestamp - prevTimeStamp));

        // Update prev values
        prevTimeStamp = timestamp;
        prevTotalNetworkOut = statsManager.getTotalOutBytes();
        prevTotalNetworkIn = statsManager.getTotalInBytes();

        return stats;
    }

}
