/*
 * Turns one log entry into a CCU record: reads the zone and a slash-separated pair of numbers,
 * parses both and stores them with the timestamp.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.CCUReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ZoneReader;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class CCUStatsParser extends BaseParser {
	
	public CCUStatsParser( DatabaseManager dbm ) {
		super(dbm);
	}

	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String zone = ZoneReader.getInstance().read(entry);
		String ccu = CCUReader.getInstance().read(entry);
		// For CCU text "12/40", substringBefore gives 12 for avgCCU and substringAfter gives 40
		// for maxCCU.
		int avgCCU = Integer.parseInt(StringUtils.substringBefore(ccu, "/"));
		int maxCCU = Integer.parseInt(StringUtils.substringAfter(ccu, "/"));
		// Caps the average at the maximum, so "50/40" is stored as 40 and 40.
		if(avgCCU > maxCCU) avgCCU = maxCCU;
		getDBManager().insertCCUEvent(dateTime, zone, avgCCU, maxCCU );
	}
}
