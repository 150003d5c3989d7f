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
 * Reports the total connection count for a time window, optionally narrowed to one country.
 */
public class ContactsMetricQuery extends BaseMetricQuery
{
	/**
	 * Creates a new metric query instance.
	 *
	 * @param reqHandler - the admin module request handler who created this instance
	 * @param conn - the database connection to use for the query
	 */
	public ContactsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}


	@Override
	String getMainQueryString(long from, long to)
	{
		// SELECT SUM(COUNTER) FROM STATS.CONNECTION WHERE TIME_STAMP>=1487930400000 AND TIME_STAMP<=1488962287000
		return String.format(
			"SELECT SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s",
			
			DBObjects.COL_COUNTER,							// SUM column
			DBObjects.SCHEMA, DBObjects.TAB_CONNECTION,				// FROM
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
		
		// Only "country" is a supported filter here. Anything else returns null.
		if (filterName.equals("country"))
		{
			filterColumn = DBObjects.COL_COUNTRY;
		}
		
		if (filterColumn != null)
		{
			return String.format(
				"SELECT SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
				
				DBObjects.COL_COUNTER,										// SUM column
				DBObjects.SCHEMA, DBObjects.TAB_CONNECTION,							// FROM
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
		String metricId = Metric.CONTACTS.getValue();
		ISFSObject metric = null;
		
		if (metricsContainer.containsKey(metricId))
			metric = metricsContainer.getSFSObject(metricId);
		else
			metric = new SFSObject();
		
		// SUM over no rows yields NULL, which getLong reads as 0. The value stays 0 if no row
		// comes back at all.
		metric.putLong(valueType, rs.next() ? rs.getLong(1) : 0);
		
		metricsContainer.putSFSObject(metricId, metric);
	}
}
