/*
 * Sums room-join counters over a time range, optionally limited to one country or zone, and stores
 * the total as one metric. The main or filtered query builder supplies the statement, and
 * processResultSet writes the value under valueType in the shared container.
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

public class RoomJoinsMetricQuery extends BaseMetricQuery
{
	public RoomJoinsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}


	@Override
	String getMainQueryString(long from, long to)
	{
		// SELECT SUM(COUNTER) FROM STATS.ROOM_JOINED WHERE TIME_STAMP>=1487936298000 AND TIME_STAMP<=1488962287000
		return String.format(
			"SELECT SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s",
			
			DBObjects.COL_COUNTER,							// SUM column
			DBObjects.SCHEMA, DBObjects.TAB_ROOM_JOINED,				// FROM
			DBObjects.COL_TIMESTAMP, from,					// WHERE
			DBObjects.COL_TIMESTAMP, to					// AND
		);
	}


	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName						= filter.getUtfString("name");
		String filterValue						= filter.getUtfString("value");
		String filterColumn						= null;
		
		// Only "country" and "zone" map to a column; any other filter name leaves it null and gets
		// no query.
		if (filterName.equals("country"))
		{
			filterColumn = DBObjects.COL_COUNTRY;
		}
		else if (filterName.equals("zone"))
		{
			filterColumn = DBObjects.COL_ZONE;
		}
		
		if (filterColumn != null)
		{
			// Doubling single quotes keeps the filter value inside its SQL literal.
			return String.format(
				"SELECT SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
				
				DBObjects.COL_COUNTER,										// SUM column
				DBObjects.SCHEMA, DBObjects.TAB_ROOM_JOINED,							// FROM
				DBObjects.COL_TIMESTAMP, from,								// WHERE
				DBObjects.COL_TIMESTAMP, to,								// AND
				filterColumn, filterValue.replace("'", "''")	// AND
			);
		}
		
		return null;
	}


	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		// The ROOM_JOINS metric is written whether or not reqMetricIds contains it.
		String metricId = Metric.ROOM_JOINS.getValue();
		ISFSObject metric = null;
		
		if (metricsContainer.containsKey(metricId))
			metric = metricsContainer.getSFSObject(metricId);
		else
			metric = new SFSObject();
		
		// SUM without GROUP BY returns one row; when no rows match it is SQL NULL, read by getLong
		// as 0, and the value is stored as a double.
		metric.putDouble(valueType, rs.next() ? rs.getLong(1) : 0);
		
		metricsContainer.putSFSObject(metricId, metric);
	}

}
