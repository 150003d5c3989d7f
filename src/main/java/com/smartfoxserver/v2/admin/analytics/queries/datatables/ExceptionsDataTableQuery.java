/*
 * Builds the Exceptions report table from a single SQL query that sums the counter column of the
 * exceptions table per exception type and message within a timestamp range. Each result row
 * becomes an ExceptionsData entry, and the full map goes to sendDataToClient for the requesting
 * user. The duration trace, when asked for, runs only after the data has been sent.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables;

import com.smartfoxserver.v2.admin.analytics.DBObjects;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.ExceptionsData;
import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class ExceptionsDataTableQuery extends BaseDataTableQuery
{
	public ExceptionsDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
	{
		super(reqHandler, conn, viewId);
	}
	
	private String getQuery(long from, long to)
	{
		// Both bounds are inclusive, and the epoch-millisecond values are written straight into
		// the SQL as plain numbers.
		return String.format("SELECT %s, %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
			DBObjects.COL_EXCEPTION_TYPE,
			DBObjects.COL_EXCEPTION,
			DBObjects.COL_COUNTER,
			TOTAL_EXCEPTIONS,
			DBObjects.SCHEMA,
			DBObjects.TAB_EXCEPTION,
			DBObjects.COL_TIMESTAMP,
			from,
			DBObjects.COL_TIMESTAMP,
			to,
			DBObjects.COL_EXCEPTION_TYPE,
			DBObjects.COL_EXCEPTION
			);
	}

	@Override
	public void execute(DateTime rangeFrom, DateTime rangeTo, User requester, boolean traceDuration) throws SQLException
	{
		long t1 = System.currentTimeMillis();
		
		long from = rangeFrom.getMillis();
		long to = rangeTo.getMillis();
		
		Map<String, ITableData> data = new HashMap<String, ITableData>();
		
		String query = getQuery(from, to);
		
		ResultSet rs = executeQuery(query);
		
		while (rs.next())
		{
			ExceptionsData ed = new ExceptionsData();
			ed.type = rs.getString(DBObjects.COL_EXCEPTION_TYPE);
			ed.description = rs.getString(DBObjects.COL_EXCEPTION);
			// The summed count is read through its alias rather than by position.
			ed.count = rs.getLong(TOTAL_EXCEPTIONS);
			
			// Keyed by type and message text, as the query groups them
			data.put(ed.type + ":" + ed.description, ed);
		}
		
		// Closing the Statement also closes its result set under JDBC, so this releases both once
		// all rows have been read.
		if (rs != null)
			rs.getStatement().close();
		
		// Send data to client
		sendDataToClient(requester, viewId, data);
		
		if (traceDuration)
			traceQueryDuration(t1);
	}

}
