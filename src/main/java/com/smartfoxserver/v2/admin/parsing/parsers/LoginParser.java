/*
 * Builds a visit record from one log entry: zone, user name, IP and client string are read, the IP
 * is resolved to a country code, and the client is split into type and version before storing.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.maxmind.geoip.Country;
import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ClientReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IpReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.parsing.parsers.util.UserReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ZoneReader;
import com.smartfoxserver.v2.admin.utils.IpGeoLocator;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class LoginParser extends BaseParser {
	private static final String CLIENT_SEPARATOR = ":";
	private IpGeoLocator ipLocator;

	public LoginParser( DatabaseManager dbm, IpGeoLocator ipLocator ) {
		super(dbm);
		this.ipLocator = ipLocator;
	}
	
	@Override
	public void parse(long timeStamp, String entry) throws SQLException,
			MatchNotFoundException {
		String zone = ZoneReader.getInstance().read(entry);
		// A missing user name is not tolerated: UserReader throws MatchNotFoundException and
		// nothing is stored.
		String user = UserReader.getInstance().read(entry);
		String ip = IpReader.getInstance().read(entry);
		Country c = ip.equals("") ? null : ipLocator.locateIP(ip);
		String countryCode = c != null ? c.getCode() : "";
		String client = ClientReader.getInstance().read(entry);
		String clientType="", clientVers="";
		// Limit 2 splits at the first colon only: "Flash:10:1" gives type Flash and version 10:1;
		// an empty client gives an empty array, so both stay empty.
		String[] tempClient = StringUtils.split(client, CLIENT_SEPARATOR, 2);
		clientType = tempClient.length > 0 ? tempClient[0] : ""; 
		clientVers = tempClient.length > 1 ? tempClient[1] : "";
		getDBManager().insertVisitEvent(timeStamp, user, zone, countryCode, clientType, clientVers);
	}
}
