/*
 * Stores a room-join event: the zone, the country code resolved from the entry's IP, and the
 * isGame flag, with the timestamp.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.maxmind.geoip.Country;
import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IpReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IsGameReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ZoneReader;
import com.smartfoxserver.v2.admin.utils.IpGeoLocator;

import java.sql.SQLException;

public class RoomJoinedParser extends BaseParser {
	
	private IpGeoLocator ipLocator;
	
	public RoomJoinedParser( DatabaseManager dbm, IpGeoLocator ipLocator ) {
		super(dbm);
		this.ipLocator = ipLocator;
	}
	
	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String zone = ZoneReader.getInstance().read(entry);
		// IP and zone readers return empty strings when absent and the flag reader returns false,
		// so none of these reads throws MatchNotFoundException.
		String ip = IpReader.getInstance().read(entry);
		// Only a non-empty IP goes to the locator; a null Country is stored as an empty code.
		Country c = ip.equals("") ? null : ipLocator.locateIP(ip);
		String countryCode = c != null ? c.getCode() : "";
		boolean isGame = IsGameReader.getInstance().read(entry);
		getDBManager().insertRoomJoinedEvent(dateTime, zone, countryCode, isGame);
	}
}
