/*
 * Base class for admin-tool module handlers: it checks each client request against the
 * remote-admin settings and then passes it to the subclass's handleAdminRequest. A sender is
 * accepted only if a configured administrator's login equals the sender's name and that
 * administrator's disabled-modules list lacks this module; otherwise an IllegalRequestException is
 * thrown. Replies and log lines carry the module's identity: commands become "prefix.cmd" and
 * traces start with "{moduleName}:".
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.exceptions.IllegalRequestException;
import com.smartfoxserver.v2.admin.services.ServiceProvider;
import com.smartfoxserver.v2.config.AdminUser;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.extensions.BaseClientRequestHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public abstract class BaseAdminModuleReqHandler extends BaseClientRequestHandler
{
	protected final SmartFoxServer sfs;
	private final String commandPrefix;
	private final String moduleName;
	
	
	public BaseAdminModuleReqHandler(String commandPrefix, String moduleName)
	{
		this.sfs = SmartFoxServer.getInstance();
		this.commandPrefix = commandPrefix;
		this.moduleName = moduleName;
	}

	/**
	 * Being final, this check cannot be overridden, so subclasses put their logic in
	 * handleAdminRequest. The loop stops at the first login match, so if two entries share a login
	 * only the first one's disabled modules count. The error text says "Administrator" when the
	 * login matched but the module is disabled, and "User" when no login matched.
	 */
	public final void handleClientRequest(User sender, ISFSObject params)
	{
		boolean isReqValid = false;
		boolean userIsAdmin = false;
		
		for (AdminUser admin : ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings().getAdministrators())
		{
			if (admin.login.equals(sender.getName()))
			{
				userIsAdmin = true;
			
				if(!admin.disabledModules.contains(moduleName))
					isReqValid = true;
				
				break;
			}
		}
	
		if (isReqValid)
			handleAdminRequest(sender, params);
		else
		{
			throw new IllegalRequestException(
					(userIsAdmin ? "Administrator" : "User") + " '" + sender.getName() + "' is not allowed to send requests to AdminTool's "  + moduleName + " module"
			);
		}
	}
	
	protected abstract void handleAdminRequest(User sender, ISFSObject params);
	
	public String getCommandPrefix()
	{
		return commandPrefix;
	}
	
	public String getModuleId()
	{
		return moduleName;
	}
	
	/**
	 * The command as the client receives it, e.g. "banManager.uNames".
	 */
	protected String getFullCommand(String cmd)
	{
		return commandPrefix + "." + cmd;
	}
	
	/**
	 * The administrators in AdminRoom whose "mod" user variable shows they are using this module.
	 */
	protected List<User> getModuleUsers()
	{
		MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, moduleName);
		return getApi().findUsers(getParentExtension().getParentZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME).getUserList(), expr, 0);
	}
	
	/**
	 * Uploads and file changes are prevented while config/UploadsLock.txt exists.
	 */
	protected boolean isModuleLocked()
	{
		return new File("config/UploadsLock.txt").exists();
	}
	
	@Override
	public void trace(final ExtensionLogLevel level, Object ... args)
	{
		// With module "BanManager", trace(DEBUG, "x") passes "{BanManager}:" followed by "x" to
		// the parent extension's trace.
		Object[] prefix = new Object[] { "{" + moduleName + "}:" };
		getParentExtension().trace(level, ArrayUtils.addAll(prefix, args));
	}
	
	/**
	 * The parent extension is cast to AdminExtension, so this works only when the handler is
	 * registered under one; otherwise a ClassCastException is thrown.
	 */
	protected void sendUnexpectedError(String message, User recipient)
    {
        ((AdminExtension)getParentExtension()).sendUnexpectedError(message, recipient);
    }
	
	
	/**
	 * The overloads without params send an empty SFSObject rather than null.
	 */
	protected void sendResponse(String cmd, User recipient)
	{
		send(getFullCommand(cmd), new SFSObject(), recipient);
	}
	
	protected void sendResponse(String cmd, ISFSObject params, User recipient)
	{
		send(getFullCommand(cmd), params, recipient);
	}
	
	protected void sendResponse(String cmd, ISFSObject params, List<User> recipients)
	{
		send(getFullCommand(cmd), params, recipients);
	}
	
	protected void sendResponse(String cmd, List<User> recipients)
	{
		send(getFullCommand(cmd), new SFSObject(), recipients);
	}
}
