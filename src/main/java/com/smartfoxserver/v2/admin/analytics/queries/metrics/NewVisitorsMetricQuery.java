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
 * Counts new visitors and their visits. Only (USERNAME, ZONE) pairs that also appear in
 * STATS.USERS within the same window are included.
 */
public class NewVisitorsMetricQuery extends BaseMetricQuery
{
	private final static String NEW_VISITORS			= "NEW_VISITORS";
	private final static String VISITS					= "VISITS";
	
	
	public NewVisitorsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}


	@Override
	String getMainQueryString(long from, long to)
	{
		// SELECT COUNT(DISTINCT USERNAME,ZONE) AS NEW_VISITORS, SUM(COUNTER) AS VISITS FROM STATS.VISIT T1 WHERE TIME_STAMP>=1487936400000 AND TIME_STAMP<=1488962287000 AND (T1.USERNAME, T1.ZONE) IN (SELECT USERNAME,ZONE FROM STATS.USERS T2 WHERE T2.TIME_STAMP>=1487936400000 AND T2.TIME_STAMP<=1488962287000)
		return String.format(
			"SELECT COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s " +
			"FROM %s.%s T1 " +
			"WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN " + 
			"(SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s)",
			
			DBObjects.COL_USERNAME, DBObjects.COL_ZONE, NEW_VISITORS,		// COUNT, alias
			DBObjects.COL_COUNTER, VISITS,						// SUM, alias
			DBObjects.SCHEMA, DBObjects.TAB_VISIT,						// FROM
			DBObjects.COL_TIMESTAMP, from,						// WHERE
			DBObjects.COL_TIMESTAMP, to,						// AND
			DBObjects.COL_USERNAME, DBObjects.COL_ZONE,						// AND 1 - 
			DBObjects.COL_USERNAME, DBObjects.COL_ZONE,						// SELECT (subquery rows)
			DBObjects.SCHEMA, DBObjects.TAB_USERS,						// FROM
			DBObjects.COL_TIMESTAMP, from,						// WHERE
			DBObjects.COL_TIMESTAMP, to						// AND			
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
		
		
		// Filter names are tried in order. "client" is split like "c:1.6.3" into platform "c" and
		// version "1.6.3", splitting at the first colon only.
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
		// Composite filter: Platform + Version
		else if (filterName.equals("client"))
		{
			String[] client = StringUtils.split(filterValue, ":", 2);
			
			filterColumn1 = DBObjects.COL_CLIENT_PLATFORM;
			// This throws if the value yields no tokens, for example an empty string.
			filterValue1 = client[0];
			
			if (client.length > 1)
			{
				filterColumn2 = DBObjects.COL_CLIENT_VERSION;
				filterValue2 = client[1];
			}
		}
		
		
		if (filterColumn1 != null)
		{
			if (filterColumn2 == null)
			{
				// SELECT COUNT(DISTINCT USERNAME,ZONE) AS NEW_VISITORS, SUM(COUNTER) AS VISITS FROM STATS.VISIT T1 WHERE TIME_STAMP>=1487936400000 AND TIME_STAMP<=1488962287000 AND COUNTRY='it' AND (T1.USERNAME, T1.ZONE) IN (SELECT USERNAME,ZONE FROM STATS.USERS T2 WHERE T2.TIME_STAMP>=1487936400000 AND T2.TIME_STAMP<=1488962287000)
				return String.format(
					"SELECT COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s " +
					"FROM %s.%s T1 " +
					"WHERE %s>=%s AND %s<=%s AND %s='%s' AND (T1.%s, T1.%s) IN " + 
					"(SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s)",
					
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE, NEW_VISITORS,						// COUNT, alias 
					DBObjects.COL_COUNTER, VISITS,										// SUM, alias
					DBObjects.SCHEMA, DBObjects.TAB_VISIT,										// FROM
					DBObjects.COL_TIMESTAMP, from,										// WHERE
					DBObjects.COL_TIMESTAMP, to,										// AND
					filterColumn1, filterValue1.replace("'", "''"),			// AND (filter 1)
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE,										// AND 1
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE,										// SELECT (subquery rows)
					DBObjects.SCHEMA, DBObjects.TAB_USERS,										// FROM
					DBObjects.COL_TIMESTAMP, from,										// WHERE
					DBObjects.COL_TIMESTAMP, to										// AND		
				);
			}
			else
			{
				// SELECT COUNT(DISTINCT USERNAME,ZONE) AS NEW_VISITORS, SUM(COUNTER) AS VISITS FROM STATS.VISIT T1 WHERE TIME_STAMP>=1487936400000 AND TIME_STAMP<=1488962287000 AND CLIENT_PLATFORM='c' AND CLIENT_VERSION='1.6.3' AND (T1.USERNAME, T1.ZONE) IN (SELECT USERNAME,ZONE FROM STATS.USERS T2 WHERE T2.TIME_STAMP>=1487936400000 AND T2.TIME_STAMP<=1488962287000)
				return String.format(
					"SELECT COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s " +
					"FROM %s.%s T1 " +
					"WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' AND (T1.%s, T1.%s) IN " + 
					"(SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s)",
					
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE, NEW_VISITORS,						// COUNT, alias 
					DBObjects.COL_COUNTER, VISITS,										// SUM, alias
					DBObjects.SCHEMA, DBObjects.TAB_VISIT,										// FROM
					DBObjects.COL_TIMESTAMP, from,										// WHERE
					DBObjects.COL_TIMESTAMP, to,										// AND
					filterColumn1, filterValue1.replace("'", "''"),			// AND (filter 1)
					filterColumn2, filterValue2.replace("'", "''"),			// AND (filter 2)
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE,										// AND 1
					DBObjects.COL_USERNAME, DBObjects.COL_ZONE,										// SELECT (subquery rows)
					DBObjects.SCHEMA, DBObjects.TAB_USERS,										// FROM
					DBObjects.COL_TIMESTAMP, from,										// WHERE
					DBObjects.COL_TIMESTAMP, to										// AND		
				);
			}
		}
		
		return null;
	}
	

	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		double newVisitors	= 0;
		double visits		= 0;
		
		// Single row
		if (rs.next())
		{
			// Columns are read by alias, which must match NEW_VISITORS and VISITS. If SUM is NULL,
			// visits reads as 0.
			newVisitors		= rs.getLong(NEW_VISITORS);
			visits			= rs.getLong(VISITS);
		}
		
		String metricId = Metric.NEW_VISITORS.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, newVisitors);
		
		metricId = Metric.NEW_VISITORS_VISITS.getValue();
		
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, visits);
	}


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
