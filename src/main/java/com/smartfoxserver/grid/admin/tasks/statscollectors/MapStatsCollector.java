/*
 * Samples the local statistics of one Hazelcast map and reports them for the grid admin. Entry
 * counts, memory costs, event operations, hits and locked entries are copied as they stand. Put,
 * get and remove counts become per-second rates and per-interval average latencies by comparing
 * them with values kept from the previous call. Those previous values and the timestamp are
 * overwritten at the end of each call, so the instance must be polled sequentially.
 */
package com.smartfoxserver.grid.admin.tasks.statscollectors;

import com.hazelcast.core.IMap;
import com.hazelcast.monitor.LocalMapStats;
import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.MapStats;
import com.smartfoxserver.grid.model.IGridNode;

public class MapStatsCollector extends StatsCollector
{

    private final String mapName;

    private long prevPutOpsCount = 0;
    private long prevGetOpsCount = 0;
    private long prevRemoveOpsCount = 0;
    private long prevTotalPutLatency = 0;
    private long prevTotalGetLatency = 0;
    private long prevTotalRemoveLatency = 0;

    public MapStatsCollector(IGridNode localNode, String mapName)
    {
        super(localNode);
        this.mapName = mapName;
    }

    public MapStats getStatsObject(IMap<Object, Object> hcMap)
    {
        Long timestamp = Math.floorDiv(System.currentTimeMillis(), 1000L);
        LocalMapStats hcMapStats = hcMap.getLocalMapStats();
        boolean isNodeMaster = SFSGrid.manager().isMaster();

        MapStats stats = new MapStats(timestamp, mapName, nodeName, nodeType, nodeGroup, isNodeMaster);

        // These gauges are taken directly from the current snapshot, with no comparison to the
        // previous call.
        stats.ownedEntries = hcMapStats.getOwnedEntryCount();
        stats.ownedEntriesMemory = hcMapStats.getOwnedEntryMemoryCost();
        stats.backupEntries = hcMapStats.getBackupEntryCount();
        stats.backupEntriesMemory = hcMapStats.getBackupEntryMemoryCost();
        stats.eventOps = hcMapStats.getEventOperationCount();
        stats.hits = hcMapStats.getHits();
        stats.lockedEntries = hcMapStats.getLockedEntryCount();
        // For example, 200 puts at the last call and 260 now, 20 seconds apart, gives 3.0 puts per
        // second.
        stats.putOps = roundToDecimals((double) (hcMapStats.getPutOperationCount() - prevPutOpsCount) / (timestamp - prevTimeStamp), 1);
        stats.getOps = roundToDecimals((double) (hcMapStats.getGetOperationCount() - prevGetOpsCount) / (timestamp - prevTimeStamp), 1);
        stats.removeOps = roundToDecimals((double) (hcMapStats.getRemoveOperationCount() - prevRemoveOpsCount) / (timestamp - prevTimeStamp), 1);

        // Averages only the operations since the last call: put latency rising from 500 to 800
        // while puts go from 40 to 50 yields 30.
        stats.avgPutLatency = getAvgLatency(hcMapStats.getTotalPutLatency(), prevTotalPutLatency, hcMapStats.getPutOperationCount(), prevPutOpsCount);
        stats.avgGetLatency = getAvgLatency(hcMapStats.getTotalGetLatency(), prevTotalGetLatency, hcMapStats.getGetOperationCount(), prevGetOpsCount);
        stats.avgRemoveLatency = getAvgLatency(hcMapStats.getTotalRemoveLatency(), prevTotalRemoveLatency, hcMapStats.getRemoveOperationCount(), prevRemoveOpsCount);

        // Update timeStamp
        prevTimeStamp = timestamp;

        // Update prev values
        prevPutOpsCount = hcMapStats.getPutOperationCount();
        prevGetOpsCount = hcMapStats.getGetOperationCount();
        prevRemoveOpsCount = hcMapStats.getRemoveOperationCount();
        prevTotalPutLatency = hcMapStats.getTotalPutLatency();
        prevTotalGetLatency = hcMapStats.getTotalGetLatency();
        prevTotalRemoveLatency = hcMapStats.getTotalRemoveLatency();

        return stats;
    }

}
