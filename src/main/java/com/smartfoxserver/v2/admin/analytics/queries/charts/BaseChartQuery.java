/*
 * Runs one chart query against a JDBC connection and turns the rows into a map from bucket time to
 * value. Subclasses supply only the SQL text. execute asks for it, runs it on a new Statement,
 * reads the X and Y columns, closes the Statement and can log the duration. A null query string
 * skips execution and returns null.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import com.smartfoxserver.v2.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public abstract class BaseChartQuery extends BaseQuery
{
	/**
	 * These aliases must match the column names the subclass SQL produces, because
	 * processResultSet reads them by name.
	 */
	protected static final String X_AXIS = "X";
	protected static final String Y_AXIS = "Y";
	
	protected AnalyticsModuleReqHandler reqHandler;
	protected String metricId;
	private Connection conn;
	
	public BaseChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		this.reqHandler = reqHandler;
		this.conn = conn;
		this.metricId = metricId;
	}
	
	/**
	 * Returns null when the filter cannot be expressed, which makes execute return null instead of
	 * running anything.
	 */
	abstract String getQueryString(ISFSObject filter, long from, long to, String timeUnit);
	
	public String getMetricId()
	{
		return this.metricId;
	}
	
	/**
	 * timeUnit has its single quotes doubled before subclasses embed it in a quoted SQL literal.
	 * The range bounds are passed as epoch milliseconds.
	 */
	public ChartData execute(String valueType, DateTime rangeFrom, DateTime rangeTo, String timeUnit, ISFSObject filter, boolean traceDuration) throws SQLException
	{
		// Query performance trace
		long startTime = System.currentTimeMillis();

		// Retrieve query string for chart
		String queryString = getQueryString(filter, rangeFrom.getMillis(), rangeTo.getMillis(), StringUtils.replace(timeUnit, "'", "''"));
		
		
		if (queryString != null)
		{
			// Execute the query and process results
			ResultSet rs = executeQuery(queryString);
			ChartData chartData = new ChartData();
			chartData.metricId = this.metricId;
			chartData.valueType = valueType;
			// The map is built before the Statement is closed, because closing it also closes rs.
			chartData.data = processResultSet(metricId, rs, valueType, filter != null);
			
			// Closing the Statement from executeQuery closes its ResultSet too.
			if (rs != null)
			{
				rs.getStatement().close();
			}
			
			if (traceDuration)
			{
				// The traced time covers building the SQL, running it and reading every row.
				traceQueryDuration(metricId, valueType, startTime);
			}
			
			return chartData;
		}
		else
		{
			// Query is null, no chart will be generated
			
			if (traceDuration)
			{
				traceQuerySkipped(metricId, valueType);
			}
			
			return null;
		}	
		
	}
	
	private ResultSet executeQuery(String sql) throws SQLException
	{
		if (sql != null)
		{
			Statement st = conn.createStatement();
			st.execute(sql);
			
			// getResultSet returns the rows of a query. The Statement stays open until execute
			// closes it through rs.
			return st.getResultSet();
		}
		else
		{
			return null;
		}
	}
	
	protected Map<LocalDateTime, Double> processResultSet(String metricId, ResultSet rs, String valueType, boolean isFiltered) throws SQLException
	{
		Map<LocalDateTime, Double> data = new HashMap<LocalDateTime, Double>();

		while (rs.next())
		{
			// Each X timestamp becomes a LocalDateTime key. If two rows truncate to the same
			// bucket, the later row overwrites the earlier one.
			long ts = rs.getTimestamp(X_AXIS).getTime();				
			double count = rs.getDouble(Y_AXIS);
			
			LocalDateTime ldt = new LocalDateTime(ts);
			data.put(ldt, count);
		}
		
		return data;
	}
	
	private void traceQueryDuration(String metricId, String valueType, long startTime)
	{
		// The elapsed time is a double so the division below keeps fractions, for example 1500 ms
		// logs as 1.5 seconds.
		double elapsed = System.currentTimeMillis() - startTime;
		
		StringBuilder msg = new StringBuilder();
		msg.append("'").append(metricId).append(" (").append(valueType).append(")");
		msg.append("' chart query duration: ").append(elapsed / 1000L).append(" seconds");

		reqHandler.trace(ExtensionLogLevel.DEBUG, msg.toString());
	}
	
	private void traceQuerySkipped(String metricId, String valueType)
	{
		StringBuilder msg = new StringBuilder();
		msg.append("'").append(metricId).append(" (").append(valueType).append(")");
		msg.append("' chart query skipped due to missing querystring");
		
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg.toString());
	}
}
