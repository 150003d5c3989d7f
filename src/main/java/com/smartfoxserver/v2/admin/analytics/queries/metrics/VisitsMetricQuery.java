/*
 * The query string methods and executeQuery share the queryParams field. Whichever string method
 * built the SQL must run before executeQuery on the same instance, and processResultSet then turns
 * the single result row into the requested metrics. The metrics go into the container keyed by
 * valueType.
 */
package com.smartfoxserver.v2.admin.analytics.queries.metrics;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.Metric;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Counts visits, unique visitors and the share of visits made by new visitors, that is (USERNAME,
 * ZONE) pairs first seen in STATS.USERS within the same window. The values are bound as parameters
 * of the statement built by the query string methods.
 */
public class VisitsMetricQuery extends BaseMetricQuery
{
	private final static String VISITS					= "VISITS";
	private final static String UNIQUE_VISITORS			= "UNIQUE_VISITORS";
	private final static String NEW_VISITS				= "NEW_VISITS";
	
	/**
	 * Rebuilt by getQueryString and bound by executeQuery in list order, so it always describes
	 * the last SQL string built.
	 */
	private final List<Object> queryParams = new ArrayList<Object>();
	
	
	public VisitsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		// With no filter columns, only the four time bounds are bound.
		return getQueryString(from, to, null, null, null, null);
	}
	
	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName = filter.getUtfString("name");
		String filterValue = filter.getUtfString("value");
		
		if (filterName.equals("country"))
			return getQueryString(from, to, DBObjects.COL_COUNTRY, filterValue, null, null);
		
		if (filterName.equals("zone"))
			return getQueryString(from, to, DBObjects.COL_ZONE, filterValue, null, null);
		
		// Composite filter: Platform + Version, split at the first colon
		if (filterName.equals("client"))
		{
			// Splits into at most two parts. "iOS:1.2" filters on both platform and version, "iOS"
			// filters on platform only, and "a:b:c" gives the version "b:c".
			String[] client = StringUtils.split(filterValue, ":", 2);
			return getQueryString(from, to, DBObjects.COL_CLIENT_PLATFORM, client[0], client.length > 1 ? DBObjects.COL_CLIENT_VERSION : null, client.length > 1 ? client[1] : null);
		}
		
		// Any other filter name builds no SQL and leaves queryParams untouched.
		return null;
	}
	
	private String getQueryString(long from, long to, String filterColumn1, String filterValue1, String filterColumn2, String filterValue2)
	{
		// The order matches the placeholders. The first pair bounds the STATS.USERS subquery, the
		// second bounds the STATS.VISIT window, and the filters follow.
		queryParams.clear();
		queryParams.add(from);
		queryParams.add(to);
		queryParams.add(from);
		queryParams.add(to);
		
		StringBuilder sql = new StringBuilder()
			.append("SELECT SUM(COUNTER) AS ").append(VISITS)
			.append(", COUNT(DISTINCT USERNAME,ZONE) AS ").append(UNIQUE_VISITORS)
			.append(", SUM(CASE WHEN (T1.USERNAME,T1.ZONE) IN (SELECT USERNAME,ZONE FROM STATS.USERS T2 WHERE T2.TIME_STAMP>=? AND T2.TIME_STAMP<=?) THEN COUNTER ELSE 0 END) AS ").append(NEW_VISITS)
			.append(" FROM STATS.VISIT T1 WHERE TIME_STAMP>=? AND TIME_STAMP<=?");
		
		if (filterColumn1 != null)
		{
			// The column names are concatenated while the values are bound, so the first filter
			// value is parameter 5 and the second is parameter 6.
			sql.append(" AND ").append(filterColumn1).append("=?");
			queryParams.add(filterValue1);
		}
		
		if (filterColumn2 != null)
		{
			sql.append(" AND ").append(filterColumn2).append("=?");
			queryParams.add(filterValue2);
		}
		
		return sql.toString();
	}
	
	@Override
	protected ResultSet executeQuery(String sql) throws SQLException
	{
		PreparedStatement st = conn.prepareStatement(sql);
		
		// JDBC parameter indexes start at 1, hence i + 1.
		for (int i = 0; i < queryParams.size(); i++)
			st.setObject(i + 1, queryParams.get(i));
		
		return st.executeQuery();
	}

	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		double visits			= 0;
		double uniqueVisitors	= 0;
		double newVisits		= 0;
		
		// Single row; a NULL sum reads as 0
		if (rs.next())
		{
			// The longs are widened to double, so the percentage below divides in floating point.
			visits			= rs.getLong(VISITS);
			uniqueVisitors	= rs.getLong(UNIQUE_VISITORS);
			newVisits		= rs.getLong(NEW_VISITS);
		}
		
		if (reqMetricIds.contains(Metric.VISITS.getValue()))
			setMetricValue(metricsContainer, Metric.VISITS.getValue(), valueType, visits);
		
		if (reqMetricIds.contains(Metric.UNIQUE_VISITORS.getValue()))
			setMetricValue(metricsContainer, Metric.UNIQUE_VISITORS.getValue(), valueType, uniqueVisitors);
		
		if (reqMetricIds.contains(Metric.PERC_NEW_VISITS_2.getValue()))
			setMetricValue(metricsContainer, Metric.PERC_NEW_VISITS_2.getValue(), valueType, visits > 0 ? newVisits / visits * 100 : 0);
	}

	private void setMetricValue(ISFSObject metricsContainer, String metricId, String valueType, double value)
	{
		// Reuses the stored metric object, so a call with another valueType adds a second key
		// instead of replacing the first.
		ISFSObject metric = metricsContainer.containsKey(metricId) ? metricsContainer.getSFSObject(metricId) : new SFSObject();
		
		// Assign value to current or previous time interval
		metric.putDouble(valueType, value);
		metricsContainer.putSFSObject(metricId, metric);
	}
}
