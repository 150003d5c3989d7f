/*
 * Computes the average room duration as SUM(duration)/SUM(counter) over room-removal records
 * within a timestamp range. The filtered variant supports only the "zone" filter and returns null
 * for any other filter, so BaseMetricQuery skips that pass. processResultSet writes the single
 * value into the metric object under the pass name, merging with the values from earlier passes.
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

/**
 * Implementation of query class for the Metric 'Avg. Room Duration'.
 * 
 */
public class AvgRoomDurationMetricQuery extends BaseMetricQuery
{
	public AvgRoomDurationMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		return String.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s",
				DBObjects.COL_DURATION,
				DBObjects.COL_COUNTER,
				DBObjects.SCHEMA,
				DBObjects.TAB_ROOM_REMOVED,
				DBObjects.COL_TIMESTAMP,
				from,
				DBObjects.COL_TIMESTAMP,
				to
				);
	}
	
	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName = filter.getUtfString("name");
		String filterValue = filter.getUtfString("value");
		
		String filterColumn = null;
		
		// Only the name "zone" maps to a column. Any other filter name leaves filterColumn null.
		if (filterName.equals("zone"))
			filterColumn = DBObjects.COL_ZONE;
		
		if (filterColumn != null)
		{
			return String.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
					DBObjects.COL_DURATION,
					DBObjects.COL_COUNTER,
					DBObjects.SCHEMA,
					DBObjects.TAB_ROOM_REMOVED,
					DBObjects.COL_TIMESTAMP,
					from,
					DBObjects.COL_TIMESTAMP,
					to,
					filterColumn,
					filterValue.replace("'", "''")
					);
		}
		else
			return null;
	}

	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		String metricId = Metric.AVG_ROOM_DURATION.getValue();
		
		// Create or get the metric object
		ISFSObject metric = null;
		
		// The existing object is reused so that the main, main_f, comp and comp_f values collect
		// in one metric object across passes.
		if (metricsContainer.containsKey(metricId))
			metric = metricsContainer.getSFSObject(metricId);
		else
			metric = new SFSObject();
		
		// Set the value
		metric.putLong(valueType, rs.next() ? rs.getLong(1) : 0);
		
		// Put the metric object into the container object
		metricsContainer.putSFSObject(metricId, metric);
	}
}
