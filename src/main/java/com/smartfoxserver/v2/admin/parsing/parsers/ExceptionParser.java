/*
 * Stores one exception event per log entry, tagged with the level fixed at construction; the
 * exception text is what ExceptionReader returns.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ExceptionReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;

import java.sql.SQLException;

public class ExceptionParser extends BaseParser {
	/**
	 * Level written with every event from this instance.
	 */
	private String level;
	
	public ExceptionParser(DatabaseManager dbm, String level) {
		super( dbm );
		this.level = level;
	}
	
	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String exception = ExceptionReader.getInstance().read(entry);
		getDBManager().insertExceptionEvent(dateTime, level, exception);
	}

}
