/*
 * Builds the SQL for a chart of how many distinct exceptions were recorded in each time bucket. It
 * groups rows of the exception table by truncated timestamp, keeping rows between the from and to
 * bounds, both ends inclusive. Without a filter it returns the plain bucketed count. With a filter
 * named exception it adds one or two equality conditions. Any other filter name makes the method
 * return null instead of SQL.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class UniqueExceptionsChartQuery extends BaseChartQuery 
{
	public UniqueExceptionsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId) 
	{
		super(reqHandler, conn, metricId);
	}

	@Override
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		String sql;
		// The time unit sits inside a quoted SQL literal in TRUNC. Each single quote is doubled so
		// it stays inside that literal.
		timeUnit = StringUtils.replace(timeUnit, "'", "''");
		
		if (filter == null)
		{
			// The timestamp is divided by 1000, from milliseconds to seconds, before it is
			// truncated to the unit. The truncated value is both the X axis alias and the GROUP BY
			// key, so each unit gives one row.
			sql = String.format
			(
				"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
					DBObjects.COL_TIMESTAMP,
					timeUnit,
					X_AXIS,
					DBObjects.COL_EXCEPTION,
					Y_AXIS,
					DBObjects.SCHEMA,
					DBObjects.TAB_EXCEPTION,
					DBObjects.COL_TIMESTAMP, from,
					DBObjects.COL_TIMESTAMP, to,
					X_AXIS
			);
		}
		else
		{
			// Filters are applied --------------------------------------------
			
			String filterName = filter.getUtfString("name"),
				   filterValue = filter.getUtfString("value");
	
			// Up to 2 WHERE clauses
			String w1name = null, w1value = null, w2name = null, w2value = null;
			
			if (filterName.equals("exception"))
			{
				// Splits at most once on the colon, and any later colons stay in the second part.
				// For example IOException:read:failed gives the type IOException and the exception
				// value read:failed.
				String[] client = StringUtils.split(filterValue, ":", 2);
				
				w1name = DBObjects.COL_EXCEPTION_TYPE;
				w1value = client[0];
	
				// With no colon in the value, only the exception type condition is added.
				if (client.length > 1)
				{
					w2name = DBObjects.COL_EXCEPTION;
					w2value = client[1];
				}
			}
			
			// Column names in the conditions come from DBObjects, not from the request. Only the
			// values are quoted, with their single quotes doubled.
			if (w1name != null)
			{
				if (w2name != null)
					sql = String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' GROUP BY %s",
							DBObjects.COL_TIMESTAMP, 
							timeUnit, 
							X_AXIS, 
							DBObjects.COL_EXCEPTION,
							Y_AXIS,
							DBObjects.SCHEMA, 
							DBObjects.TAB_EXCEPTION, 
							DBObjects.COL_TIMESTAMP, from, 
							DBObjects.COL_TIMESTAMP, to,
							w1name, w1value.replace("'", "''"),
							w2name, w2value.replace("'", "''"),
							X_AXIS
					);
				else
					sql = String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s",
							DBObjects.COL_TIMESTAMP, 
							timeUnit, 
							X_AXIS, 
							DBObjects.COL_EXCEPTION,
							Y_AXIS,
							DBObjects.SCHEMA, 
							DBObjects.TAB_EXCEPTION,
							DBObjects.COL_TIMESTAMP, from, 
							DBObjects.COL_TIMESTAMP, to,
							w1name, w1value.replace("'", "''"),
							X_AXIS
					);
			}
			else
				sql = null;
		}
		
		return sql;
	}

}
