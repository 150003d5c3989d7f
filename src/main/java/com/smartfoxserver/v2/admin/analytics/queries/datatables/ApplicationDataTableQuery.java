/*
 * Builds the per-zone application table by running three SQL queries over the same inclusive
 * millisecond range and merging their rows into one map keyed by zone. The first query creates an
 * entry per zone with total visits and unique visitors. The second and third only enrich zones the
 * first returned: new visitors, the share of new visits and average visit duration. The merged
 * rows go to the requester through sendDataToClient, and an optional debug trace then reports the
 * elapsed time.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.ApplicationData;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class ApplicationDataTableQuery extends BaseDataTableQuery 
{
	public ApplicationDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId) 
	{
		super(reqHandler, conn, viewId);
	}
	
	/**
	 * Total visits is the summed counter per zone. Unique visitors counts distinct username and
	 * zone pairs, which within one zone means distinct usernames.
	 */
	private String getQuery1(long from, long to)
	{
		 return String.format
		 (
			"SELECT %s, SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
				DBObjects.COL_ZONE,
				DBObjects.COL_COUNTER, TOTAL_VISITS,
				DBObjects.COL_USERNAME, DBObjects.COL_ZONE, UNIQUE_VISITORS,
				DBObjects.SCHEMA, DBObjects.TAB_VISIT,
				DBObjects.COL_TIMESTAMP, from,
				DBObjects.COL_TIMESTAMP, to,
				DBObjects.COL_ZONE
		 );
	}
	
	/**
	 * New visitors are visits whose username and zone pair also appears in the users table with a
	 * timestamp inside the same range. NEW_VISITORS counts distinct pairs and NEW_VISITS sums
	 * their counter.
	 */
	private String getQuery2(long from, long to)
	{
		 return String.format
		 (
			"SELECT %s, COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s",
				DBObjects.COL_ZONE,
				DBObjects.COL_USERNAME, DBObjects.COL_ZONE, NEW_VISITORS,
				DBObjects.COL_COUNTER, NEW_VISITS,
				DBObjects.SCHEMA, DBObjects.TAB_VISIT,
				DBObjects.COL_TIMESTAMP, from,
				DBObjects.COL_TIMESTAMP, to,
				DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
				DBObjects.COL_USERNAME, DBObjects.COL_ZONE,
				DBObjects.SCHEMA, DBObjects.TAB_USERS,
				DBObjects.COL_TIMESTAMP, from,
				DBObjects.COL_TIMESTAMP, to, 
				DBObjects.COL_ZONE
		 );
	}
	
	/**
	 * Average duration is total duration over total counter from the logout table. Durations
	 * summing to 600 with counters summing to 4 give 150.
	 */
	private String getQuery3(long from, long to)
	{
		 return String.format
		 (
			"SELECT %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
				DBObjects.COL_ZONE,
				DBObjects.COL_DURATION,
				DBObjects.COL_COUNTER, AVG_VISIT_DURATION,
				DBObjects.SCHEMA, DBObjects.TAB_LOGOUT,
				DBObjects.COL_TIMESTAMP, from,
				DBObjects.COL_TIMESTAMP, to, 
				DBObjects.COL_ZONE
		 );
	}

	@Override
	public void execute(DateTime rangeFrom, DateTime rangeTo, User requester, boolean traceDuration) throws SQLException
	{
		// Taken before the first query, so a traced duration covers all three queries and the send
		// to the client.
		long t1 = System.currentTimeMillis();
		
		long from = rangeFrom.getMillis();
		long to = rangeTo.getMillis();
		
		// Collect the data to be returned to the data table view
		Map<String, ITableData> data = new HashMap<String, ITableData>();
		
		// Query1: Visits and Unique Visitors ------------------------------------------------
		String query = getQuery1(from, to);
		ResultSet rs = executeQuery(query);
		
		while (rs.next())
		{
			String zone = rs.getString(DBObjects.COL_ZONE);
			
			ApplicationData ad = new ApplicationData();
			ad.zone = zone;
			ad.visits = rs.getLong(TOTAL_VISITS);
			ad.uniqueVisitors = rs.getLong(UNIQUE_VISITORS);
			
			// Query1 must run first because only it inserts map entries. Later queries skip any
			// zone missing here.
			data.put(zone, ad);
		}
		
		// Closing the statement also closes its result set before the next query runs on the same
		// connection.
		if (rs != null)
			rs.getStatement().close();
		
		// Query2: New visits ---------------------------------------------------------------
		query = getQuery2(from, to);
		rs = executeQuery(query);
		
		while (rs.next())
		{
			String zone = rs.getString(DBObjects.COL_ZONE);
			
			// A zone with new visits but no row from Query1 is ignored.
			if (data.containsKey(zone))
			{
				ApplicationData ad = (ApplicationData) data.get(zone);
				ad.newVisitors = rs.getLong(NEW_VISITORS);
				
				// Calculate percentage
				double newVisits = rs.getDouble(NEW_VISITS);
				double visits = Long.valueOf(ad.visits).doubleValue();
				
				if (visits > 0)
				{
					// For example, 30 new visits out of 120 total gives 25.0. When visits is 0 the
					// division is skipped and percNewVisits is left unset.
					ad.percNewVisits = (newVisits / visits) * 100.0;
				}
			}
		}
		
		if (rs != null)
			rs.getStatement().close();
		
		// Query3: Average visit duration-----------------------------------------------------
		query = getQuery3(from, to);
		rs = executeQuery(query);
		
		while (rs.next())
		{
			String zone = rs.getString(DBObjects.COL_ZONE);
			
			// Duration rows for zones not returned by Query1 are dropped, just as in Query2.
			if (data.containsKey(zone))
			{
				ApplicationData ad = (ApplicationData) data.get(zone);
				ad.avgVisitDuration = rs.getLong(AVG_VISIT_DURATION);
			}
		}
		
		// After this close the map is sent to the requester. Rows arrive in HashMap iteration
		// order, not sorted by zone.
		if (rs != null)
			rs.getStatement().close();
		
		// Send data back to client -----------------------------------------------------------
		sendDataToClient(requester, viewId, data);
		
		// Check if we need to tell the client how long the query took
		if (traceDuration)
			traceQueryDuration(t1);
	}
}
