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
	private Logger logger;	
	
	private Connection conn;
	
	/**
	 * Constructor
	 */
	public DBConnector()
	{
		logger = LoggerFactory.getLogger(DBConnector.class);
	}
	
	/**
	 * Opens a DB connection
	 * @param dbFile	DB file path
	 * @throws SQLException
	 */
	public void openConnection(String dbFile) throws SQLException
	{
		// With shutdown=true the embedded database is shut down and flushed to its files when the
		// last connection closes.
		conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dbFile + ";shutdown=true");
	}
	
	
	/**
	 * Closes the DB connection
	 * @throws SQLException
	 */
	public void closeConnection() throws SQLException
	{
		// Safe to call before openConnection, but conn is not reset, so a second call closes the
		// same connection again.
		if (conn != null)
		{
			conn.close();
		}
	}
	
	
	/**
	 * Prepares a SQL Statement
	 * @param sqlStatement
	 * @return	The prepared statement
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sqlStatement) throws SQLException
	{
		// Requires openConnection to have succeeded first; otherwise conn is null.
		return conn.prepareStatement(sqlStatement);
	}
	
	
	/**
	 * Execute a SQL query
	 * @param sqlQuery
	 * @return ResultSet
	 * @throws SQLException
	 */
	public ResultSet executeQuery(String sqlQuery) throws SQLException
	{
		// The caller owns the returned ResultSet and its statement.
		Statement st = conn.createStatement();
		
		// Returns null when the SQL produced an update count rather than rows; the statement is
		// then closed here.
		if (!st.execute(sqlQuery))
		{
			st.close();
			return null;
		}
		
		return st.getResultSet();
	}
	
	
	/**
	 * Helper method to dump the content of a result set to the debug log
	 * @param rs	The result set
	 * @throws SQLException
	 */
	public void dumpResultSet(ResultSet rs) throws SQLException
	{
		ResultSetMetaData rsmd = rs.getMetaData();
		int numCols = rsmd.getColumnCount();

		StringBuffer buf = new StringBuffer(1000);
		
		// Consumes the result set; it is positioned after the last row when this returns.
		while (rs.next())
		{
			String row = "";
			
			for (int i=1; i <= numCols; ++i)
			{
				row += String.valueOf(rs.getObject(i));
				
				if (i < numCols)
					row += " | ";
			}
			
			// getRow gives the 1-based row number, or 0 where the driver does not support it.
			buf.append("\n" + rs.getRow() +" >> "+ row);
		}
		
		logger.debug("DB query result dump:" + buf.toString());
	}
}
