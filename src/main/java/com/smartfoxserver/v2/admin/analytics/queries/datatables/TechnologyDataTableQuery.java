/*
 * Builds the Technology report table, keyed by "platform:version", from three queries run in a
 * fixed order. The first query creates one TechnologyData per group with its visits and unique
 * visitors. The second and third queries only update entries that already exist, adding new
 * visitors, the new-visit percentage and the average duration. Moving the first query later would
 * leave every row of the other two ignored, and any group found only in the logout table is
 * dropped. Each Statement is closed before the next query runs, and the map is sent once at the
 * end.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.TechnologyData;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class TechnologyDataTableQuery extends BaseDataTableQuery
{
	public TechnologyDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
	{
		super(reqHandler, conn, viewId);
	}
	
	private String getQuery1(long from, long to)
	{
		// COUNT(DISTINCT username, zone) counts each username once per zone, so the same name seen
		// in two zones counts as two unique visitors.
		return String.format("SELECT %s, %s, SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
			DBObjects.COL_CLIENT_PLATFORM,
			DBObjects.COL_CLIENT_VERSION,
			DBObjects.COL_COUNTER,
			TOTAL_VISITS,
			DBObjects.COL_USERNAME,
			DBObjects.COL_ZONE,
			UNIQUE_VISITORS,
			DBObjects.SCHEMA,
			DBObjects.TAB_VISIT,
			DBObjects.COL_TIMESTAMP,
			from,
			DBObjects.COL_TIMESTAMP,
			to,
			DBObjects.COL_CLIENT_PLATFORM,
			DBObjects.COL_CLIENT_VERSION
			);
	}
	
	private String getQuery2(long from, long to)
	{
		// Only visits whose (username, zone) pair also appears in the users table with a timestamp
		// inside the same range count as new. Both the distinct pairs and the summed counter are
		// computed from those rows alone.
		return String.format("SELECT %s, %s, COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s, %s",
			DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION,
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
			DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION
			);
	}
	
	private String getQuery3(long from, long to)
	{
		// Dividing the summed durations by the summed counters gives a weighted average per group:
		// durations 300 and 100 with counters 2 and 2 give 400/4 = 100.
		return String.format("SELECT %s, %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
			DBObjects.COL_CLIENT_PLATFORM,
			DBObjects.COL_CLIENT_VERSION,
			DBObjects.COL_DURATION,
			DBObjects.COL_COUNTER,
			AVG_VISIT_DURATION,
			DBObjects.SCHEMA,
			DBObjects.TAB_LOGOUT,
			DBObjects.COL_TIMESTAMP,
			from,
			DBObjects.COL_TIMESTAMP,
			to,
			DBObjects.COL_CLIENT_PLATFORM,
			DBObjects.COL_CLIENT_VERSION
			);
	}

	@Override
	public void execute(DateTime rangeFrom, DateTime rangeTo, User requester, boolean traceDuration) throws SQLException
	{
		long t1 = System.currentTimeMillis();
		
		long from = rangeFrom.getMillis();
		long to = rangeTo.getMillis();
		
		Map<String, ITableData> data = new HashMap<String, ITableData>();
		
		// Visits, Unique visitors
		String query = getQuery1(from, to);
		
		ResultSet rs = executeQuery(query);
		
		while (rs.next())
		{
			// This key must be built in exactly the same way in all three loops, or the later
			// queries will not find the entries created here.
			String client = rs.getString(DBObjects.COL_CLIENT_PLATFORM) + ":" + rs.getString(DBObjects.COL_CLIENT_VERSION);
			
			TechnologyData td = new TechnologyData();
			td.clientPlatform = rs.getString(DBObjects.COL_CLIENT_PLATFORM);
			td.clientVersion = rs.getString(DBObjects.COL_CLIENT_VERSION);
			td.visits = rs.getLong(TOTAL_VISITS);
			td.uniqueVisitors = rs.getLong(UNIQUE_VISITORS);
			
			data.put(client, td);
		}
		
		if (rs != null)
			rs.getStatement().close();
		
		// New visitors, New visits
		query = getQuery2(from, to);
		
		rs = executeQuery(query);
		
		while (rs.next())
		{
			String client = rs.getString(DBObjects.COL_CLIENT_PLATFORM) + ":" + rs.getString(DBObjects.COL_CLIENT_VERSION);

			// A group returned here but absent from the first query is skipped and not added.
			if (data.containsKey(client))
			{
				TechnologyData td = (TechnologyData)data.get(client);
				td.newVisitors = rs.getLong(NEW_VISITORS);
				// With 25 new visits and 100 visits, percNewVisits becomes 25.0. With zero visits
				// the guard avoids the division and the field keeps its default of 0.0.
				double newVisits = rs.getDouble(NEW_VISITS);
				double visits = Long.valueOf(td.visits).doubleValue();
				if (visits > 0.0)
					td.percNewVisits = (newVisits / visits) * 100.0;
			}
		}
		
		if (rs != null)
			rs.getStatement().close();
		
		// Avg visit duration
		query = getQuery3(from, to);
		
		rs = executeQuery(query);
		
		while (rs.next())
		{
			String client = rs.getString(DBObjects.COL_CLIENT_PLATFORM) + ":" + rs.getString(DBObjects.COL_CLIENT_VERSION);

			if (data.containsKey(client))
			{
				TechnologyData td = (TechnologyData)data.get(client);
				// The average is read as a long and replaces the default of 0 for this group.
				td.avgVisitDuration = rs.getLong(AVG_VISIT_DURATION);
			}
		}
		
		if (rs != null)
			rs.getStatement().close();
		
		// Send data to client
		sendDataToClient(requester, viewId, data);
		
		if (traceDuration)
			traceQueryDuration(t1);
	}

}
