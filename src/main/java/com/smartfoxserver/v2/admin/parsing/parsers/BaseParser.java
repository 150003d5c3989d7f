/*
 * Holds the database manager shared by every concrete parser, which reach it through getDBManager;
 * each subclass supplies its own parse.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;

import java.sql.SQLException;

public abstract class BaseParser implements IParser {
	private DatabaseManager dbm;
	
	public BaseParser( DatabaseManager dbm ) {
		this.dbm = dbm;
	}
	
	protected DatabaseManager getDBManager() {
		return dbm;
	}
	
	public abstract void parse(long dateTime, String entry) throws SQLException, MatchNotFoundException;
}
