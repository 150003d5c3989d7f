/*
 * Builds the SQL for the average visit duration chart: for each time bucket it divides the summed
 * duration column by the summed counter column of the table named by DBObjects.TAB_LOGOUT. The
 * base class execute calls getQueryString, runs the returned string and reads the X bucket and Y
 * value columns. A null return makes execute skip the chart. A filter can narrow rows by country,
 * by zone, or by client platform with an optional version.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class AvgVisitDurationChartQuery extends BaseChartQuery
{

	public AvgVisitDurationChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	/**
	 * from and to are epoch milliseconds, and both bounds are inclusive. The SQL divides the
	 * timestamp by 1000 only inside the bucket expression. By the time timeUnit reaches this
	 * method, execute has already doubled its single quotes.
	 */
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		// No filter
		
		if (filter == null)
		{
			// The unfiltered query spans every row in range, across all countries, zones and
			// clients.
			return String.format(
				"SELECT "
					+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s)/SUM(%s) AS %s "
					+ "FROM %s.%s "
					+ "WHERE %s>=%s AND %s<=%s "
					+ "GROUP BY %s",
					DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
					DBObjects.COL_DURATION, DBObjects.COL_COUNTER, Y_AXIS,
					DBObjects.SCHEMA, DBObjects.TAB_LOGOUT,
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
			
			// Up to two column and value pairs are collected. Only the client filter sets the
			// second pair, and only when a version is present.
			String colNameFilter1 = null;
			String colValFilter1 = null;
			String colNameFilter2 = null;
			String colValFilter2 = null;

			// A null filter name throws here, because equals is called on it.
			if (filterName.equals(BaseQuery.FILTER_COUNTRY))
			{
				// Country filter
				colNameFilter1 = DBObjects.COL_COUNTRY;
				colValFilter1 = filterValue;
			}
			else if (filterName.equals(BaseQuery.FILTER_ZONE))
			{
				// Zone filter
				colNameFilter1 = DBObjects.COL_ZONE;
				colValFilter1 = filterValue;
			}
			else if (filterName.equals(BaseQuery.FILTER_CLIENT))
			{
				// Platform filter
				
				String[] client = StringUtils.split(filterValue, FILTER_SUB_SEPARATOR, 2);				
				// StringUtils.split keeps at most two parts, so any further separators stay inside
				// the version. A null value makes split return null, and an empty value gives an
				// empty array, so client[0] throws in both cases.
				colNameFilter1 = DBObjects.COL_CLIENT_PLATFORM;
				colValFilter1 = client[0];

				if (client.length > 1)
				{
					colNameFilter2 = DBObjects.COL_CLIENT_VERSION;
					colValFilter2 = client[1];
				}
				
			}
			
			// Stays null for any filter name other than country, zone or client, and then no chart
			// is built.
			if (colNameFilter1 != null)
			{
				// Check for secondary filter
				
				if (colNameFilter2 == null)
				{
					// Average duration is summed duration over summed count per bucket, so 300
					// over 3 visits gives 100.
					return String.format(
						"SELECT "
							+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s)/SUM(%s) AS %s "
							+ "FROM %s.%s "
							+ "WHERE %s>=%s AND %s<=%s "
							+ "AND %s='%s' "
							+ "GROUP BY %s",
						DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
						DBObjects.COL_DURATION, DBObjects.COL_COUNTER, Y_AXIS,
						DBObjects.SCHEMA, DBObjects.TAB_LOGOUT,
						DBObjects.COL_TIMESTAMP, from,
						DBObjects.COL_TIMESTAMP, to,
						colNameFilter1, colValFilter1.replace("'", "''"),
						X_AXIS
					);
				}
				else
				{
					// Platform and version must both match. A platform-only value takes the branch
					// above and counts every version.
					return String.format(
						"SELECT "
							+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s)/SUM(%s) AS %s "
							+ "FROM %s.%s "
							+ "WHERE %s>=%s AND %s<=%s "
							+ "AND %s='%s' "
							+ "AND %s='%s' "
							+ "GROUP BY %s",
						DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
						DBObjects.COL_DURATION, DBObjects.COL_COUNTER, Y_AXIS,
						DBObjects.SCHEMA, DBObjects.TAB_LOGOUT,
						DBObjects.COL_TIMESTAMP, from,
						DBObjects.COL_TIMESTAMP, to,
						colNameFilter1, colValFilter1.replace("'", "''"),
						colNameFilter2, colValFilter2.replace("'", "''"),
						X_AXIS
					);
				}
				
			}
			else
			{
				// Unknown filter
				return null;
			}

		}

	}

}
