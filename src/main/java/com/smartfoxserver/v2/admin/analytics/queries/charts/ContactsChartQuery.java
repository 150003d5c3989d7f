/*
 * Builds the SQL for the connections chart by summing the counter column of the connection table
 * per time bucket, between inclusive millisecond bounds. The base class execute runs the string
 * and maps each X bucket to its Y sum. Returning null tells execute to skip the chart. The only
 * filter supported is an optional country filter.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

public class ContactsChartQuery extends BaseChartQuery
{
	public ContactsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	/**
	 * timeUnit goes into a quoted literal after execute has doubled its quotes. from and to are
	 * compared directly against the timestamp column and are divided by 1000 only inside the
	 * bucket expression.
	 */
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		// No filter
		
		if (filter == null)
		{
			return String.format(
				"SELECT "
					+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s "
					+ "FROM %s.%s "
					+ "WHERE %s>=%s AND %s<=%s "
					+ "GROUP BY %s",
					DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
					DBObjects.COL_COUNTER, Y_AXIS,
					DBObjects.SCHEMA, DBObjects.TAB_CONNECTION,
					DBObjects.COL_TIMESTAMP, from,
					DBObjects.COL_TIMESTAMP, to,
					X_AXIS
				);
		}
		else
		{
			// Complex filter: [name | value]
			
			String filterName = filter.getUtfString(BaseQuery.FILTERNAME);
			String filterValue = filter.getUtfString(BaseQuery.FILTERVALUE);
			// A null filter value gets past this point but throws when its quotes are doubled
			// below.
			String colNameFilter = null;
			
			// Country is the only filter this chart accepts; any other name gives no query.
			if (filterName.equals(BaseQuery.FILTER_COUNTRY))
			{
				colNameFilter = DBObjects.COL_COUNTRY;
			}
			
			if (colNameFilter != null)
			{
				// Sums connection counters per time bucket for the single country given.
				return String.format(
					"SELECT "
						+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s " 
						+ "FROM %s.%s "
						+ "WHERE %s>=%s AND %s<=%s "
						+ "AND %s='%s' "
						+ "GROUP BY %s",
					DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
					DBObjects.COL_COUNTER, Y_AXIS,
					DBObjects.SCHEMA, DBObjects.TAB_CONNECTION,
					DBObjects.COL_TIMESTAMP, from,
					DBObjects.COL_TIMESTAMP, to,
					colNameFilter, filterValue.replace("'", "''"),
					X_AXIS
				);
			}
			else
			{
				// Unknown filter
				return null;
			}

		}

	}

}
