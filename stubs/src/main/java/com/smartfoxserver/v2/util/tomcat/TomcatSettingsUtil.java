package com.smartfoxserver.v2.util.tomcat;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the host server: the SSL settings of the embedded web server, recorded in
 * lib/apache-tomcat/conf/ssl.properties beside the keystore.
 */
public class TomcatSettingsUtil
{
	public static final String SSL_SETTINGS = "lib/apache-tomcat/conf/ssl.properties";
	
	public void setSSLCertificate(String keystorePath, String keystorePassword) throws IOException
	{
		Properties ssl = new Properties();
		ssl.setProperty("keystoreFile", keystorePath);
		ssl.setProperty("keystorePass", keystorePassword);
		
		File file = new File(SSL_SETTINGS);
		FileUtils.forceMkdirParent(file);
		
		try (java.io.OutputStream out = new java.io.FileOutputStream(file))
		{
			ssl.store(out, "SSL certificate of the web server");
		}
	}
}
