/*
 * Sums room-creation counters over a time range, split into game and non-game rooms, optionally
 * limited to one zone. The grouped query returns up to one row per IS_GAME value. processResultSet
 * combines these rows into a total and a game-room percentage. Each requested metric is stored
 * under valueType in the shared container.
 */
package com.smartfoxserver.v2.admin.analytics.queries.metrics;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.Metric;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class RoomsCreatedMetricQuery extends BaseMetricQuery
{
	public RoomsCreatedMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}


	/**
	 * Ordering by the flag puts the non-game row first, but processResultSet relies on each row's
	 * flag, not its position.
	 */
	@Override
	String getMainQueryString(long from, long to)
	{
		// SELECT SUM(COUNTER), IS_GAME FROM STATS.ROOM_CREATED WHERE TIME_STAMP>=1487936298000 AND TIME_STAMP<=1488962287000 GROUP BY IS_GAME ORDER BY IS_GAME ASC
		return String.format(
			"SELECT SUM(%s), IS_GAME FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s ORDER BY %s ASC",
			
			DBObjects.COL_COUNTER,										// SUM column
			DBObjects.SCHEMA, DBObjects.TAB_ROOM_CREATED,						// FROM
			DBObjects.COL_TIMESTAMP, from,								// WHERE
			DBObjects.COL_TIMESTAMP, to,								// AND
			DBObjects.COL_IS_GAME,										// GROUP BY
			DBObjects.COL_IS_GAME										// ORDER BY
		);
	}


	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName						= filter.getUtfString("name");
		String filterValue						= filter.getUtfString("value");
		String filterColumn						= null;
		
		// Only "zone" is accepted as a filter here; other names return null.
		if (filterName.equals("zone"))
		{
			filterColumn = DBObjects.COL_ZONE;
		}
		
		if (filterColumn != null)
		{
			return String.format(
				"SELECT SUM(%s), IS_GAME FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s ORDER BY %s ASC",
				
				DBObjects.COL_COUNTER,										// SUM column
				DBObjects.SCHEMA, DBObjects.TAB_ROOM_CREATED,						// FROM
				DBObjects.COL_TIMESTAMP, from,								// WHERE
				DBObjects.COL_TIMESTAMP, to,								// AND
				filterColumn, filterValue.replace("'", "''"),	// AND
				DBObjects.COL_IS_GAME,										// GROUP BY
				DBObjects.COL_IS_GAME										// ORDER BY
			);
		}
		
		return null;
	}


	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		double regular		= 0;
		double game			= 0;
		double total		= 0;
		double gamePerc		= 0;
		
		// One row per IS_GAME group: each row's count goes where its flag says
		while (rs.next())
		{
			if (rs.getBoolean(2))
				game = rs.getLong(1);
			else
				regular = rs.getLong(1);
		}
		
		// Example: 30 regular and 10 game rooms give total 40 and gamePerc (10 / 40) * 100 = 25.
		total = regular + game;
		
		// With no rooms the percentage would be 0 / 0, so -1 is stored instead as a marker for no
		// data.
		if (total > 0)
			gamePerc = (game / total) * 100;
		else
			gamePerc = -1;
		
		String metricId = Metric.ROOMS_CREATED.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, total);
		
		metricId = Metric.PERC_GAME_ROOMS.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, gamePerc);
	}


	/**
	 * Merges into the metric's existing object so entries under other valueType keys are kept.
	 */
	private void setMetricValue(ISFSObject metricsContainer, String metricId, String valueType, double value)
	{
		ISFSObject metric = null;
		
		if (metricsContainer.containsKey(metricId))
			metric = metricsContainer.getSFSObject(metricId);
		else
			metric = new SFSObject();
		
		// Assign value to current or previous time interval
		metric.putDouble(valueType, value);
		
		metricsContainer.putSFSObject(metricId, metric);
	}

}
