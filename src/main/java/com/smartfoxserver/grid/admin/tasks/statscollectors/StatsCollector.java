/*
 * Base for the grid stats collectors, holding the local node's identity and the previous sample
 * time shared by the rate calculations.
 */
package com.smartfoxserver.grid.admin.tasks.statscollectors;

import com.smartfoxserver.grid.model.IGridNode;

abstract public class StatsCollector
{
    protected final String nodeName;
    protected final int nodeType;
    protected final String nodeGroup;

    protected long prevTimeStamp = 0;

    public StatsCollector(IGridNode localNode)
    {
        nodeName = localNode.getNodeName();
        nodeType = localNode.getType();
        nodeGroup = localNode.getGroup();
    }

    protected double roundToDecimals(double d, int c)
    {
        // The int cast truncates toward zero, so 3.47 with one decimal gives 3.4 and -3.47 gives
        // -3.4.
        int temp = (int) (d * Math.pow(10, c));
        return temp / Math.pow(10, c);
    }

    protected long getAvgLatency(long currTotalLatency, long prevTotalLatency, long currCount, long prevCount)
    {
        // Long division truncates the average, and with no new operations the result is 0.
        if (currCount > prevCount) return Math.round((currTotalLatency - prevTotalLatency) / (currCount - prevCount));

        return 0;
    }
}
