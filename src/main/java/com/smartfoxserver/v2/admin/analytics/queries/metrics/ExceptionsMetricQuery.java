/*
 * Turns exception counters for a time range into two metrics, the total count and the number of
 * distinct exceptions, optionally narrowed by an "exception" filter. getMainQueryString builds the
 * unfiltered statement and getFilteredQueryString the filtered one. Both select the same two
 * aliased columns. processResultSet reads them by alias from a single row. It then writes each
 * requested metric into the shared container through setMetricValue, keyed by valueType inside
 * each metric object.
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

public class ExceptionsMetricQuery extends BaseMetricQuery
{
	/**
	 * These aliases appear in the SELECT text and are also used to read columns by name in
	 * processResultSet, so both places must stay in step.
	 */
	private final static String TOTAL_EXCEPTIONS		= "TOTAL_EXCEPTIONS";
	private final static String UNIQUE_EXCEPTIONS		= "UNIQUE_EXCEPTIONS";
	
	
	public ExceptionsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}
	

	@Override
	String getMainQueryString(long from, long to)
	{
		// SELECT SUM(COUNTER) AS TOTAL_EXCEPTIONS, COUNT(DISTINCT EXCEPTION) AS UNIQUE_EXCEPTIONS FROM STATS.EXCEPTION WHERE TIME_STAMP>=1488022671000 AND TIME_STAMP<=1488963044000
		return String.format(
			"SELECT SUM(%s) AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s",
			
			DBObjects.COL_COUNTER, TOTAL_EXCEPTIONS,				// SUM, alias
			DBObjects.COL_EXCEPTION, UNIQUE_EXCEPTIONS,				// COUNT, alias		
			DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,						// FROM
			DBObjects.COL_TIMESTAMP, from,							// WHERE
			DBObjects.COL_TIMESTAMP, to							// AND
		);
	}
	

	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName						= filter.getUtfString("name");
		String filterValue						= filter.getUtfString("value");
		
		String filterColumn1					= null;
		String filterValue1						= null;
		String filterColumn2					= null;
		String filterValue2						= null;
		
		
		// Composite filter: Type + Id
		if (filterName.equals("exception"))
		{
			// Splitting at most into two parts keeps any later colons in the second part: "A:B:C"
			// gives type "A" and exception "B:C", while "A" alone gives one part and only the type
			// condition.
			String[] client = StringUtils.split(filterValue, ":", 2);
			
			filterColumn1 = DBObjects.COL_EXCEPTION_TYPE;
			filterValue1 = client[0];
			
			if (client.length > 1)
			{
				filterColumn2 = DBObjects.COL_EXCEPTION;
				filterValue2 = client[1];
			}
		}
		
		
		// Only the "exception" filter sets a first column, so every other filter name falls
		// through to the null return.
		if (filterColumn1 != null)
		{
			// Quotes inside filter values are doubled so they stay within the SQL string literal,
			// e.g. it's becomes 'it''s'.
			if (filterColumn2 == null)
			{
				// SELECT SUM(COUNTER) AS TOTAL_EXCEPTIONS, COUNT(DISTINCT EXCEPTION) AS UNIQUE_EXCEPTIONS FROM STATS.EXCEPTION WHERE TIME_STAMP>=1488022671000 AND TIME_STAMP<=1488963044000 AND TYPE='c:javascript'
				return String.format(
					"SELECT SUM(%s) AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
					
					DBObjects.COL_COUNTER, TOTAL_EXCEPTIONS,						// SUM, alias
					DBObjects.COL_EXCEPTION, UNIQUE_EXCEPTIONS,						// COUNT, alias		
					DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,								// FROM
					DBObjects.COL_TIMESTAMP, from,									// WHERE
					DBObjects.COL_TIMESTAMP, to,									// AND
					filterColumn1, filterValue1.replace("'", "''")		// AND
				);
			}
			else
			{
				// SELECT SUM(COUNTER) AS TOTAL_EXCEPTIONS, COUNT(DISTINCT EXCEPTION) AS UNIQUE_EXCEPTIONS FROM STATS.EXCEPTION WHERE TIME_STAMP>=1488022671000 AND TIME_STAMP<=1488963044000 AND TYPE='c:javascript' AND EXCEPTION='34:fixed'
				return String.format(
					"SELECT SUM(%s) AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s'",
					
					DBObjects.COL_COUNTER, TOTAL_EXCEPTIONS,						// SUM, alias
					DBObjects.COL_EXCEPTION, UNIQUE_EXCEPTIONS,						// COUNT, alias		
					DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,								// FROM
					DBObjects.COL_TIMESTAMP, from,									// WHERE
					DBObjects.COL_TIMESTAMP, to,									// AND
					filterColumn1, filterValue1.replace("'", "''"),		// AND
					filterColumn2, filterValue2.replace("'", "''")		// AND
				);
			}
		}
		
		// Null tells the caller this filter name has no query for this metric.
		return null;
	}
	

	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		// Kept as doubles because setMetricValue stores doubles; when SUM matches no rows it
		// yields SQL NULL, which getLong returns as 0.
		double unique	= 0;
		double total	= 0;
		
		// Single row
		if (rs.next())
		{
			total	= rs.getLong(TOTAL_EXCEPTIONS);
			unique	= rs.getLong(UNIQUE_EXCEPTIONS);
		}
		
		String metricId = Metric.EXCEPTIONS.getValue();
		
		// Both values come from the same row, but each is written only if its metric id was
		// requested.
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, total);
		
		metricId = Metric.UNIQUE_EXCEPTIONS.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, unique);
	}


	/**
	 * Reuses the metric's existing object when present, so values already stored under other
	 * valueType keys survive and this call only adds or overwrites its own key.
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
