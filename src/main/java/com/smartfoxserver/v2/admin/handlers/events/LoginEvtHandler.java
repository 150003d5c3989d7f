/*
 * Validates an administration login and, once it passes, fills the login response with server
 * details. The checks run in a fixed order: listening port, remote address against an allow list,
 * admin account and password, then client version. Each failed check throws SFSLoginException with
 * a generic error code and refuses the login. Only after all checks pass are the server version
 * and name, uptime, process-control and halt flags, the modules this admin may use and the
 * version-check flag written to the outgoing parameters.
 */
package com.smartfoxserver.v2.admin.handlers.events;

import com.smartfoxserver.bitswarm.core.security.IPV4Range;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.util.IPUtil;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.services.ServiceProvider;
import com.smartfoxserver.v2.admin.services.modulesetup.ModulesSetup;
import com.smartfoxserver.v2.admin.utils.AdminUtils;
import com.smartfoxserver.v2.config.AdminUser;
import com.smartfoxserver.v2.config.RemoteAdminSettings;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.exceptions.SFSErrorCode;
import com.smartfoxserver.v2.exceptions.SFSErrorData;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSLoginException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;
import com.smartfoxserver.v2.util.SHA256;
import com.smartfoxserver.v2.util.ServerUptime;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class LoginEvtHandler extends BaseServerEventHandler
{
	/**
	 * These three minimum version parts are combined by getMinimumClientVersion into one number,
	 * which is compared with the client's 'clientVer'.
	 */
	private final int MIN_CLIENT_MAJOR_VERSION = 3;
	private final int MIN_CLIENT_MINOR_VERSION = 0;
	private final int MIN_CLIENT_SUB_VERSION = 0;

	private final SmartFoxServer sfs = SmartFoxServer.getInstance();
	/**
	 * Read once, in the constructor, from the service provider; the port, address and hashing
	 * checks all use this object.
	 */
	private final RemoteAdminSettings settings;

	public LoginEvtHandler()
	{
		settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
	}

	public void handleServerEvent(ISFSEvent event) throws SFSException
	{
		// Get event parameters
		String name = (String) event.getParameter(SFSEventParam.LOGIN_NAME);
		String pass = (String) event.getParameter(SFSEventParam.LOGIN_PASSWORD);
		ISession session = (ISession) event.getParameter(SFSEventParam.SESSION);

		ISFSObject paramsIn = (ISFSObject) event.getParameter(SFSEventParam.LOGIN_IN_DATA);
		ISFSObject paramsOut = (ISFSObject) event.getParameter(SFSEventParam.LOGIN_OUT_DATA);		
	
		// Check admin port
		if (settings.adminTcpPort > -1 && session.getServerPort() != settings.adminTcpPort)
		{
			// A configured port of -1 or lower turns this check off; otherwise a session that
			// arrived on any other server port is refused.
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid administration port");
			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid port", data);
		}
		
		// Check remote IP address
		if (settings.allowedRemoteAddresses != null && settings.allowedRemoteAddresses.size() > 0)
		{
			// A null or empty allow list skips the address check entirely. Entries without '/'
			// must equal the session address exactly, and entries containing '/' are treated as
			// IPv4 ranges.
			boolean isValid=false;
			
			for (String allowAddr : settings.allowedRemoteAddresses)
			{
				// Exact IP check
				if (allowAddr.indexOf("/") == -1)
					isValid = session.getAddress().equals(allowAddr);
				else
					isValid = IPUtil.isInRange(session.getAddress(), new IPV4Range(allowAddr));
				
				// isValid is overwritten on every pass, so breaking on the first match is what
				// keeps a true result.
				if (isValid) break;
			}
						
			if (!isValid)
			{
				SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
				data.addParameter("Client is not allowed to administer server; invalid remote IP address");
				throw new SFSLoginException("Admin login refused to user '" + name + "': invalid remote IP address", data);			
			}
		}
		
		
		// Check admin credentials
		AdminUser adminUser = AdminUtils.getAdminByName(name);
		
		// An unknown name makes success false, so it gets the same refusal message as a wrong
		// password.
		boolean success = adminUser != null;
		
		if (success)
		{
			if (settings.hashPasswords)
			{
				// With hashing on, the clear password is read from the client's login data under
				// 'password', not from the event's password parameter. Its SHA-256 hash is then
				// compared case-insensitively with the stored value.
				String clearPass = paramsIn.getUtfString("password");
				
				try 
				{
					success = success && SHA256.newInstance().getHash(clearPass).equalsIgnoreCase(adminUser.password);
				} 
				catch (NoSuchAlgorithmException e) 
				{
					// A missing SHA-256 implementation is reported as a server error rather than
					// as a login refusal.
					throw new SFSException(e);
				}			
			}
			else
			{
				// Without hashing, the stored and submitted passwords go through the server API's
				// secure password check, which also receives the session.
				success = success && getApi().checkSecurePassword( session, adminUser.password, pass );
			}
		}
		
		if (!success)
		{
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid administrator username or password");
			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid credentials" , data);
		}
		
		
		// Check AdminTool version
		if ( paramsIn.getInt("clientVer") < getMinimumClientVersion())
		{
			// The client's 'clientVer' must be at least the combined minimum, which is 30000 with
			// the current constants; the message shows only the major part.
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid AdminTool version; minimum valid version is " + MIN_CLIENT_MAJOR_VERSION + ".0.0");
			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid client version" , data);
		}
		
		
		// --- Output parameters  ---
		
		// Server info		
		paramsOut.putUtfString("serverVer", SmartFoxServer.getInstance().getVersion());
		paramsOut.putUtfString("serverName", SmartFoxServer.getInstance().getConfigurator().getServerSettings().serverName);				
		
		// Uptime
		ServerUptime sut = sfs.getUptime();
		// Uptime is sent as four integers in the order days, hours, minutes, seconds.
		paramsOut.putIntArray("uptime", Arrays.asList
		(
			new Integer[]{ sut.getDays(), sut.getHours(), sut.getMinutes(), sut.getSeconds() } 
		));
		
		paramsOut.putBool("procCtrl", SmartFoxServer.getInstance().isProcessControlAllowed());
		
		// This line is reached only after a successful credential check, so adminUser is non-null
		// here.
		paramsOut.putBool("allowHalt", adminUser.allowHalt);

		// Modules
		ISFSArray modules = new SFSArray();
		
		List<String> activeModules = ((AdminExtension)getParentExtension()).getModuleIDs();
		List<ModulesSetup.ModuleConfig> configuredModules = ((AdminExtension)getParentExtension()).getModulesConfig();
		
		// This list may be null because it's sourced from an external configuration file.
		// If the file is not properly placed in the config folder, configuredModules can be null.
		if (configuredModules != null)
		{
			// Modules keep the order of the configuration list. Each one is sent only when the
			// extension has it active and it is not in this admin's disabled list.
			for (ModulesSetup.ModuleConfig mod : configuredModules)
			{
				if (activeModules.contains(mod.id) && !adminUser.disabledModules.contains(mod.id))
				{
					modules.addSFSObject(mod.toSFSObject());
				}
			}
		}
		paramsOut.putSFSArray("modules", modules);
		
		paramsOut.putBool("disVerChk", ((AdminExtension)getParentExtension()).isVersionCheckDisabled());
	}
	
	/**
	 * Returns a major version integer which includes also sub-version formatting<br>
	 * Example: if MIN_CLIENT_MAJOR_VERSION = 1 and MIN_CLIENT_MINOR_VERSION = 2<br>
	 * and MIN_CLIENT_SUB_VERSION=3 the generated value is: 10203<br>
	 */
	private int getMinimumClientVersion()
	{
		// The minor and sub parts are zero-padded to two digits, so 3, 0, 0 gives '3'+'00'+'00' =
		// 30000. The format assumes each of those parts is below 100.
		String version = Integer.toString(MIN_CLIENT_MAJOR_VERSION);
		
		version += ((MIN_CLIENT_MINOR_VERSION < 10) ? "0" : "") + Integer.toString(MIN_CLIENT_MINOR_VERSION);
		version += ((MIN_CLIENT_SUB_VERSION < 10) ? "0" : "") + Integer.toString(MIN_CLIENT_SUB_VERSION);
		
		return Integer.parseInt(version);
	}
	
	
	
}
