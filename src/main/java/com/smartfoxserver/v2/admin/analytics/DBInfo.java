/*
 * Carries a last log entry timestamp and a geolocation-enabled flag, both set once by the
 * constructor and read back through getters.
 */
package com.smartfoxserver.v2.admin.analytics;

public class DBInfo 
{
	private long lastLogEntryTS;
	private boolean geoLocEnabled;
	
	
	public DBInfo(long lastLogEntryTS, boolean geoLocEnabled)
	{
		this.lastLogEntryTS = lastLogEntryTS;
		this.geoLocEnabled = geoLocEnabled;
	}

	public long getLastLogEntryTS()
	{
		return lastLogEntryTS;
	}

	public boolean isGeoLocEnabled()
	{
		return geoLocEnabled;
	}

}
