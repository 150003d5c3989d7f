/*
 * Common contract: turn one timestamped log entry into a stored event.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;

import java.sql.SQLException;

public interface IParser {
	public void parse( long dateTime, String entry ) throws SQLException, MatchNotFoundException ;
}
