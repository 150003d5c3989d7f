package com.smartfoxserver.v2.admin.analytics.queries.datatables;

import com.smartfoxserver.v2.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Base class for data table views. A subclass runs its queries, fills a map keyed by row identity,
 * then calls sendDataToClient.
 */
public abstract class BaseDataTableQuery 
{
	/**
	 * These names are used both as SQL aliases and as ResultSet column labels, so a rename must
	 * match in both places.
	 */
	protected static final String TOTAL_VISITS = "TOTAL_VISITS";
	protected static final String UNIQUE_VISITORS = "UNIQUE_VISITORS";
	protected static final String NEW_VISITORS = "NEW_VISITORS";
	protected static final String NEW_VISITS = "NEW_VISITS";
	protected static final String AVG_VISIT_DURATION = "AVG_VISIT_DURATION";
	protected static final String TOTAL_EXCEPTIONS = "TOTAL_EXCEPTIONS";
	
	protected AnalyticsModuleReqHandler reqHandler;
	private Connection conn;
	protected String viewId;
	
	public BaseDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
	{
		this.reqHandler = reqHandler;
		this.conn = conn;
		this.viewId = viewId;
	}
	
	/**
	 * Execute the data table queries and send the results to the requester
	 * 
	 * @param rangeFrom : datetime origin 
	 * @param rangeTo : datetime end
	 */
	public abstract void execute(DateTime rangeFrom, DateTime rangeTo, User requester, boolean traceDuration) throws SQLException;
	
	/**
	 * Executes a generic SQL query
	 * 
	 * @param sql
	 * @return : ResultSet
	 * @throws SQLException
	 */
	protected ResultSet executeQuery(String sql) throws SQLException
	{
		// A null sql returns a null ResultSet. Under JDBC, getResultSet is also null when the
		// statement yields an update count.
		ResultSet rs = null;
		
		if (sql != null)
		{
			Statement st = conn.createStatement();
			st.execute(sql);
			
			rs = st.getResultSet();
		}
		
		return rs;
	}
	
	/**
	 * Calculate the query lapsed time and generate a trace message for the client
	 * 
	 * @param t0 : the query start time in milliseconds
	 */
	protected void traceQueryDuration(long t0)
	{
		// Kept as a double so the division keeps fractions: 1500 ms reads as 1.5 seconds.
		double elapsed = System.currentTimeMillis() - t0;
		
		String msg = new StringBuilder()
				.append("'").append(viewId)
				.append("' data table query duration: ")
				.append(elapsed / 1000).append(" seconds")
				.toString();
		
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
	/**
	 * Sends a data table view back to the client passing field names and value
	 * 
	 * @param requester
	 * @param viewId
	 * @param data
	 */
	protected void sendDataToClient(User requester, String viewId, Map<String, ITableData> data)
	{
		ISFSArray arr = new SFSArray();
    	
    	// Each ITableData becomes one row array. Rows follow the map's iteration order, which a
    	// HashMap does not fix.
    	for (ITableData values : data.values())
    	{
    		arr.addSFSArray(values.toSFSArray());
    	}
		
    	// Prepare report object
    	ISFSObject obj = new SFSObject();
		obj.putUtfString("viewId", viewId);
		obj.putSFSArray("data", arr);
		
		// Prepare the params
		ISFSObject returnParams = new SFSObject();
		// The payload sent is {table: {viewId, data: [[row], ...]}}.
		returnParams.putSFSObject("table", obj);
    	
		// Send data back to client
		reqHandler.onDataReady(requester, returnParams);
	}
}
