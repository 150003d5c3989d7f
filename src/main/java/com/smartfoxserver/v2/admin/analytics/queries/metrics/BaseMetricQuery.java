/*
 * Drives metric queries through up to four passes: main range, main filtered, comparison range and
 * comparison filtered. execute reads a four-flag bool array for each requested metric id and ORs
 * the flags across all ids to decide which passes run. Each pass asks the subclass for SQL, runs
 * it, and lets processResultSet write into one shared container under a pass key, then closes the
 * Statement and reports progress. After the passes, the container is wrapped under "metrics" and
 * sent through onDataReady. metricTraceName is rebuilt on every execute call and read by both
 * trace helpers.
 */
package com.smartfoxserver.v2.admin.analytics.queries.metrics;

import com.smartfoxserver.v2.admin.analytics.StatsDataRange;
import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for all data query classes that retrieve values for metrics.
 * 
 */
public abstract class BaseMetricQuery extends BaseQuery
{
	protected Connection conn;
	protected AnalyticsModuleReqHandler reqHandler;
	/**
	 * Slash-joined list of the requested metric ids, used only in trace messages.
	 */
	private String metricTraceName;


	/**
	 * A null return from either query builder makes execute skip that pass.
	 */
	abstract String getMainQueryString(long from, long to);
	abstract String getFilteredQueryString(ISFSObject filter, long from, long to);
	abstract void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds,
			ResultSet rs, String valueType) throws SQLException;

	public BaseMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		this.reqHandler = reqHandler;
		this.conn = conn;
	}

	public void execute(ISFSObject reqMetrics, ISFSObject filter, StatsDataRange sdr,
			User requester, boolean traceDuration) throws SQLException
	{
		ISFSObject metricsContainer = new SFSObject();
		
		Set<String> reqMetricIds = reqMetrics.getKeys();
		boolean getMain = false;
		boolean getCompare = false;
		boolean getMainFiltered = false;
		boolean getCompareFiltered = false;
		
		// Check if we need to get any of the 4 data entities
		for (String metricId : reqMetricIds)
		{
			// Flag positions are 0 main, 1 main filtered, 2 comparison and 3 comparison filtered.
			// For example, [true, false, true, false] on any id enables the main and comp passes.
			Boolean[] flags = (Boolean[])reqMetrics.getBoolArray(metricId).toArray(new Boolean[4]);
			
			if (flags[0] == true)
				getMain = true;
			
			if (flags[1] == true)
				getMainFiltered = true;
			
			if (flags[2] == true)
				getCompare = true;
			
			if (flags[3] == true)
				getCompareFiltered = true;
		}
		
		// For metric ids a and b this gives "a/b", in the iteration order of the key set.
		metricTraceName = StringUtils.join(reqMetricIds, "/");
		
		// Get main data
		if (getMain)
		{
			long t1 = System.currentTimeMillis();
			
			String queryString = getMainQueryString(sdr.mainFrom.getMillis(), sdr.mainTo.getMillis());
			
			// Even when no SQL is returned, the progress call below still runs for this pass.
			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, "main");
				
				if (rs != null)
					rs.getStatement().close();
				
				if (traceDuration)
					traceQueryDuration("main", t1);
			}
			else
			{
				if (traceDuration)
					traceQuerySkipped("main");
			}
			
			// Progress is reported once for each pass that is entered, always with the number of
			// requested metric ids.
			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}
		
		// Get main filtered data
		if (getMainFiltered && filter != null)
		{
			long t1 = System.currentTimeMillis();
			
			String queryString = getFilteredQueryString(filter, sdr.mainFrom.getMillis(), sdr.mainTo.getMillis());
			
			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, "main_f");
				
				if (rs != null)
					rs.getStatement().close();
				
				if (traceDuration)
					traceQueryDuration("main_f", t1);
			}
			else
			{
				if (traceDuration)
					traceQuerySkipped("main_f");
			}
			
			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}
		
		// Get comparison data
		if (getCompare && sdr.doCompare())
		{
			long t1 = System.currentTimeMillis();
			
			// The same main query builder is reused here with the comparison range instead of the
			// main range.
			String queryString = getMainQueryString(sdr.compareFrom.getMillis(), sdr.compareTo.getMillis());
			
			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, "comp");
				
				if (rs != null)
					rs.getStatement().close();
				
				if (traceDuration)
					traceQueryDuration("comp", t1);
			}
			else
			{
				if (traceDuration)
					traceQuerySkipped("comp");
			}
			
			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}
		
		// Get comparison filtered data
		if (getCompareFiltered && sdr.doCompare() && filter != null)
		{
			long t1 = System.currentTimeMillis();
			
			// The filtered query builder is also reused with the comparison range, and its result
			// is stored under "comp_f".
			String queryString = getFilteredQueryString(filter, sdr.compareFrom.getMillis(), sdr.compareTo.getMillis());
			
			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, "comp_f");
				
				if (rs != null)
					rs.getStatement().close();
				
				if (traceDuration)
					traceQueryDuration("comp_f", t1);
			}
			else
			{
				if (traceDuration)
					traceQuerySkipped("comp_f");
			}
			
			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}
		
		// Build response object
		ISFSObject returnParams = new SFSObject();
		// Every pass has already written into this one container, so the client receives the
		// results in a single response.
		returnParams.putSFSObject("metrics", metricsContainer);
		
		// Send response
		reqHandler.onDataReady(requester, returnParams);
	}
	
	/**
	 * Returns null for null SQL. Otherwise it returns the Statement's result set, which is what
	 * lets callers reach and close the Statement through it.
	 */
	protected ResultSet executeQuery(String sql) throws SQLException
	{
		if (sql != null)
		{
			// The Statement is not closed here; callers close it, with its result set.
			Statement st = conn.createStatement();
			st.execute(sql);
			return st.getResultSet();
		}
		else
			return null;
	}

	private void traceQueryDuration(String valueType, long t0)
	{
		// An elapsed time of 1250 ms is reported as 1.25 seconds.
		double elapsed = (System.currentTimeMillis() - t0);
		String msg = "'" + metricTraceName + " (" + valueType + ")' query duration: " + (elapsed / 1000.0) + " seconds";
		
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
	private void traceQuerySkipped(String valueType)
	{
		// Logged at DEBUG when a pass ran but its query builder returned null.
		String msg = "'" + metricTraceName + " (" + valueType + ")' query skipped due to missing querystring";
		
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
}
