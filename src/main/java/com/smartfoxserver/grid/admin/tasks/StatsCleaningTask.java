/*
 * Deletes Grid Dashboard statistics rows older than the configured number of history days. Each
 * run computes one cutoff in seconds and stores it in the threshold field. It then purges the
 * node, map and executor statistics tables in that order, each in its own transaction on a fresh
 * EntityManager. An exception in one purge skips the later ones for that run and is logged by run.
 */
package com.smartfoxserver.grid.admin.tasks;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.ExecutorStats;
import com.smartfoxserver.grid.admin.data.MapStats;
import com.smartfoxserver.grid.admin.data.NodeStats;
import com.smartfoxserver.v2.grid.IGridManager;

import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsCleaningTask implements Runnable
{
	private final Logger logger = LoggerFactory.getLogger(StatsCleaningTask.class);
	private final IGridManager gridManager = SFSGrid.manager();
	
	/**
	 * Seconds, not milliseconds. It is rewritten at the start of each run and read by all three
	 * clean methods, so they must be called after it is set.
	 */
	private long threshold; // unix timestamp

	@Override
	public void run()
	{
		try
		{
			long timestamp = System.currentTimeMillis();
			
			// Compute delete threshold.. timestamps older than this value will be deleted
			threshold = Math.floorDiv(timestamp - TimeUnit.DAYS.toMillis(gridManager.getGridSettings().statsHistoryDays), 1000L);
		
			cleanNodeStats();
			cleanMapStats();
			cleanExecutorStats();
		}
		catch (Throwable e)
		{
			logger.error("An unexpected error occurred while cleaning Grid Dashboard statistics", e);
		}
	}

	private void cleanNodeStats()
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();

			Query query = em.createQuery("DELETE FROM NodeStats ns WHERE ns.timestamp<:value");
			// Strict less-than: a row stamped exactly at the threshold is kept.
			query.setParameter("value", threshold);

			int deletedCount = query.executeUpdate();
			logger.debug("Grid Dashboard statistics cleaning task: removed " + deletedCount + " records from " + NodeStats.TABLE_NAME + " table");

			em.getTransaction().commit();
		}
		finally
		{
			// Still active only when an exception was thrown before commit. After the rollback and
			// close, that exception continues up to run.
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				logger.error("Transaction rollback due to error while cleaning grid nodes statistics");
			}

			em.close();
		}
	}

	private void cleanMapStats()
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();

			Query query = em.createQuery("DELETE FROM MapStats ms WHERE ms.timestamp<:value");
			query.setParameter("value", threshold);

			int deletedCount = query.executeUpdate();
			logger.debug("Grid Dashboard statistics cleaning task: removed " + deletedCount + " records from " + MapStats.TABLE_NAME + " table");

			em.getTransaction().commit();
		}
		finally
		{
			// Same rollback rule as for node statistics; the exception then reaches run, which
			// skips the executor cleanup.
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				logger.error("Transaction rollback due to error while cleaning grid maps statistics");
			}

			em.close();
		}
	}
	
	private void cleanExecutorStats()
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();

			Query query = em.createQuery("DELETE FROM ExecutorStats es WHERE es.timestamp<:value");
			query.setParameter("value", threshold);

			int deletedCount = query.executeUpdate();
			logger.debug("Grid Dashboard statistics cleaning task: removed " + deletedCount + " records from " + ExecutorStats.TABLE_NAME + " table");

			em.getTransaction().commit();
		}
		finally
		{
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				logger.error("Transaction rollback due to error while cleaning grid executors statistics");
			}

			em.close();
		}
	}
}
