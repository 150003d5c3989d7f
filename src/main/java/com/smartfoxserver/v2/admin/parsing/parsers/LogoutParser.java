/*
 * Builds a logout record from one entry: zone, IP-derived country code, client type and version,
 * and the session length as an int, stored with the timestamp.
 */
package com.smartfoxserver.v2.admin.parsing.parsers;

import com.maxmind.geoip.Country;
import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ClientReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.IpReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.parsing.parsers.util.SessionLengthReader;
import com.smartfoxserver.v2.admin.parsing.parsers.util.ZoneReader;
import com.smartfoxserver.v2.admin.utils.IpGeoLocator;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class LogoutParser extends BaseParser {
	
	private static final String CLIENT_SEPARATOR = ":";
	private IpGeoLocator ipLocator;
	
	public LogoutParser( DatabaseManager dbm, IpGeoLocator ipLocator ) {
		super(dbm);
		this.ipLocator = ipLocator;
	}
	
	@Override
	public void parse(long dateTime, String entry) throws SQLException,
			MatchNotFoundException {
		String zone = ZoneReader.getInstance().read(entry);
		String ip = IpReader.getInstance().read(entry);
		// No IP skips the lookup, and a null Country becomes an empty code.
		Country c = ip.equals("") ? null : ipLocator.locateIP(ip);
		String countryCode = c != null ? c.getCode() : "";
		String client = ClientReader.getInstance().read(entry);
		String clientType="", clientVers="";
		// Splits at the first colon only, so "Unity:2.1" gives type Unity and version 2.1; without
		// a colon the whole string is the type.
		String[] tempClient = StringUtils.split(client, CLIENT_SEPARATOR, 2);
		clientType = tempClient.length > 0 ? tempClient[0] : ""; 
		clientVers = tempClient.length > 1 ? tempClient[1] : "";
		String sl = SessionLengthReader.getInstance().read(entry);
		// SessionLengthReader throws when the field is missing, so such an entry is never stored;
		// its digits-only capture leaves parseInt to fail only past int range.
		int sessionLen = Integer.parseInt(sl);
		getDBManager().insertLogoutEvent(dateTime, zone, countryCode, clientType, clientVers, sessionLen);
	}
}
