package com.smartfoxserver.grid.config;

import com.smartfoxserver.v2.config.RemoteAdminSettings;

/**
 * Stand-in for the host server's grid service: the grid's settings, kept in config/grid/grid.xml.
 */
public class GridSettings
{
	/** Days the grid dashboard's statistics are kept. */
	public int statsHistoryDays = 7;
	public RemoteAdminSettings remoteAdmin = new RemoteAdminSettings();
	public PublicIpDiscoverySettings publicIpDiscovery = new PublicIpDiscoverySettings();
	public MailerSettings mailer = new MailerSettings();
	
	public static class PublicIpDiscoverySettings
	{
	}
	
	public static class MailerSettings
	{
	}
}
