/*
 * Checks an admin login event in a fixed order: listening port, remote address, credentials, then
 * client version. At the first failure it throws an SFSLoginException carrying a GENERIC_ERROR
 * payload, which refuses the login. Only when every check passes does it fill the login output
 * object with server version, name, uptime, process-control flags and the admin modules this admin
 * may use. The remote admin settings are read once in the constructor and shared by every later
 * event. The module list needs the parent extension to be an AdminExtension.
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
import com.smartfoxserver.v2.util.ServerUptime;

import java.util.Arrays;
import java.util.List;

public class LoginEvtHandler extends BaseServerEventHandler
{
    /**
     * Parts of the minimum accepted client version, which getMinimumClientVersion joins into one
     * integer to compare with the client's "clientVer".
     */
    private final int MIN_CLIENT_MAJOR_VERSION = 2;
    private final int MIN_CLIENT_MINOR_VERSION = 0;
    private final int MIN_CLIENT_SUB_VERSION = 0;

    private final SmartFoxServer sfs = SmartFoxServer.getInstance();
    /**
     * Read once from the service provider in the constructor and held for this handler's lifetime.
     */
    private final RemoteAdminSettings settings;


    public LoginEvtHandler()
    {
        settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
    }

    public void handleServerEvent(ISFSEvent event) throws SFSException
    {
        String name = (String) event.getParameter(SFSEventParam.LOGIN_NAME);
        String pass = (String) event.getParameter(SFSEventParam.LOGIN_PASSWORD);
        ISession session = (ISession) event.getParameter(SFSEventParam.SESSION);
        ISFSObject paramsIn = (ISFSObject) event.getParameter(SFSEventParam.LOGIN_IN_DATA);
        ISFSObject paramsOut = (ISFSObject) event.getParameter(SFSEventParam.LOGIN_OUT_DATA);

        // ------------------------------------------------------
        // Checks port
        // ------------------------------------------------------
        if (settings.adminTcpPort > -1)
        {
            // A configured port of -1 or lower skips this check. Otherwise the session must have
            // arrived on exactly that port.
            if (session.getServerPort() != settings.adminTcpPort)
            {
                SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
                data.addParameter("Invalid administration port");

                throw new SFSLoginException("Admin login refused to user '" + name + "': invalid port", data);
            }
        }

        // ------------------------------------------------------
        // Checks for remote address restriction
        // ------------------------------------------------------
        if (settings.allowedRemoteAddresses != null && settings.allowedRemoteAddresses.size() > 0)
        {
            // Reached only for a non-empty allow list. A null or empty list lets any remote
            // address through.
            boolean isValid = false;

            for (String allowAddr : settings.allowedRemoteAddresses)
            {
                // An entry without "/" must equal the session address as a string. An entry with
                // "/" is parsed into an IPV4Range and tested with IPUtil.isInRange.
                if (allowAddr.indexOf("/") == -1)
                {
                    isValid = session.getAddress().equals(allowAddr);
                }
                else
                {
                    String ip = session.getAddress();
                    isValid = IPUtil.isInRange(ip, new IPV4Range(allowAddr));
                }

                // The break is required because isValid is reassigned on every pass. Without it, a
                // later non-matching entry would reset a match to false.
                if (isValid)
                    break;
            }

            if (!isValid)
            {
                SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
                data.addParameter("Client is not allowed to administer server; invalid remote IP address");

                throw new SFSLoginException("Admin login refused to user '" + name + "': invalid remote IP address", data);
            }
        }

        // ------------------------------------------------------
        // Check username/Password
        // ------------------------------------------------------
        AdminUser adminUser = AdminUtils.getAdminByName(name);
        // An unknown name fails without calling the password check. Unknown name and wrong
        // password produce the same error message.
        boolean success = adminUser != null;

        if (success)
        {
            // Use password checking and encryption
            success = success && getApi().checkSecurePassword(session, adminUser.password, pass);
        }

        if (!success)
        {
            SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
            data.addParameter("Invalid administrator username or password");

            throw new SFSLoginException("Admin login refused to user '" + name + "': invalid credentials", data);
        }

        // ------------------------------------------------------
        // Checks client version
        // ------------------------------------------------------
        if (paramsIn.getInt("clientVer") < getMinimumClientVersion())
        {
            // Runs only after the credentials are accepted. With the current constants the
            // client's "clientVer" must be at least 20000.
            SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
            data.addParameter("Invalid AdminTool version; minimum valid version is 2.0.0");

            throw new SFSLoginException("Admin login refused to user '" + name + "': invalid client version", data);
        }

        // ------------------------------------------------------
        // Send response params
        // ------------------------------------------------------
        paramsOut.putUtfString("serverVer", SmartFoxServer.getInstance().getVersion());
        paramsOut.putUtfString("serverName", SmartFoxServer.getInstance().getConfigurator().getServerSettings().serverName);

        ServerUptime sut = sfs.getUptime();
        // Sent as four ints in the fixed order days, hours, minutes, seconds.
        paramsOut.putIntArray("uptime", Arrays.asList(sut.getDays(), sut.getHours(), sut.getMinutes(), sut.getSeconds()));

        paramsOut.putBool("procCtrl", SmartFoxServer.getInstance().isProcessControlAllowed());
        // The halt permission comes from this admin's own entry, not from a server-wide setting.
        paramsOut.putBool("allowHalt", adminUser.allowHalt);

        // ------------------------------------------------------
        // Send list of available/enabled modules
        // ------------------------------------------------------
        ISFSArray modules = new SFSArray();

        // A configured module is sent only when its id is among the registered module handler ids
        // and is not in this admin's disabledModules.
        List<String> activeModules = ((AdminExtension) getParentExtension()).getModuleIDs();
        List<ModulesSetup.ModuleConfig> configuredModules = ((AdminExtension) getParentExtension()).getModulesConfig();

        // With no module configuration, an empty "modules" array is still sent.
        if (configuredModules != null)
        {
            for (ModulesSetup.ModuleConfig mod : configuredModules)
                if (activeModules.contains(mod.id) && !adminUser.disabledModules.contains(mod.id))
                    modules.addSFSObject(mod.toSFSObject());
        }

        paramsOut.putSFSArray("modules", modules);
    }


    /**
     * Builds a decimal integer from the major version followed by the minor and sub versions, each
     * zero-padded to two digits. For example, 2, 0, 0 gives "2" + "00" + "00" = 20000, and 2, 13,
     * 4 would give 21304. Minor and sub must stay below 100 for the digits to line up.
     */
    private int getMinimumClientVersion()
    {
        String version = Integer.toString(MIN_CLIENT_MAJOR_VERSION);
        version += (MIN_CLIENT_MINOR_VERSION < 10 ? "0" : "") + Integer.toString(MIN_CLIENT_MINOR_VERSION);
        version += (MIN_CLIENT_SUB_VERSION < 10 ? "0" : "") + Integer.toString(MIN_CLIENT_SUB_VERSION);

        return Integer.parseInt(version);
    }
}
