/*
 * Computes the average visit duration as total logout duration divided by total logout count over
 * a time range, optionally narrowed by a country, zone or client filter. BaseMetricQuery.execute
 * calls getMainQueryString for the main and compare ranges and getFilteredQueryString for the
 * filtered ones. It runs each SQL string and passes the result set to processResultSet with a
 * value type key. Each call writes one long into the same metric object under that key, so up to
 * four results gather in one container entry.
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

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of query class for the Metric 'Avg. Visit Duration'.
 * 
 */
public class AvgVisitDurationMetricQuery extends BaseMetricQuery
{
	public AvgVisitDurationMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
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
				DBObjects.TAB_LOGOUT,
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
		
		String filterColumn1 = null;
		String filterValue1 = null;
		String filterColumn2 = null;
		String filterValue2 = null;
		
		// A null name throws at this equals call. Any name other than country, zone or client
		// leaves filterColumn1 null, so the method returns null and the base class skips the
		// query.
		if (filterName.equals("country"))
		{
			filterColumn1 = DBObjects.COL_COUNTRY;
			filterValue1 = filterValue;
		}
		else if (filterName.equals("zone"))
		{
			filterColumn1 = DBObjects.COL_ZONE;
			filterValue1 = filterValue;
		}
		else if (filterName.equals("client"))
		{
			// A client filter has the form "platform:version", split into at most two parts.
			// Without a colon only the platform is matched.
			String[] client = StringUtils.split(filterValue, ":", 2);
			
			filterColumn1 = DBObjects.COL_CLIENT_PLATFORM;
			// An empty filterValue yields an empty array from split, so client[0] would throw.
			filterValue1 = client[0];
			
			if (client.length > 1)
			{
				filterColumn2 = DBObjects.COL_CLIENT_VERSION;
				filterValue2 = client[1];
			}
		}
		
		if (filterColumn1 != null)
		{
			// Only a client filter with a version part sets filterColumn2, which adds a second
			// equality condition. Example: "web:2" matches platform web and version 2.
			if (filterColumn2 == null)
			{
				// Single quotes in the value are doubled so that it stays one SQL string literal.
				return String.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
					DBObjects.COL_DURATION,
					DBObjects.COL_COUNTER,
					DBObjects.SCHEMA,
					DBObjects.TAB_LOGOUT,
					DBObjects.COL_TIMESTAMP,
					from,
					DBObjects.COL_TIMESTAMP,
					to,
					filterColumn1,
					filterValue1.replace("'", "''")
					);
			}
			else
			{
				return String.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s'",
						DBObjects.COL_DURATION,
						DBObjects.COL_COUNTER,
						DBObjects.SCHEMA,
						DBObjects.TAB_LOGOUT,
						DBObjects.COL_TIMESTAMP,
						from,
						DBObjects.COL_TIMESTAMP,
						to,
						filterColumn1,
						filterValue1.replace("'", "''"),
						filterColumn2,
						filterValue2.replace("'", "''")
						);
			}
		}
		else
			return null;
	}

	/**
	 * The aggregate query without grouping returns one row. getLong drops any fraction of the
	 * average. When no logout rows match, or the counts sum to zero, the average is null and reads
	 * as 0.
	 */
	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		String metricId = Metric.AVG_VISIT_DURATION.getValue();
		
		// Create or get the metric object
		ISFSObject metric = null;
		
		// Reusing an existing entry keeps values that earlier calls wrote under other value types.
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
