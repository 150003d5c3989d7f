package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.exceptions.IllegalRequestException;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.BaseClientRequestHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Base for admin tool modules: checks the sender is a configured administrator with this module
 * enabled, then hands off to the subclass.
 */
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
	 * Final so no module can skip the permission check.
	 */
	public final void handleClientRequest(User sender, ISFSObject params)
	{
		boolean isReqValid = false;
		boolean userIsAdmin = false;
		
		for (ServerSettings.AdminUser admin : sfs.getConfigurator().getServerSettings().remoteAdmin.administrators)
		{
			// Administrators are matched by login name only, and the first match decides.
			if (admin.login.equals(sender.getName()))
			{
				userIsAdmin = true;
			
				// An administrator is refused if this module is in their disabled list.
				if(!admin.disabledModules.contains(moduleName))
					isReqValid = true;
				
				break;
			}
		}
	
		if (isReqValid)
			handleAdminRequest(sender, params);
		else
		{
			// The message says whether the sender was a known administrator without rights to this
			// module or not an administrator at all.
			throw new IllegalRequestException(
					(userIsAdmin ? "Administrator" : "User") + " '" + sender.getName() + "' is not allowed to send requests to AdminTool's "  + moduleName + " module"
			);
		}
	}
	
	protected abstract void handleAdminRequest(User sender, ISFSObject params);
	
	@Override
	public void trace(final ExtensionLogLevel level, Object ... args)
	{
		// Log lines are prefixed with the module name, e.g. "{BanManager}:".
		Object[] prefix = new Object[] { "{" + moduleName + "}:" };
		getParentExtension().trace(level, ArrayUtils.addAll(prefix, args));
	}
	
	protected void sendUnexpectedError(String message, User recipient)
    {
        ((AdminExtension)getParentExtension()).sendUnexpectedError(message, recipient);
    }
	
	
	protected void sendResponse(String cmd, User recipient)
	{
		// Response commands are namespaced by the module prefix, e.g. "banManager.uNames".
		send(commandPrefix + "." + cmd, new SFSObject(), recipient);
	}
	
	protected void sendResponse(String cmd, ISFSObject params, User recipient)
	{
		send(commandPrefix + "." + cmd, params, recipient);
	}
	
	protected void sendResponse(String cmd, ISFSObject params, List<User> recipients)
	{
		send(commandPrefix + "." + cmd, params, recipients);
	}
	
	protected void sendResponse(String cmd, List<User> recipients)
	{
		send(commandPrefix + "." + cmd, new SFSObject(), recipients);
	}
}
