package com.smartfoxserver.v2.admin.utils;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

/**
 * The geo-location of a monitored user's IP address, kept on the user's session.
 */
public class GeoLocationData
{
	public String location = "";
	public String ip;
	public String latitude;
	public String longitude;
	public String error;
	
	public ISFSObject toSfsObject()
	{
		ISFSObject obj = new SFSObject();
		obj.putUtfString("location", location);
		
		// Only the values that were found are sent
		if (ip != null) obj.putUtfString("ip", ip);
		if (latitude != null) obj.putUtfString("latitude", latitude);
		if (longitude != null) obj.putUtfString("longitude", longitude);
		if (error != null) obj.putUtfString("error", error);
		
		return obj;
	}
}
