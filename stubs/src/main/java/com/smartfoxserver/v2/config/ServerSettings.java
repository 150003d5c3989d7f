package com.smartfoxserver.v2.config;

import com.smartfoxserver.v2.util.IAdminHelper;

/**
 * Stand-in for the host server: the server's settings, as kept in config/server.xml.
 */
public class ServerSettings
{
	public String serverName = "WELVEDOR";
	public String licenseCode = "";
	public String licenseEmails = "";
	public boolean maxCcuAlert = false;
	
	public RemoteAdminSettings remoteAdmin = new RemoteAdminSettings();
	public WebServerSettings webServer = new WebServerSettings();
	public IpFilterSettings ipFilter = new IpFilterSettings();
	public FlashCrossDomainPolicySettings flashCrossdomainPolicy = new FlashCrossDomainPolicySettings();
	public BlueBoxSettings clientBlueBoxSettings = new BlueBoxSettings();
	public WebSocketSettings webSocket = new WebSocketSettings();
	public BannedUserManagerSettings bannedUserManager = new BannedUserManagerSettings();
	public MailerSettings mailer = new MailerSettings();
	public AnalyticsSettings analytics = new AnalyticsSettings();
	public ThreadPoolSettings systemThreadPoolSettings = new ThreadPoolSettings();
	public ThreadPoolSettings extensionThreadPoolSettings = new ThreadPoolSettings();
	
	/** Set by the Server Configurator at run time; not saved. */
	public transient IAdminHelper adminHelper;
	
	public static class WebServerSettings
	{
		public boolean isActive = false;
		public boolean enableHttp = true;
		public boolean enableHttps = false;
		public int httpPort = 8080;
		public int httpsPort = 8443;
		
		public int getHttpPort() { return httpPort; }
		public int getHttpsPort() { return httpsPort; }
		public boolean getEnableHttp() { return enableHttp; }
		public boolean getEnableHttps() { return enableHttps; }
	}
	
	public static class IpFilterSettings
	{
	}
	
	public static class FlashCrossDomainPolicySettings
	{
	}
	
	public static class BlueBoxSettings
	{
	}
	
	public static class WebSocketSettings
	{
	}
	
	public static class BannedUserManagerSettings
	{
	}
	
	public static class MailerSettings
	{
	}
	
	public static class AnalyticsSettings
	{
	}
	
	public static class ThreadPoolSettings
	{
	}
}
