/*
 * Builds the SQL for the new visits chart by summing the visit counter per time bucket. Only visit
 * rows with a matching users-table row in the same range are included. Country, zone and client
 * filters add equality conditions on the visit rows. The base class execute runs the string, maps
 * each X bucket to its Y sum, and skips the chart when this method returns null for an unknown
 * filter name.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class NewVisitsChartQuery extends BaseChartQuery
{

	public NewVisitsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	/**
	 * SUM adds every matching visit row, so a user who visits twice in one bucket adds both
	 * counters. For example, counters 1 and 1 give 2.
	 */
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		// No filter
		if (filter == null)
		{
			// Sums visit counters, but only for rows whose (timestamp, username, zone) also
			// appears in USERS within the same range, which marks a visit as new.
			return String.format(
					"SELECT "
					+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s "
					+ "FROM %s.%s T1 "
					+ "WHERE %s>=%s AND %s<=%s "
					+ "AND (T1.%s, T1.%s, T1.%s) IN (SELECT %s,%s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) "
					+ "GROUP BY %s",
					DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
					DBObjects.COL_COUNTER, Y_AXIS,
					DBObjects.SCHEMA, DBObjects.TAB_VISIT,
					DBObjects.COL_TIMESTAMP, from,
					DBObjects.COL_TIMESTAMP, to,
					DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
					DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
					DBObjects.SCHEMA, DBObjects.TAB_USERS,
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
			
			// A known filter name always sets the first column and value. The second pair is set
			// only for a client value that includes a version.
			String colNameFilter1 = null;
			String colValFilter1 = null;
			String colNameFilter2 = null;
			String colValFilter2 = null;

			// A null filter name throws NullPointerException here.
			if (filterName.equals(BaseQuery.FILTER_COUNTRY))
			{
				// Country filter
				colNameFilter1 = DBObjects.COL_COUNTRY;
				// A null value is accepted here but throws once replace doubles its quotes.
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
				// A client value with no sub-separator yields one part, so only the platform is
				// matched and every version is summed. A null or empty value leaves no client[0],
				// so it throws.
				colNameFilter1 = DBObjects.COL_CLIENT_PLATFORM;
				colValFilter1 = client[0];

				if (client.length > 1)
				{
					colNameFilter2 = DBObjects.COL_CLIENT_VERSION;
					colValFilter2 = client[1];
				}
			}
			
			// Stays null for filter names the chart does not know, and then no query is made.
			if (colNameFilter1 != null)
			{
				if (colNameFilter2 == null)
				{
					// Country, zone or platform alone is matched on the visit rows, with its
					// quotes doubled. The users subquery keeps the same time bounds.
					return String.format(
							"SELECT "
							+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s "
							+ "FROM %s.%s T1 "
							+ "WHERE %s>=%s AND %s<=%s "
							+ "AND %s='%s' "
							+ "AND (T1.%s, T1.%s, T1.%s) IN (SELECT %s,%s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) "
							+ "GROUP BY %s",
							DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
							DBObjects.COL_COUNTER, Y_AXIS,
							DBObjects.SCHEMA, DBObjects.TAB_VISIT,
							DBObjects.COL_TIMESTAMP, from,
							DBObjects.COL_TIMESTAMP, to,
							colNameFilter1, colValFilter1.replace("'", "''"),
							DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
							DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
							DBObjects.SCHEMA, DBObjects.TAB_USERS,
							DBObjects.COL_TIMESTAMP, from,
							DBObjects.COL_TIMESTAMP, to,
							X_AXIS
						);
				}
				else
				{
					// Both the platform and version conditions apply to the outer VISIT rows only.
					return String.format(
							"SELECT "
							+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s "
							+ "FROM %s.%s T1 "
							+ "WHERE %s>=%s AND %s<=%s "
							+ "AND %s='%s' "
							+ "AND %s='%s' "
							+ "AND (T1.%s, T1.%s, T1.%s) IN (SELECT %s,%s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) "
							+ "GROUP BY %s",
							DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
							DBObjects.COL_COUNTER, Y_AXIS,
							DBObjects.SCHEMA, DBObjects.TAB_VISIT,
							DBObjects.COL_TIMESTAMP, from,
							DBObjects.COL_TIMESTAMP, to,
							colNameFilter1, colValFilter1.replace("'", "''"),
							colNameFilter2, colValFilter2.replace("'", "''"),
							DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
							DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
							DBObjects.SCHEMA, DBObjects.TAB_USERS,
							DBObjects.COL_TIMESTAMP, from,
							DBObjects.COL_TIMESTAMP, to,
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
