/*
 * Builds the SQL for the exceptions chart by summing the counter column of the exception table per
 * truncated time bucket, within an inclusive millisecond range. The only filter name accepted is
 * the exception filter, which narrows rows by exception type and optionally by one exception. Any
 * other name returns null, and the base class execute treats that as no chart.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class ExceptionsChartQuery extends BaseChartQuery
{
	public ExceptionsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	/**
	 * from and to are compared as raw milliseconds against the timestamp column, while the bucket
	 * expression divides the timestamp by 1000 first. For example, 90000 ms becomes 90 seconds
	 * before truncation to timeUnit.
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
					DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,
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
			
			String colNameFilter1 = null;
			String colValFilter1 = null;
			String colNameFilter2 = null;
			String colValFilter2 = null;

			// The value has the form type[:exception]; the part after the first colon narrows the
			// query to one exception.
			if (filterName.equals(BaseQuery.FILTER_EXCEPTION))
			{
				// Exception filter
				
				String[] client = StringUtils.split(filterValue, FILTER_SUB_SEPARATOR, 2);				
				// StringUtils.split returns at most two parts and skips empty pieces. An empty
				// value, or one made only of separators, leaves client empty, so client[0] throws.
				// A null value fails at the same index.
				colNameFilter1 = DBObjects.COL_EXCEPTION_TYPE;
				colValFilter1 = client[0];

				// A type-only value gives one part, and the query then sums every exception of
				// that type.
				if (client.length > 1)
				{
					colNameFilter2 = DBObjects.COL_EXCEPTION;
					colValFilter2 = client[1];
				}
				
			}
			
			// Stays null unless the filter name is exception, and then the method returns null.
			if (colNameFilter1 != null)
			{
				// Check for secondary filter
				
				if (colNameFilter2 == null)
				{
					// Filter by type only
					
					return String.format(
						"SELECT "
							+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s "
							+ "FROM %s.%s "
							+ "WHERE %s>=%s AND %s<=%s "
							+ "AND %s='%s' "
							+ "GROUP BY %s",
							DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
							DBObjects.COL_COUNTER, Y_AXIS,
							DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,
							DBObjects.COL_TIMESTAMP, from,
							DBObjects.COL_TIMESTAMP, to,
							colNameFilter1, colValFilter1.replace("'", "''"),
							X_AXIS
					);
				}
				else
				{
					
					// Filter by type and exception
					
					return String.format(
							"SELECT "
								+ "TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s " 
								+ "FROM %s.%s "
								+ "WHERE %s>=%s AND %s<=%s "
								+ "AND %s='%s' "
								+ "AND %s='%s' "
								+ "GROUP BY %s",
							DBObjects.COL_TIMESTAMP, timeUnit, X_AXIS,
							DBObjects.COL_COUNTER, Y_AXIS,
							DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,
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
