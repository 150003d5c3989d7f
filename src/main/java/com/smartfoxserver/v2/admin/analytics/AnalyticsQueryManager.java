/*
 * Opens a file-based HSQLDB stats database and serves admin analytics requests for metrics, charts
 * and data tables by handing each request to per-metric query objects that all share one JDBC
 * connection. connect must succeed before any query method is called, and disconnect closes the
 * connection and sets it back to null. A volatile interrupt flag is set by interrupt and cleared
 * by connect and disconnect. The query methods check it before starting each query group, so a
 * running query still finishes but the groups after it are skipped and logged. Chart results are
 * laid over a full list of time buckets built from the date range and unit, missing buckets are
 * filled with zero, and the result goes to the requester through the handler's onDataReady. Each
 * query method returns its elapsed time in milliseconds.
 */
package com.smartfoxserver.v2.admin.analytics;

import com.smartfoxserver.v2.admin.analytics.queries.charts.AvgCCUChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.AvgVisitDurationChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.BaseChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.ChartData;
import com.smartfoxserver.v2.admin.analytics.queries.charts.ContactsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.ExceptionsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.NewVisitorsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.NewVisitsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.UniqueExceptionsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.UniqueVisitorsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.charts.VisitsChartQuery;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.ApplicationDataTableQuery;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.DemographicsDataTableQuery;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.ExceptionsDataTableQuery;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.TechnologyDataTableQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.AvgRoomDurationMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.AvgVisitDurationMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.CCUMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.ContactsMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.ExceptionsMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.NewVisitorsMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.RoomJoinsMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.RoomsCreatedMetricQuery;
import com.smartfoxserver.v2.admin.analytics.queries.metrics.VisitsMetricQuery;
import com.smartfoxserver.v2.admin.exceptions.DBLockAcquisitionFailureException;
import com.smartfoxserver.v2.admin.exceptions.DBSchemaNotFoundException;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AnalyticsQueryManager
{
	/**
	 * Relative path of the HSQLDB file database; connect turns it into a jdbc:hsqldb:file URL.
	 */
	private final String DATABASE = "data/statsdb/statsData";
	/**
	 * Key of the info-table row whose value holds the newest log entry time in epoch milliseconds,
	 * read by getLastEntryTimestamp.
	 */
	private final String LAST_ENTRY_PROPERTY = "lastLogEntryTimestamp";
	/**
	 * Key of the info-table row read by getGeoLocationEnabledFlag.
	 */
	private final String GEO_ENABLED_PROPERTY = "geoLocationEnabled";
	
	/**
	 * Receives trace output and, for charts, the finished data through onDataReady; the query
	 * objects get it as well.
	 */
	private AnalyticsModuleReqHandler reqHandler;
	
	/**
	 * The one connection used by every query object built in this class; null before connect and
	 * after disconnect.
	 */
	private Connection conn;
	private DecimalFormat df;
	/**
	 * Volatile so that a value written by one thread through interrupt is seen by a thread running
	 * the query methods.
	 */
	private volatile boolean doInterrupt;
	
	/**
	 * Class constructor.
	 * 
	 * @param reqHandler
	 */
	public AnalyticsQueryManager(AnalyticsModuleReqHandler reqHandler)
	{
		this.reqHandler = reqHandler;
		
		this.df = new DecimalFormat("0.##");
		this.df.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	/**
	 * Connect to the database management system.
	 * 
	 * @throws SQLException
	 */
	public void connect() throws SQLException
	{
		try
		{
			// Clears any interrupt left from an earlier session so that queries on the new
			// connection are not skipped.
			this.doInterrupt = false;
			// shutdown=true makes HSQLDB shut the database down when its last connection closes,
			// which lets the file be opened again after disconnect.
			this.conn = DriverManager.getConnection("jdbc:hsqldb:file:" + DATABASE + ";shutdown=true");
			
			// checks that the database schema has already been created
			ResultSet rs = this.executeQuery("SELECT COUNT(SCHEMA_NAME) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME='STATS'");
			
			// COUNT always yields exactly one row, so next() is called without testing its result.
			rs.next();
			boolean dbNotFound = rs.getInt(1) == 0;
			// executeQuery leaves the statement open, so the caller closes it here; closing a JDBC
			// statement also closes its result set.
			rs.getStatement().close();
			
			if (dbNotFound)
				throw new DBSchemaNotFoundException("'STATS' database schema not found");
		}
		catch (SQLException e)
		{
			// -451: database lock acquisition failure
			if (e.getErrorCode() == -451)
				throw new DBLockAcquisitionFailureException(e);
			else
				throw e;
		}
	}
	
	/**
	 * Disconnect from the database management system.
	 */
	public void disconnect()
	{
		// Clears the flag so that an interrupt does not carry over into the next session.
		this.doInterrupt = false;
		
		if (conn != null)
		{
			try
			{
				// A failure while closing is only logged as a warning, so disconnect never throws.
				conn.close();
			}
			catch (SQLException e)
			{
				reqHandler.trace(ExtensionLogLevel.WARN, "The following exception occurred while closing database connection", e);
			}
			finally
			{
				// Done in finally so the field is null even when close fails; interrupt and the
				// info getters then see a disconnected manager.
				this.conn = null;
			}
		}
	}
	
	/**
	 * Execute specified statement.
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	private ResultSet executeQuery(String sql) throws SQLException
	{
		// The statement stays open after this returns; each caller must close it through
		// rs.getStatement().close() once it has read the rows. getResultSet returns null when the
		// SQL produces an update count instead of rows.
		Statement st = this.conn.createStatement();
		st.execute(sql);
		
		return st.getResultSet();
	}
	
	/**
	 * Return result set records in the form of a string for debugging purposes.<br>
	 * Column datatypes and labels are ignored by this method.
	 * 
	 * @param rs    Database result set.
	 * @return      String containing all result set records.
	 * 
	 * @throws SQLException
	 */
	public String getResultSetDump(ResultSet rs) throws SQLException
	{
		// Consumes every remaining row, leaving the cursor after the last one, and does not close
		// the statement.
		ResultSetMetaData rsmd = rs.getMetaData();
		int numCols = rsmd.getColumnCount();
		
		StringBuffer buf = new StringBuffer(1000);
		
		while (rs.next())
		{
			String row = "";
			
			for (int i = 1; i <= numCols; i++)
			{
				// String.valueOf turns a SQL NULL into the text "null", so a row with values a, 3
				// and NULL reads "a | 3 | null".
				row += String.valueOf(rs.getObject(i));
				
				if (i < numCols)
					row += " | ";
			}
			
			// Each row starts with a newline and its 1-based row number, for example "\n2 >> x |
			// 7"; an empty result set gives "".
			buf.append("\n" + rs.getRow() + " >> " + row);
		}
		
		return buf.toString();
	}
	
	/**
	 * Interrupt all running queries.<br>
	 */
	public void interrupt()
	{
		// Only sets the flag while connected. It does not cancel a running query; it only makes
		// the query methods skip the groups they have not started yet.
		if (conn != null)
		{
			this.doInterrupt = true;
		}
	}
	
	/**
	 * Return last entry timestamp in logs.
	 */
	public String getLastEntryTimestamp() throws SQLException
	{
		if (conn != null)
		{
			// get last entry timestamp
			String query = String.format("SELECT %s FROM %s.%s WHERE %s='%s'", DBObjects.COL_VALUE, DBObjects.SCHEMA, DBObjects.TAB_INFO, DBObjects.COL_PROPERTY, LAST_ENTRY_PROPERTY);
			ResultSet rs = this.executeQuery(query);
			// -1 stands for "no such row" and is tested just below.
			long timestamp = rs.next() ? rs.getLong(DBObjects.COL_VALUE) : -1;
			rs.getStatement().close();
			
			// if found
			if (timestamp > -1)
			{
				// convert timestamp to human readable format
				DateTimeFormatter dtf = DateTimeFormat.forPattern("YYYY/MM/dd HH:mm:ss");
				String dateString = dtf.print(timestamp);
				// Adds the milliseconds as three zero-padded digits: a timestamp ending in 123
				// gives ".123", one ending in 5 gives ".005".
				dateString += String.format(".%03d", timestamp % 1000);
				
				return dateString;
			}
		}
		
		// Returned both when not connected and when the info table has no last-entry row.
		return "";
	}
	
	/**
	 * Return geo location enabled flag.
	 */
	public boolean getGeoLocationEnabledFlag() throws SQLException
	{
		// Defaults to enabled, the value returned when not connected or when the property row is
		// absent.
		boolean enabled = true;
		
		if (this.conn != null)
		{
			// get geo location property
			String query = String.format("SELECT %s FROM %s.%s WHERE %s='%s'", DBObjects.COL_VALUE, DBObjects.SCHEMA, DBObjects.TAB_INFO, DBObjects.COL_PROPERTY, this.GEO_ENABLED_PROPERTY);
			ResultSet rs = this.executeQuery(query);
			// A missing row also yields true; only a stored false value turns the flag off.
			enabled = rs.next() ? rs.getBoolean(DBObjects.COL_VALUE) : true;
			rs.getStatement().close();
		}
		
		return enabled;
	}
	
	/**
	 * Get requested metrics data for current and compare periods.
	 * 
	 * @param filter            Metric filter in ISFSObject format.
	 * @param reqMetrics        ISFSObject containing all requested metrics.
	 * @param sdr               Stats data range used during query operation.
	 * @param requester         Requester user.
	 * @param traceDuration     Flag to trace metric queries duration on server console.
	 * 
	 * @return                  Total duration in millis for completing all required metrics query.
	 *
	 * @throws SQLException
	 */
	public long getMetrics(ISFSObject filter, ISFSObject reqMetrics, StatsDataRange sdr, User requester, String version, Boolean traceDuration) throws SQLException
	{
		// Start of the total duration returned to the caller, which also covers groups that were
		// skipped.
		long t0 = System.currentTimeMillis();
		
		if (traceDuration) traceDataGetBegin(sdr, false);
		
		// CONTACTS    
		if (reqMetrics.containsKey(Metric.CONTACTS.getValue()))
		{
			// Each group copies only its own requested keys and their bool arrays into a new
			// object, so each query object computes just those metrics.
			ISFSObject subReqMetrics = new SFSObject();
			subReqMetrics.putBoolArray(Metric.CONTACTS.getValue(), reqMetrics.getBoolArray(Metric.CONTACTS.getValue()));
			
			// The flag is checked before each group, so an interrupt arriving during one group
			// lets it finish and skips every later group, each logged by its keys joined with "/".
			if (!this.doInterrupt)
			{
				ContactsMetricQuery query = new ContactsMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// VISITS / UNIQUE VISITORS
		if (reqMetrics.containsKey(Metric.VISITS.getValue()) || reqMetrics.containsKey(Metric.UNIQUE_VISITORS.getValue()) || reqMetrics.containsKey(Metric.PERC_NEW_VISITS_2.getValue()))
		{
			// Several metrics are served by one query class and are batched: a request holding
			// VISITS and PERC_NEW_VISITS_2 produces one sub-request with both keys and a single
			// VisitsMetricQuery run.
			ISFSObject subReqMetrics = new SFSObject();
			
			if (reqMetrics.containsKey(Metric.VISITS.getValue()))
				subReqMetrics.putBoolArray(Metric.VISITS.getValue(), reqMetrics.getBoolArray(Metric.VISITS.getValue()));
			
			if (reqMetrics.containsKey(Metric.UNIQUE_VISITORS.getValue()))
				subReqMetrics.putBoolArray(Metric.UNIQUE_VISITORS.getValue(), reqMetrics.getBoolArray(Metric.UNIQUE_VISITORS.getValue()));
			
			if (reqMetrics.containsKey(Metric.PERC_NEW_VISITS_2.getValue()))
				subReqMetrics.putBoolArray(Metric.PERC_NEW_VISITS_2.getValue(), reqMetrics.getBoolArray(Metric.PERC_NEW_VISITS_2.getValue()));
			
			if (!this.doInterrupt)
			{
				// The query objects are given the requester, so they deliver their own results;
				// this method only returns the timing.
				VisitsMetricQuery query = new VisitsMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// NEW VISITORS
		if (reqMetrics.containsKey(Metric.NEW_VISITORS.getValue()) || reqMetrics.containsKey(Metric.NEW_VISITORS_VISITS.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			
			if (reqMetrics.containsKey(Metric.NEW_VISITORS.getValue()))
				subReqMetrics.putBoolArray(Metric.NEW_VISITORS.getValue(), reqMetrics.getBoolArray(Metric.NEW_VISITORS.getValue()));
			
			if (reqMetrics.containsKey(Metric.NEW_VISITORS_VISITS.getValue()))
				subReqMetrics.putBoolArray(Metric.NEW_VISITORS_VISITS.getValue(), reqMetrics.getBoolArray(Metric.NEW_VISITORS_VISITS.getValue()));
			
			if (!this.doInterrupt)
			{
				NewVisitorsMetricQuery query = new NewVisitorsMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// AVERAGE VISIT DURATION
		if (reqMetrics.containsKey(Metric.AVG_VISIT_DURATION.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			subReqMetrics.putBoolArray(Metric.AVG_VISIT_DURATION.getValue(), reqMetrics.getBoolArray(Metric.AVG_VISIT_DURATION.getValue()));
			
			if (!this.doInterrupt)
			{
				AvgVisitDurationMetricQuery query = new AvgVisitDurationMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// AVG CCU / PEAK CCU
		if (reqMetrics.containsKey(Metric.AVG_CCU.getValue()) || reqMetrics.containsKey(Metric.PEAK_CCU.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			
			if (reqMetrics.containsKey(Metric.AVG_CCU.getValue()))
				subReqMetrics.putBoolArray(Metric.AVG_CCU.getValue(), reqMetrics.getBoolArray(Metric.AVG_CCU.getValue()));
			
			if (reqMetrics.containsKey(Metric.PEAK_CCU.getValue()))
				subReqMetrics.putBoolArray(Metric.PEAK_CCU.getValue(), reqMetrics.getBoolArray(Metric.PEAK_CCU.getValue()));
			
			if (!this.doInterrupt)
			{
				CCUMetricQuery query = new CCUMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// ROOMS CREATED / GAME ROOMS %
		if (reqMetrics.containsKey(Metric.ROOMS_CREATED.getValue()) || reqMetrics.containsKey(Metric.PERC_GAME_ROOMS.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			
			if (reqMetrics.containsKey(Metric.ROOMS_CREATED.getValue()))
				subReqMetrics.putBoolArray(Metric.ROOMS_CREATED.getValue(), reqMetrics.getBoolArray(Metric.ROOMS_CREATED.getValue()));
			
			if (reqMetrics.containsKey(Metric.PERC_GAME_ROOMS.getValue()))
				subReqMetrics.putBoolArray(Metric.PERC_GAME_ROOMS.getValue(), reqMetrics.getBoolArray(Metric.PERC_GAME_ROOMS.getValue()));
			
			if (!this.doInterrupt)
			{
				RoomsCreatedMetricQuery query = new RoomsCreatedMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// AVERAGE ROOM DURATION
		if (reqMetrics.containsKey(Metric.AVG_ROOM_DURATION.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			subReqMetrics.putBoolArray(Metric.AVG_ROOM_DURATION.getValue(), reqMetrics.getBoolArray(Metric.AVG_ROOM_DURATION.getValue()));
			
			if (!this.doInterrupt)
			{
				AvgRoomDurationMetricQuery query = new AvgRoomDurationMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// ROOM JOINS
		if (reqMetrics.containsKey(Metric.ROOM_JOINS.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			subReqMetrics.putBoolArray(Metric.ROOM_JOINS.getValue(), reqMetrics.getBoolArray(Metric.ROOM_JOINS.getValue()));
			
			if (!this.doInterrupt)
			{
				RoomJoinsMetricQuery query = new RoomJoinsMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// EXCEPTIONS / UNIQUE EXCEPTIONS
		if (reqMetrics.containsKey(Metric.EXCEPTIONS.getValue()) || reqMetrics.containsKey(Metric.UNIQUE_EXCEPTIONS.getValue()))
		{
			ISFSObject subReqMetrics = new SFSObject();
			
			if (reqMetrics.containsKey(Metric.EXCEPTIONS.getValue()))
				subReqMetrics.putBoolArray(Metric.EXCEPTIONS.getValue(), reqMetrics.getBoolArray(Metric.EXCEPTIONS.getValue()));
			
			if (reqMetrics.containsKey(Metric.UNIQUE_EXCEPTIONS.getValue()))
				subReqMetrics.putBoolArray(Metric.UNIQUE_EXCEPTIONS.getValue(), reqMetrics.getBoolArray(Metric.UNIQUE_EXCEPTIONS.getValue()));
			
			if (!this.doInterrupt)
			{
				ExceptionsMetricQuery query = new ExceptionsMetricQuery(reqHandler, conn);
				query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
			}
			else
			{
				traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
			}
		}
		
		// Measured after the last group, whether it ran or was skipped.
		long elapsed = System.currentTimeMillis() - t0;
		
		if (traceDuration) traceDataGetEnd(elapsed, false);
		
		return elapsed;
	}

	/**
	 * Get chart data for current and compare periods.
	 * 
	 * @param reqChart          ISFSObject containing requested chart data.
	 * @param filter            Metric filter in ISFSObject format.
	 * @param sdr               Stats data range used during query operation.
	 * @param requester         Requester user.
	 * @param traceDuration     Flag to trace chart queries duration on server console.
	 * 
	 * @return                  Total duration in millis for completing all required chart parts query.
	 *
	 * @throws SQLException
	 */
	public long getChart(ISFSObject reqChart, ISFSObject filter, StatsDataRange sdr, User requester, String version, Boolean traceDuration) throws SQLException
	{
		// Reads the chart request: metric id, whether to draw the main and compare periods, and
		// the bucket unit used by getChartRange.
		String metricId = reqChart.getUtfString("id");
		Boolean getMain = reqChart.getBool("main");
		// The compare period is drawn only when the client asks for it and the range has a compare
		// period.
		Boolean getCompare = reqChart.getBool("comp") && sdr.doCompare();
		String unit = reqChart.getUtfString("unit");
		
		// Nothing is requested, so it returns 0 without tracing or querying.
		if (!getMain && !getCompare)
			return 0;
		
		long t0 = System.currentTimeMillis();
		
		if (traceDuration) traceDataGetBegin(sdr, true);
		
		// Contacts
		if (metricId.equals(Metric.CONTACTS.getValue()))
		{
			ContactsChartQuery query = new ContactsChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Visits
		if (metricId.equals(Metric.VISITS.getValue()))
		{
			VisitsChartQuery query = new VisitsChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Unique Visitors
		if (metricId.equals(Metric.UNIQUE_VISITORS.getValue()))
		{
			UniqueVisitorsChartQuery query = new UniqueVisitorsChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// New Visitors
		if (metricId.equals(Metric.NEW_VISITORS.getValue()))
		{
			NewVisitorsChartQuery query = new NewVisitorsChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Percentage of New Visits
		if (metricId.equals(Metric.PERC_NEW_VISITS_1.getValue()))
		{
			// The new-visits percentage is built from two queries whose ids are the metric id with
			// the part metric in brackets; their series are merged as new-visit visits divided by
			// visits, and the result is sent under the plain metric id.
			NewVisitsChartQuery query1 = new NewVisitsChartQuery(reqHandler, conn, metricId + "[" + Metric.NEW_VISITORS_VISITS.getValue() + "]");
			VisitsChartQuery query2 = new VisitsChartQuery(reqHandler, conn, metricId + "[" + Metric.VISITS.getValue() + "]");
			processCombinedChartData(metricId, query1, query2, "perc", getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Average Visit Duration
		if (metricId.equals(Metric.AVG_VISIT_DURATION.getValue()))
		{
			AvgVisitDurationChartQuery query = new AvgVisitDurationChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Average CCU
		if (metricId.equals(Metric.AVG_CCU.getValue()))
		{
			AvgCCUChartQuery query = new AvgCCUChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Exceptions
		if (metricId.equals(Metric.EXCEPTIONS.getValue()))
		{
			ExceptionsChartQuery query = new ExceptionsChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// Unique Exceptions
		if (metricId.equals(Metric.UNIQUE_EXCEPTIONS.getValue()))
		{
			UniqueExceptionsChartQuery query = new UniqueExceptionsChartQuery(reqHandler, conn, metricId);
			processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
		}
		
		// A metric id that matches none of the blocks runs no query, so the elapsed time is only
		// the tracing overhead.
		long elapsed = System.currentTimeMillis() - t0;
		
		if (traceDuration) traceDataGetEnd(elapsed, true);
		
		return elapsed;
	}
	
	/**
	 * Get data table for specified view.
	 * 
	 * @param viewId          Requested data table view id (demographics, technology, application, exceptions).
	 * @param sdr               Stats data range used during query operation.
	 * @param requester         Requester user.
	 * @param traceDuration     Flag to trace chart queries duration on server console.
	 * 
	 * @return                  Total duration in millis for completing the data table query.
	 *
	 * @throws SQLException
	 */
	public long getDataTable(String viewId, StatsDataRange sdr, User requester, String version, Boolean traceDuration) throws SQLException
	{
		// Data tables use only the main period; compare dates and filters are not passed on.
		long t0 = System.currentTimeMillis();
		
		// The interrupt flag is checked once before the single table query.
		if (!this.doInterrupt)
		{
			// An unrecognised view id runs nothing, and the method still returns the elapsed time.
			if (viewId.equals("demographics"))
			{
				DemographicsDataTableQuery query = new DemographicsDataTableQuery(reqHandler, conn, viewId);
				query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
			}
			else if (viewId.equals("technology"))
			{
				TechnologyDataTableQuery query = new TechnologyDataTableQuery(reqHandler, conn, viewId);
				query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
			}
			else if (viewId.equals("application"))
			{
				ApplicationDataTableQuery query = new ApplicationDataTableQuery(reqHandler, conn, viewId);
				query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
			}
			else if (viewId.equals("exceptions"))
			{
				ExceptionsDataTableQuery query = new ExceptionsDataTableQuery(reqHandler, conn, viewId);
				query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
			}
		}
		
		return System.currentTimeMillis() - t0;
	}
	
	/**
	 * Runs the main period first and then the compare period, sending each as its own message
	 * tagged "main" or "comp". The flag is checked once, so an interrupt during the main query
	 * does not stop the compare one.
	 */
	private void processChartData(BaseChartQuery query, boolean getMain, boolean getCompare, StatsDataRange sdr, String unit, ISFSObject filter, User requester, boolean traceDuration) throws SQLException
	{
		if (!this.doInterrupt)
		{
			// Main period
			if (getMain)
			{
				ChartData chartData = query.execute("main", sdr.mainFrom, sdr.mainTo, unit, filter, traceDuration);
				// The bucket list comes from the same from, to and unit as the query, so the x
				// axis includes buckets the query returned nothing for.
				List<LocalDateTime> chartRange = this.getChartRange(sdr.mainFrom, sdr.mainTo, unit);
				sendChartData(chartData, chartRange, requester);
			}
			// Compare Period
			if (getCompare)
			{
				ChartData chartData = query.execute("comp", sdr.compareFrom, sdr.compareTo, unit, filter, traceDuration);
				List<LocalDateTime> chartRange = this.getChartRange(sdr.compareFrom, sdr.compareTo, unit);
				sendChartData(chartData, chartRange, requester);
			}
		}
		else
			traceQuerySkipped(query.getMetricId(), true);
	}
	
	/**
	 * For each period, runs both queries, merges them bucket by bucket with combineChartData using
	 * the given operation, and sends one series; a single flag check covers all four possible
	 * queries.
	 */
	private void processCombinedChartData(String metricId, BaseChartQuery query1, BaseChartQuery query2, String operation, boolean getMain, boolean getCompare, StatsDataRange sdr, String unit, ISFSObject filter, User requester, boolean traceDuration) throws SQLException
	{
		if (!this.doInterrupt)
		{
			// Main period
			if (getMain)
			{
				ChartData chartData1 = query1.execute("main", sdr.mainFrom, sdr.mainTo, unit, filter, traceDuration);
				ChartData chartData2 = query2.execute("main", sdr.mainFrom, sdr.mainTo, unit, filter, traceDuration);
				List<LocalDateTime> chartRange = this.getChartRange(sdr.mainFrom, sdr.mainTo, unit);
				// The merged series takes the outer metric id, not the bracketed ids of the two
				// part queries.
				ChartData chartData = combineChartData(metricId, "main", chartData1, chartData2, operation, chartRange);
				sendChartData(chartData, chartRange, requester);
			}
			// Compare Period
			if (getCompare)
			{
				ChartData chartData1 = query1.execute("comp", sdr.compareFrom, sdr.compareTo, unit, filter, traceDuration);
				ChartData chartData2 = query2.execute("comp", sdr.compareFrom, sdr.compareTo, unit, filter, traceDuration);
				List<LocalDateTime> chartRange = this.getChartRange(sdr.compareFrom, sdr.compareTo, unit);
				ChartData chartData = combineChartData(metricId, "comp", chartData1, chartData2, operation, chartRange);
				sendChartData(chartData, chartRange, requester);
			}
		}
		else
			traceQuerySkipped(metricId, true);
	}
	
	private void traceDataGetBegin(StatsDataRange sdr, boolean isChart)
	{
		String msg = "Retrieving " + (isChart ? "chart" : "metrics") + " data, range: " + sdr.toString(false);
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
	private void traceDataGetEnd(long elapsed, boolean isChart)
	{
		// Converts milliseconds to seconds: elapsed 2345 is logged as 2.345 seconds.
		String msg = "Total " + (isChart ? "chart" : "metric") + " queries duration: " + (elapsed / 1000.0) + " seconds";
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
	private void traceQuerySkipped(String queryName, boolean isChart)
	{
		reqHandler.trace(ExtensionLogLevel.DEBUG, "'" + queryName + "' " + (isChart ? "chart" : "metric") + " query skipped due to user request");
	}
	
	/**
	 * Returns the start time of each bucket from the start to the end of the range, inclusive at
	 * both ends, so a span of n units gives n + 1 entries.
	 */
	private List<LocalDateTime> getChartRange(DateTime sdt, DateTime edt, String unit)
	{
		List<LocalDateTime> dates = new ArrayList<LocalDateTime>();
		int span = 0;
		DurationFieldType dft = null;
		
		LocalDateTime startDate = sdt.toLocalDateTime();
		LocalDateTime endDate = edt.toLocalDateTime();
		
		// Hourly buckets keep the start's minutes and seconds: a start at 10:30 and an end at
		// 13:10 is two whole hours apart, giving 10:30, 11:30 and 12:30.
		if (unit.equals("HH"))
		{
			span = Hours.hoursBetween(startDate, endDate).getHours();
			dft = DurationFieldType.hours();
		}
		else if (unit.equals("DD"))
		{
			// withHourOfDay sets only the hour, so minutes and seconds of the start are kept in
			// every daily bucket.
			startDate = startDate.withHourOfDay(0);
			endDate = endDate.withHourOfDay(0);
			span = Days.daysBetween(startDate, endDate).getDays();
			dft = DurationFieldType.days();
		}
		else if (unit.equals("WW"))
		{
			startDate = startDate.withHourOfDay(0);
			// 7 is Joda's Sunday. Any other day moves to the Monday of its ISO week and back one
			// day, so a Wednesday becomes the Sunday before it and weeks run Sunday to Saturday.
			if (startDate.getDayOfWeek() != 7)
				startDate = startDate.withDayOfWeek(DateTimeConstants.MONDAY).minusDays(1);
			
			endDate = endDate.withHourOfDay(0);
			// The end goes back to its own Sunday the same way, so weeksBetween counts whole
			// Sunday-to-Sunday steps.
			if (endDate.getDayOfWeek() != DateTimeConstants.SUNDAY)
				endDate = endDate.withDayOfWeek(DateTimeConstants.MONDAY).minusDays(1);
			
			span = Weeks.weeksBetween(startDate, endDate).getWeeks();
			dft = DurationFieldType.weeks();
		}
		else if (unit.equals("MM"))
		{
			// Both ends move to the first of their month: a start in mid-March and an end in May
			// are two months apart, giving March, April and May.
			startDate = startDate.withHourOfDay(0).withDayOfMonth(1);
			endDate = endDate.withHourOfDay(0).withDayOfMonth(1);
			span = Months.monthsBetween(startDate, endDate).getMonths();
			dft = DurationFieldType.months();
		}
		
		for (int i = 0; i <= span; i++)
		{
			// Each entry is added to the fixed start rather than to the previous entry, so the
			// i-th bucket is start plus i units.
			LocalDateTime d = startDate.withFieldAdded(dft, i);
			dates.add(d);
		}
		
		return dates;
	}
	
	/**
	 * Builds a new series over exactly the buckets of chartRange, so values keyed outside the
	 * range are dropped.
	 */
	private ChartData combineChartData(String metricId, String valueType, ChartData chartData1, ChartData chartData2, String operation, List<LocalDateTime> chartRange)
	{
		ChartData chartData = new ChartData();
		chartData.metricId = metricId;
		chartData.valueType = valueType;
		chartData.data = new HashMap<LocalDateTime, Double>();
		
		for (int i = 0; i < chartRange.size(); i++)
		{
			LocalDateTime ldt = chartRange.get(i);
			Double value1 = chartData1.data.get(ldt);
			Double value2 = chartData2.data.get(ldt);
			
			// A bucket missing from either part series counts as 0.
			if (value1 == null) value1 = 0.0;
			if (value2 == null) value2 = 0.0;
			
			double value = 0.0;
			
			if (operation.equals("perc"))
			{
				// For "perc", 30 new visits out of 120 visits gives 30 / 120 * 100 = 25.0. A zero
				// denominator leaves 0, and any other operation string gives 0 for every bucket.
				if (value2 > 0)
					value = value1 / value2 * 100.0;
			}
			
			chartData.data.put(ldt, value);
		}
		
		return chartData;
	}
	
	private void sendChartData(ChartData chartData, List<LocalDateTime> chartRange, User requester)
	{
		ISFSArray x = new SFSArray();
		ISFSArray y = new SFSArray();
		
		for (int i = 0; i < chartRange.size(); i++)
		{
			LocalDateTime ldt = chartRange.get(i);
			// Lookup uses LocalDateTime equality, so a query's result keys must match the bucket
			// starts from getChartRange exactly; any other key shows as 0.
			Double value = chartData.data.get(ldt);
			if (value == null) value = 0.0;
			
			// x and y are parallel arrays with one entry per bucket, labels formatted like
			// "YYYY/MM/dd HH:mm:ss".
			x.addUtfString(ldt.toString("YYYY/MM/dd HH:mm:ss"));
			y.addDouble(value);
		}
		
		// Send data back to the client
		ISFSObject obj = new SFSObject();
		obj.putUtfString("id", chartData.metricId);
		obj.putUtfString("type", chartData.valueType);
		obj.putSFSArray("x", x);
		obj.putSFSArray("y", y);
		
		ISFSObject returnParams = new SFSObject();
		returnParams.putSFSObject("chart", obj);
		
		// Each call sends one chart message, so a chart with a compare period reaches the client
		// as two separate messages.
		reqHandler.onDataReady(requester, returnParams);
	}
}
