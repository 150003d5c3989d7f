/*
 * Checks each login to the admin zone in this order: the connection must use the configured admin
 * TCP port, come from an allowed address when an allowlist is set, give a known administrator name
 * with a matching password, and report a client version of at least 1.0.0. The first check that
 * fails throws an SFSLoginException, and its error data carries a message for the client. On
 * success the handler writes the server version string and the uptime into the login response. One
 * instance handles every login event and reads settings through references cached when it was
 * built.
 */
package com.smartfoxserver.v2.admin;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.SFSErrorCode;
import com.smartfoxserver.v2.exceptions.SFSErrorData;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSLoginException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;
import com.smartfoxserver.v2.util.ServerUptime;

import java.util.Arrays;

@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AdminLoginHandler extends BaseServerEventHandler
{
	/**
	 * getMinimumClientVersion joins these three parts into one integer.
	 */
	private final int MIN_CLIENT_MAJOR_VERSION = 1;
	private final int MIN_CLIENT_MINOR_VERSION = 0;
	private final int MIN_CLIENT_SUB_VERSION = 0;
	
	private final SmartFoxServer sfs;
	private final ServerSettings settings;
	
	
	public AdminLoginHandler()
	{
		sfs = SmartFoxServer.getInstance();
		settings = sfs.getConfigurator().getServerSettings();
	}
	
	@Override
	public void handleServerEvent(ISFSEvent event) throws SFSException
	{
		String name = (String)event.getParameter(SFSEventParam.LOGIN_NAME);
		String pass = (String)event.getParameter(SFSEventParam.LOGIN_PASSWORD);
		ISession session = (ISession)event.getParameter(SFSEventParam.SESSION);
		ISFSObject paramsIn = (ISFSObject)event.getParameter(SFSEventParam.LOGIN_IN_DATA);
		ISFSObject paramsOut = (ISFSObject)event.getParameter(SFSEventParam.LOGIN_OUT_DATA);
		
		boolean success;
		
		// TCP Port
		if (session.getServerPort() != settings.remoteAdmin.adminTcpPort)
		{
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid administration TCP port");
			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid TCP port", data);
		}
		
		// IP (if filter is configured)
		if (settings.remoteAdmin.allowedRemoteAddresses.size() > 0)
		{	
			// This check only runs when the list is non-empty, so an empty allowlist lets any
			// address through.
			if (!settings.remoteAdmin.allowedRemoteAddresses.contains(session.getAddress()))
			{
				SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
				data.addParameter("Client is not allowed to administer server; invalid remote IP address");
				throw new SFSLoginException("Admin login refused to user '" + name + "': invalid remote IP address", data);
			}
		}
		
		// Credentials
		ServerSettings.AdminUser adminUser = getAdminByName(name);
		
		// An unknown name and a wrong password both lead to the same error, so the client cannot
		// tell which one failed.
		if (adminUser == null)
			success = false;
		else
			success = true;
		
		// Testing success first skips the password check when no administrator matched, which
		// would otherwise use a null adminUser.
		if(success)
			success = (success && getApi().checkSecurePassword(session, adminUser.password, pass));
		
		if(!success)
		{
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid administrator username or password");
			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid credentials", data);
		}
		
		// Client version
		if (paramsIn.getInt("clientVer") < getMinimumClientVersion())
		{
			// clientVer is compared against 10000, the number that getMinimumClientVersion builds
			// for version 1.0.0.
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid AdminTool version; minimum valid version is 1.0.0");
			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid client version", data);
		}
		
		// All good
		paramsOut.putUtfString("serverVer", "2.0.0-RC1");
		
		// Uptime
		ServerUptime sut = sfs.getUptime();
		// The uptime is sent as four ints, in the order days, hours, minutes, seconds.
		paramsOut.putIntArray("uptime", Arrays.asList(sut.getDays(), sut.getHours(), sut.getMinutes(), sut.getSeconds()));
	}

	/**
	 * Scans the list in order and returns the first administrator whose login equals the name
	 * exactly (case-sensitive), or null if none matches.
	 */
	private ServerSettings.AdminUser getAdminByName(String name)
	{
		for (ServerSettings.AdminUser admin : settings.remoteAdmin.administrators)
		{
			if (admin.login.equals(name))
				return admin;
		}
		
		return null;
	}

	/**
	 * Puts a "0" before the minor and sub parts and joins them after the major part: 1, "00", "00"
	 * become "10000", which parses to 10000.
	 */
	private int getMinimumClientVersion()
	{
		String mcv = Integer.toString(MIN_CLIENT_MAJOR_VERSION);
		
		mcv += "0" + Integer.toString(MIN_CLIENT_MINOR_VERSION);
		
		mcv += "0" + Integer.toString(MIN_CLIENT_SUB_VERSION);
		
		return Integer.parseInt(mcv);
	}
}
