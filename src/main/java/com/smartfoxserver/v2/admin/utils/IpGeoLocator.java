/*
 * Maps IP addresses to countries with a MaxMind GeoIP database read from GeoIP.dat in the given
 * folder and cached in memory. The lookup service stays null until init succeeds, and also when
 * disabled or the file cannot be opened; isActive then reports false and locateIP returns null.
 */
package com.smartfoxserver.v2.admin.utils;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpGeoLocator {
	private LookupService ls;
	private Logger logger;

	public IpGeoLocator() {
		logger = LoggerFactory.getLogger(IpGeoLocator.class);
	}

	public void init(String geoDBFolder, boolean disable) {

		String sep = System.getProperty("file.separator");
		String geoDbPath = geoDBFolder + sep + "GeoIP.dat";

		if (disable) {
			logger.warn("IP geo-location disabled by administrator");
		} else {
			try {
				ls = new LookupService(geoDbPath, LookupService.GEOIP_MEMORY_CACHE);
			} catch (IOException e) {
				logger.warn("IP geo-location not available: unable to find geo-location database at "+geoDbPath);
			}
		}
	}

	public boolean isActive() {
		if (ls != null) {
			return true;
		}

		return false;
	}

	public Country locateIP(String ip) {
		if (ls != null) {
			Country country = ls.getCountry(ip);

			// A country named "N/A" counts as unresolved, so the caller gets null.
			if (!country.getName().equals("N/A")) {
				return country;
			}
		}

		return null;
	}
}
