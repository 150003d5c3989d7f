/*
 * Lets a client halt or restart the running server, but only if the sender's name matches the
 * login of a configured remote-admin administrator whose allowHalt flag is set. The check runs
 * before the command is read, so a sender who is not allowed always gets an
 * IllegalRequestException, whatever the command. An allowed sender's request id is compared with
 * the two command strings, and a value matching neither does nothing.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.exceptions.IllegalRequestException;
import com.smartfoxserver.v2.admin.services.ServiceProvider;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.AdminUser;
import com.smartfoxserver.v2.config.RemoteAdminSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.extensions.BaseClientRequestHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AdminReqHandler extends BaseClientRequestHandler {
    public static final String COMMANDS_PREFIX = "admin";
    protected final SmartFoxServer sfs;

    private final RemoteAdminSettings settings;

    /**
     * These are compared with the value of the "__[[REQUEST_ID]]__" parameter, not with a prefixed
     * name.
     */
    private final String REQ_HALT_SERVER = "halt";
    private final String REQ_RESTART_SERVER = "restart";

    public AdminReqHandler() {
        this.sfs = SmartFoxServer.getInstance();
        this.settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
    }

    @Override
    public void handleClientRequest(User sender, ISFSObject params) {
        boolean isReqValid = false;

        // Stops at the first matching entry. If a login is listed more than once, it passes when
        // any of its entries has allowHalt set.
        for (AdminUser admin : this.settings.getAdministrators()) {
            if (admin.login.equals(sender.getName()) && admin.allowHalt) {
                isReqValid = true;
                break;
            }
        }

        if (isReqValid) {
            final String cmd = params.getUtfString("__[[REQUEST_ID]]__");

            if (cmd.equals(REQ_HALT_SERVER)) {
                trace(ExtensionLogLevel.INFO, "Halting SmartFoxServer...");
                SmartFoxServer.getInstance().halt();

            } else if (cmd.equals(REQ_RESTART_SERVER)) {
                trace(ExtensionLogLevel.INFO, "Restarting SmartFoxServer...");
                SmartFoxServer.getInstance().restart();
            }

        } else {
            throw new IllegalRequestException("Administrator '" + sender.getName() + "' is not allowed to halt or restart this SmartFoxServer 2X instance");
        }

    }
}
