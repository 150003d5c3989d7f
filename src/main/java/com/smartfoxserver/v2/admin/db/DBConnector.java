package com.smartfoxserver.v2.admin.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnector
{
	private Logger logger = LoggerFactory.getLogger(DBConnector.class);
	private Connection conn;
	
	public void openConnection(String dbFolder) throws SQLException
	{
		// shutdown=true makes HSQLDB shut the file database down when the last connection closes.
		conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dbFolder + ";shutdown=true");
	}
	
	public void closeConnection() throws SQLException
	{
		if(conn != null)
			conn.close();
	}
	
	public PreparedStatement prepareStatement(String statement) throws SQLException {
		return conn.prepareStatement(statement);
	}
	
	/**
	 * The Statement of a result set is not closed here; the result set stays valid only while the
	 * statement is open. A statement with no result set (an update or DDL) is closed, and null is
	 * returned.
	 */
	public ResultSet executeQuery(String query) throws SQLException
	{
		Statement st = conn.createStatement();
		
		if (!st.execute(query))
		{
			st.close();
			return null;
		}
		
		return st.getResultSet();
	}
	
	public void dumpResultSet(ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int numCols = rsmd.getColumnCount();
		String row;
		StringBuffer buf = new StringBuffer(1000);
		
		while (rs.next())
		{
			row = "";
			
			for (int col = 1; col <= numCols; col++) {
				// A SQL NULL column is printed as "null".
				row += String.valueOf(rs.getObject(col));
				if(col < numCols) row += " | ";
			}	
			
			buf.append("\n" + rs.getRow() + " >> " + row);
		}
		
		logger.debug("DB query result dump:" + buf.toString());
	}
}
