package com.smartfoxserver.v2.util.tomcat;

/**
 * Stand-in for the host server: the embedded web server's SSL settings.
 */
public class TomcatSettingsUtil
{
	public void setSSLCertificate(String keystorePath, String keystorePassword)
	{
	}
}
