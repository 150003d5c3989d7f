/*
 * Stores a room-removal event with the zone, the isGame flag and the room's duration parsed from
 * the "Duration:" field.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.DurationReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IsGameReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ZoneReader;

import java.sql.SQLException;

public class RoomRemovedParser extends BaseParser {
	
	public RoomRemovedParser( DatabaseManager dbm ) {
		super(dbm);
	}

	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String zone = ZoneReader.getInstance().read(entry);
		boolean isGame = IsGameReader.getInstance().read(entry);		
		// Duration is required: DurationReader throws when it is absent, so no event is stored;
		// "Duration: 360" gives 360.
		String d = DurationReader.getInstance().read(entry);
		int duration = Integer.parseInt(d);
		getDBManager().insertRoomRemovedEvent(dateTime, zone, isGame, duration);
	}
}
