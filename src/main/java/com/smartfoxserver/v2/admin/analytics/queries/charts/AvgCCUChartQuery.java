/*
 * Builds the SQL text for an average concurrent-users chart. The rows between two millisecond
 * timestamps are bucketed by a truncation unit and averaged per bucket. The result has X and Y
 * columns that BaseChartQuery reads back. A null filter selects rows whose zone column is empty. A
 * zone filter selects one zone by name. Any other filter name yields null, and the chart is then
 * skipped.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

public class AvgCCUChartQuery extends BaseChartQuery
{
	public AvgCCUChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		// No filter
		
		if (filter == null)
		{
			// The timestamp column holds milliseconds, as the from and to bounds compared to it
			// are. Dividing by 1000 gives seconds for the conversion, and TRUNC then rounds each
			// value down to the start of its timeUnit bucket.
			return String.format(
				"SELECT "
					+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, AVG(%s) AS %s "
					+ "FROM %s.%s "
					+ "WHERE %s>=%s AND %s<=%s "
					+ "AND %s='' "
					+ "GROUP BY %s",
					DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS, DBObjects.COL_AVERAGE_CCU, Y_AXIS, DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS,
					DBObjects.COL_TIMESTAMP, from,
					DBObjects.COL_TIMESTAMP, to,
					DBObjects.COL_ZONE,
					X_AXIS
				);
		}
		else
		{
			// Complex filter: [name | value]
			
			String filterName = filter.getUtfString(BaseQuery.FILTERNAME);
			String filterValue = filter.getUtfString(BaseQuery.FILTERVALUE);
			String colNameFilter = null;
			
			// Zone is the only filter name mapped to a column, so country, client or exception
			// filters fall through to null.
			if (filterName.equals(BaseQuery.FILTER_ZONE))
			{
				colNameFilter = DBObjects.COL_ZONE;
			}
			
			if (colNameFilter != null)
			{
				// Single quotes in the filter value are doubled so that the value stays inside its
				// SQL string literal.
				return String.format(
					"SELECT "
						+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, AVG(%s) AS %s " 
						+ "FROM %s.%s "
						+ "WHERE %s>=%s AND %s<=%s "
						+ "AND %s='%s' "
						+ "GROUP BY %s",
					DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS, DBObjects.COL_AVERAGE_CCU, Y_AXIS, DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS,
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
