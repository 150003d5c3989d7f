/*
 * Stores a room-creation event with the entry's zone and whether it contains "isGame: true".
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IsGameReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ZoneReader;

import java.sql.SQLException;

public class RoomCreatedParser extends BaseParser {

	public RoomCreatedParser( DatabaseManager dbm ) {
		super(dbm);
	}

	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String zone = ZoneReader.getInstance().read(entry);
		// A missing zone gives an empty string and a missing flag gives false, so neither read
		// throws MatchNotFoundException.
		boolean isGame = IsGameReader.getInstance().read(entry);
		getDBManager().insertRoomCreatedEvent(dateTime, zone, isGame);
	}
}
