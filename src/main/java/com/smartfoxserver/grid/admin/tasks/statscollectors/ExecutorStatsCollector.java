/*
 * Turns Hazelcast's cumulative executor counters into per-second rates for one named executor.
 * Each call reads the local stats and divides the change since the previous call by the elapsed
 * whole seconds. It then stores the current counters and time for the next call, so calls must
 * come one after another on the same instance. On the first call the previous values are zero, so
 * the divisor is the full epoch-second timestamp.
 */
package com.smartfoxserver.grid.admin.tasks.statscollectors;

import com.hazelcast.core.IExecutorService;
import com.hazelcast.monitor.LocalExecutorStats;
import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.ExecutorStats;
import com.smartfoxserver.grid.model.IGridNode;

public class ExecutorStatsCollector extends StatsCollector
{

    private final String execName;

    private long prevStartedTaskCount = 0;
    private long prevCompletedTaskCount = 0;
    private long prevCancelledTaskCount = 0;
    private long prevTotalStartLatency = 0;

    public ExecutorStatsCollector(IGridNode localNode, String execName)
    {
        super(localNode);
        this.execName = execName;
    }

    public ExecutorStats getStatsObject(IExecutorService hcExec)
    {
        Long timestamp = Math.floorDiv(System.currentTimeMillis(), 1000L);
        LocalExecutorStats hcExecStats = hcExec.getLocalExecutorStats();
        boolean isNodeMaster = SFSGrid.manager().isMaster();

        ExecutorStats stats = new ExecutorStats(timestamp, execName, nodeName, nodeType, nodeGroup, isNodeMaster);

        stats.pendingTaskCount = hcExecStats.getPendingTaskCount();
        // For example, a started count going from 100 to 130 over 10 seconds gives 3.0 tasks per
        // second.
        stats.startedTasks = roundToDecimals((double) (hcExecStats.getStartedTaskCount() - prevStartedTaskCount) / (timestamp - prevTimeStamp), 1);
        stats.completedTasks = roundToDecimals((double) (hcExecStats.getCompletedTaskCount() - prevCompletedTaskCount) / (timestamp - prevTimeStamp), 1);
        stats.cancelledTasks = roundToDecimals((double) (hcExecStats.getCancelledTaskCount() - prevCancelledTaskCount) / (timestamp - prevTimeStamp), 1);
        // Unlike the start latency, this is an average over every task completed so far, not just
        // the last interval.
        stats.executionLatency = hcExecStats.getCompletedTaskCount() > 0 ? hcExecStats.getTotalExecutionLatency() / hcExecStats.getCompletedTaskCount() : 0;
        stats.avgStartLatency = getAvgLatency(hcExecStats.getTotalStartLatency(), prevTotalStartLatency, hcExecStats.getStartedTaskCount(), prevStartedTaskCount);

        // Update timeStamp
        prevTimeStamp = timestamp;

        // Update prev values
        prevStartedTaskCount = hcExecStats.getStartedTaskCount();
        prevCompletedTaskCount = hcExecStats.getCompletedTaskCount();
        prevCancelledTaskCount = hcExecStats.getCancelledTaskCount();
        prevTotalStartLatency = hcExecStats.getTotalStartLatency();

        return stats;
    }

}
