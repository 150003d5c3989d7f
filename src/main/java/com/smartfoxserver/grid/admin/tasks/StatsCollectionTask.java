/*
 * Samples statistics of the local grid node, of every Hazelcast map and of every executor service,
 * and persists them as rows for the Grid Dashboard. Each run stores node, map and executor entries
 * in that order, each in its own transaction on a fresh EntityManager. One collector per map or
 * executor name is created on first sight and kept for the life of the task. An
 * ArithmeticException inside a store method rolls back only that step, and the rollback is logged
 * at debug level only. Any other exception ends the run early and is logged by run.
 */
package com.smartfoxserver.grid.admin.tasks;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.ExecutorStats;
import com.smartfoxserver.grid.admin.data.MapStats;
import com.smartfoxserver.grid.admin.data.NodeStats;
import com.smartfoxserver.grid.admin.tasks.statscollectors.ExecutorStatsCollector;
import com.smartfoxserver.grid.admin.tasks.statscollectors.MapStatsCollector;
import com.smartfoxserver.grid.admin.tasks.statscollectors.NodeStatsCollector;
import com.smartfoxserver.v2.grid.IGridManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsCollectionTask implements Runnable
{
	private final Logger logger = LoggerFactory.getLogger(StatsCollectionTask.class);

	private final IGridManager gridManager;
	private final NodeStatsCollector nodeStatsCollector;
	/**
	 * Keyed by distributed object name. Entries are added but never removed, so a collector stays
	 * here even after its map is gone.
	 */
	private final Map<String, MapStatsCollector> mapStatsCollectors;
	private final Map<String, ExecutorStatsCollector> execStatsCollectors;
	
	/**
	 * Shared by the store methods: set by logArithmeticException and reset in each finally. It
	 * therefore only silences the rollback error of the step that caught the exception.
	 */
	private boolean skipError = false;
	
	public StatsCollectionTask()
	{
		gridManager = SFSGrid.manager();
		nodeStatsCollector = new NodeStatsCollector(gridManager.getLocalNode());

		mapStatsCollectors = new ConcurrentHashMap<String, MapStatsCollector>();
		execStatsCollectors = new ConcurrentHashMap<String, ExecutorStatsCollector>();
	}

	@Override
	public void run()
	{
		try
		{
			storeNodeStats();
			storeMapStats();
			storeExecutorStats();
		}
		catch (Throwable t)
		{
			logger.error("An unexpected error occurred while collecting Grid Dashboard statistics", t);
		}
	}
	
	private void logArithmeticException(ArithmeticException e)
	{
		logger.debug("An arithmetic error occurred while collecting Grid Dashboard statistics, possibly due to computer wake up from sleep; can be ignored if this is the case", e);
		skipError = true;
	}

	private void storeNodeStats()
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();
			
			// If the collector throws, nothing is persisted. An ArithmeticException leaves the
			// transaction active, so the finally block rolls it back.
			NodeStats statsEntry = nodeStatsCollector.getStatsObject();
			em.persist(statsEntry);
			
			em.getTransaction().commit();
		}
		catch (ArithmeticException e)
		{
			logArithmeticException(e);
		}
		finally
		{
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();

				if (!skipError)
					logger.error("Transaction rollback due to error while saving node statistics");
			}

			em.close();
			// Reset whether or not an exception happened, so the next step starts with rollback
			// errors logged again.
			skipError = false;
		}
	}

	private void storeMapStats()
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();
			
			HazelcastInstance hc = SFSGrid.manager().getHC();
			// All distributed objects of the Hazelcast instance are scanned, and one MapStats row
			// is persisted per map, all in one transaction. An exception on any map discards the
			// rows of the others too.
			Collection<DistributedObject> distObjects = hc.getDistributedObjects();
			
			for (DistributedObject object : distObjects)
			{
				// We only collect map stats
				if (object instanceof IMap)
				{
					String mapName = object.getName();
					
					// Created once per map name and reused on every later run for that name.
					if (!mapStatsCollectors.containsKey(mapName))
						mapStatsCollectors.put(mapName, new MapStatsCollector(gridManager.getLocalNode(), mapName));
					
					MapStatsCollector mapStatsCollector = mapStatsCollectors.get(mapName);
					MapStats statsEntry = mapStatsCollector.getStatsObject(hc.getMap(mapName));
					
					em.persist(statsEntry);
				}
			}
				
			em.getTransaction().commit();
		}
		catch (ArithmeticException e)
		{
			logArithmeticException(e);
		}
		finally
		{
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				
				if (!skipError)
					logger.error("Transaction rollback due to error while saving maps statistics for node");
			}

			em.close();
			skipError = false;
		}
	}

	private void storeExecutorStats()
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();

			HazelcastInstance hc = SFSGrid.manager().getHC();
			Collection<DistributedObject> distObjects = hc.getDistributedObjects();

			for (DistributedObject object : distObjects)
			{
				// We only collect executor stats
				if (object instanceof IExecutorService)
				{
					String execName = object.getName();

					if (!execStatsCollectors.containsKey(execName))
						execStatsCollectors.put(execName, new ExecutorStatsCollector(gridManager.getLocalNode(), execName));

					ExecutorStatsCollector execStatsCollector = execStatsCollectors.get(execName);
					// One ExecutorStats row per executor service. All rows share the single
					// transaction committed below.
					ExecutorStats statsEntry = execStatsCollector.getStatsObject(hc.getExecutorService(execName));

					em.persist(statsEntry);
				}
			}

			em.getTransaction().commit();
		}
		catch (ArithmeticException e)
		{
			logArithmeticException(e);
		}
		finally
		{
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();

				if (!skipError)
					logger.error("Transaction rollback due to error while saving executors statistics for node");
			}

			em.close();
			skipError = false;
		}
	}
}
