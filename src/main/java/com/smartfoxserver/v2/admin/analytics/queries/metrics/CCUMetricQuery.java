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

/**
 * Reports the average and peak concurrent users (CCU) for a time window, optionally narrowed to
 * one zone.
 */
public class CCUMetricQuery extends BaseMetricQuery
{
	/**
	 * Creates a new metric query instance.
	 *
	 * @param reqHandler - the admin module request handler who created this instance
	 * @param conn - the database connection to use for the query
	 */
	public CCUMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}


	@Override
	String getMainQueryString(long from, long to)
	{
		// SELECT AVG(AVG_CCU), MAX(AVG_CCU) FROM STATS.CONCURRENT_USERS WHERE TIME_STAMP>=1487930400000 AND TIME_STAMP<=1488962287000 AND ZONE=''
		return String.format(
			"SELECT AVG(%s), MAX(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
			
			DBObjects.COL_AVERAGE_CCU, DBObjects.COL_AVERAGE_CCU,						// AVG, MAX columns
			DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS,				// FROM
			DBObjects.COL_TIMESTAMP, from,							// WHERE
			DBObjects.COL_TIMESTAMP, to,							// AND
			DBObjects.COL_ZONE, ""									// AND
		);
	}


	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName						= filter.getUtfString("name");
		String filterValue						= filter.getUtfString("value");
		String filterColumn						= null;
		
		// Only "zone" is recognised. Any other filter name leaves the column null and yields a
		// null query. A missing "name" key would throw here.
		if (filterName.equals("zone"))
		{
			filterColumn = DBObjects.COL_ZONE;
		}
		
		if (filterColumn != null)
		{
			return String.format(
				"SELECT AVG(%s), MAX(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
				
				DBObjects.COL_AVERAGE_CCU, DBObjects.COL_AVERAGE_CCU,							// AVG, MAX columns
				DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS,					// FROM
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
		long avg = 0;
		long peak = 0;
		
		// Only one row
		if (rs.next())
		{
			// getLong truncates the average. Rows averaging 10.7 report 10, and an empty window
			// gives NULL, which reads as 0.
			avg = rs.getLong(1);
			peak = rs.getLong(2);
		}
		
		String metricId = Metric.AVG_CCU.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, avg);
		
		metricId = Metric.PEAK_CCU.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, peak);
	}


	/**
	 * Creates the metric entry on first use, or reuses it so current and previous interval values
	 * share one object.
	 */
	private void setMetricValue(ISFSObject metricsContainer, String metricId, String valueType, long value)
	{
		ISFSObject metric = null;
		
		if (metricsContainer.containsKey(metricId))
			metric = metricsContainer.getSFSObject(metricId);
		else
			metric = new SFSObject();
		
		// Assign value to current or previous time interval
		metric.putLong(valueType, value);
		
		metricsContainer.putSFSObject(metricId, metric);
	}

}
