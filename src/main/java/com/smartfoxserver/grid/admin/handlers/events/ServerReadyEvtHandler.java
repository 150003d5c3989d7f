package com.smartfoxserver.grid.admin.handlers.events;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.tasks.StatsCleaningTask;
import com.smartfoxserver.grid.admin.tasks.StatsCollectionTask;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.ISFSEventListener;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.util.concurrent.TimeUnit;

/**
 * On server ready, starts periodic stats collection on every node and starts stats cleaning only
 * on the master node.
 */
public class ServerReadyEvtHandler extends BaseServerEventHandler
{

	private static final int		STATS_COLLECTION_TASK_INTERVAL	= 5; // seconds
	private static final TimeUnit	STATS_COLLECTION_TASK_TIME_UNIT	= TimeUnit.SECONDS;
	
	private static final int        STATS_CLEANING_TASK_INTERVAL	= 1;
	private static final TimeUnit	STATS_CLEANING_TASK_TIME_UNIT	= TimeUnit.DAYS;
	
	private SmartFoxServer sfs;
	
	public ServerReadyEvtHandler()
	{
		sfs = SmartFoxServer.getInstance();
	}
	
	@Override
	public void handleServerEvent(ISFSEvent event) throws SFSException
	{
		// If Node is master, start the stats cleaning task right away...
		if(SFSGrid.manager().isMaster())
		{
			// Cleaning runs only on the master, so the shared stats are purged by a single node.
			startStatsCleaningTask();
		}
		// ...if Node is not master, it should subscribe for event that will notify our Node promotion to the role of master
		else 
		{
			// Registered once at startup; a non-master node starts cleaning only when promoted, so
			// each promotion starts another cleaning task.
			sfs.getEventManager().addEventListener(SFSEventType.__GRID_NODE_BECOMES_MASTER, new ISFSEventListener()
			{
				
				@Override
				public void handleServerEvent(ISFSEvent evt) throws Exception 
				{
					startStatsCleaningTask();
				}
			});
		}
		
		// Remark: Tasks are synchronized to start at a multiple of the task interval according to system clock
		long timestampSec = Math.floorDiv(System.currentTimeMillis(), 1000);
		// Aligns the first run to the next multiple of the interval, for example 12 s past a
		// boundary of 10 gives a delay of 5 - (12 % 5) = 3. When already aligned the delay is a
		// full 5 s, never 0.
		long initDelay = STATS_COLLECTION_TASK_INTERVAL - (timestampSec % STATS_COLLECTION_TASK_INTERVAL);
		
		// The cast to int is safe because initDelay always lies between 1 and the interval.
		sfs.getTaskScheduler().scheduleAtFixedRate(new StatsCollectionTask(), (int) initDelay, STATS_COLLECTION_TASK_INTERVAL, 
			STATS_COLLECTION_TASK_TIME_UNIT);
	}

	private void startStatsCleaningTask() 
	{
		
		// Initial delay 0 purges immediately on startup or promotion, then repeats daily.
		sfs.getTaskScheduler().scheduleAtFixedRate(new StatsCleaningTask(), 0, STATS_CLEANING_TASK_INTERVAL, 
				STATS_CLEANING_TASK_TIME_UNIT);
		
		trace(ExtensionLogLevel.DEBUG, "Grid Dashboard statistics cleaning task activated; running every " + STATS_CLEANING_TASK_INTERVAL + " " 
		        + STATS_CLEANING_TASK_TIME_UNIT.toString().toLowerCase());
	}

}
