/*
 * Builds the SQL for a chart of unique visitors per time bucket over the visit table. It counts
 * distinct pairs of username and zone between the inclusive from and to bounds. An optional filter
 * narrows the rows by country, by zone, or by client platform with an optional version. Any other
 * filter name makes the method return null rather than SQL.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class UniqueVisitorsChartQuery extends BaseChartQuery 
{
	public UniqueVisitorsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId) 
	{
		super(reqHandler, conn, metricId);
	}

	@Override
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		String sql;
		timeUnit = StringUtils.replace(timeUnit, "'", "''");
		
		if (filter == null)
		{
			// COUNT(DISTINCT username, zone) counts pairs. One username seen in two zones in the
			// same bucket adds 2. Repeat visits by the same pair in that bucket add nothing.
			sql = String.format
			(
				"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
					DBObjects.COL_TIMESTAMP,
					timeUnit,
					X_AXIS,
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
					Y_AXIS,
					DBObjects.SCHEMA,
					DBObjects.TAB_VISIT,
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
			
			// Country and zone filters each set one condition, and their value is used whole.
			if (filterName.equals("country"))
			{
				w1name = DBObjects.COL_COUNTRY;
				w1value = filterValue;
			}
			else if (filterName.equals("zone"))
			{
				w1name = DBObjects.COL_ZONE;
				w1value = filterValue;
			}
			else if (filterName.equals("client"))
			{
				// A client value is a platform, optionally followed by a colon and a version. It
				// is split at the first colon only, so desktop:3.0:rc filters platform desktop and
				// version 3.0:rc.
				String[] client = StringUtils.split(filterValue, ":", 2);
				
				w1name = DBObjects.COL_CLIENT_PLATFORM;
				w1value = client[0];
	
				// Without a colon only the platform condition applies, so every version of that
				// platform is counted.
				if (client.length > 1)
				{
					w2name = DBObjects.COL_CLIENT_VERSION;
					w2value = client[1];
				}
			}
			
			// w1name is set only by a recognised filter name, and its column comes from DBObjects.
			// Each value is quoted with its single quotes doubled so it stays one SQL string
			// literal.
			if (w1name != null)
			{
				if (w2name != null)
					sql = String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' GROUP BY %s",
							DBObjects.COL_TIMESTAMP, 
							timeUnit, 
							X_AXIS, 
							DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
							Y_AXIS,
							DBObjects.SCHEMA, 
							DBObjects.TAB_VISIT, 
							DBObjects.COL_TIMESTAMP, from, 
							DBObjects.COL_TIMESTAMP, to,
							w1name, w1value.replace("'", "''"),
							w2name, w2value.replace("'", "''"),
							X_AXIS
					);
				else
					sql = String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s",
							DBObjects.COL_TIMESTAMP, 
							timeUnit, 
							X_AXIS, 
							DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
							Y_AXIS,
							DBObjects.SCHEMA, 
							DBObjects.TAB_VISIT, 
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
