/*
 * Base for the admin module handlers. It keeps the server singleton and a command prefix.
 * Responses go out as "prefix.cmd": for example, "banManager" with "zones" gives
 * "banManager.zones". Errors are passed to the parent extension.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.extensions.BaseClientRequestHandler;

import java.util.List;

public abstract class BaseAdminModuleReqHandler extends BaseClientRequestHandler
{
    private final String commandPrefix;
    protected final SmartFoxServer sfs;
    
    public BaseAdminModuleReqHandler(String commandPrefix)
    {
        this.sfs = SmartFoxServer.getInstance();
        this.commandPrefix = commandPrefix;
    }

    /**
     * The parent extension is cast to AdminExtension, so these handlers only work when it has that
     * type.
     */
    protected void sendUnexpectedError(String message, User recipient)
    {
        ((AdminExtension) getParentExtension()).sendUnexpectedError(message, recipient);
    }
    
    protected void sendResponse(String cmd, ISFSObject params, User recipient)
    {
        send(commandPrefix + "." + cmd, params, recipient);
    }
    
    protected void sendResponse(String cmd, ISFSObject params, List<User> recipients)
    {
        send(commandPrefix + "." + cmd, params, recipients);
    }
}
