/*
 * Records a connection event: pulls an IPv4 address from the entry, looks up its country through
 * the geo locator and stores the country name and code with the timestamp.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.maxmind.geoip.Country;
import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IpReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.utils.IpGeoLocator;

import java.sql.SQLException;

public class ConnectionParser extends BaseParser {
	private IpGeoLocator ipLocator;
	
	public ConnectionParser( DatabaseManager dbm, IpGeoLocator ipLocator ) {
		super(dbm);
		this.ipLocator = ipLocator;
	}

	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String ip = IpReader.getInstance().read(entry);
		// An empty IP skips the lookup, and a null Country, looked up or not, stores an empty name
		// and code.
		Country c = ip.equals("") ? null : ipLocator.locateIP(ip);
		String country = c != null ? c.getName() : "";
		String countryCode = c != null ? c.getCode() : "";
		getDBManager().insertConnectionEvent(dateTime, country, countryCode);
	}
}
