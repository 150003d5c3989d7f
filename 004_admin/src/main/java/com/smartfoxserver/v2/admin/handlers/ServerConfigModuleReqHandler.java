/*
 * Serves the Server Configurator admin module: it reads the server settings and sends them to an
 * admin client, and it applies and saves changes sent back by that client. The constructor builds
 * one expression binding engine, registers its value analyzers and exposes the live server
 * settings objects to it under fixed names. On "getConfig", a descriptor file is read once,
 * evaluated by that engine, wrapped as JSON and returned. On "saveConfig", the client's settings
 * array updates the in-memory settings, these are written to disk, and every Admin Room user on
 * this module is told who saved. Failures are logged and reported to the sender as unexpected
 * errors.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.v2.admin.binding.IExpressionBinder;
import com.smartfoxserver.v2.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.v2.admin.configurator.SettingUpdateException;
import com.smartfoxserver.v2.admin.configurator.SettingsUpdater;
import com.smartfoxserver.v2.admin.helper.ServerAdminHelper;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.FileUtils;

@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class ServerConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
    public static final String MODULE_ID = "ServerConfigurator";
    public static final String COMMANDS_PREFIX = "serverConfig";
    
    // Requests
    private final String REQ_GET_CONFIG = "getConfig";
    private final String REQ_SAVE_CONFIG = "saveConfig";
    
    // Responses
    private final String RESP_CONFIG = "config";
    private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpdate";
    
    /**
     * Built once and shared by all requests, since the handler is a single instance; descriptor
     * expressions can only reach the analyzers and objects registered in the constructor.
     */
    private IExpressionBinder bindingEngine;
    private SettingsUpdater settingsUpdater;
    /**
     * Cached descriptor text; stays null until the first successful "getConfig" and is only read
     * or written inside synchronized(this).
     */
    private String configDescriptor;
	
    public ServerConfigModuleReqHandler()
    {
        super(COMMANDS_PREFIX);
        
        // Each analyzer is given the engine that holds it and is registered under the key shown.
        this.bindingEngine = new ExpressionBindingEngine();
        bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
        
        // Add Object Instances to binding engine
        bindingEngine.addObjectInstance("serverSettings", sfs.getConfigurator().getServerSettings());
        // Exposed to expressions next to the settings objects.
        bindingEngine.addObjectInstance("helper", new ServerAdminHelper());
        
        // Top level settings objects made directly reachable from the expressions
        bindingEngine.addObjectInstance("ipFilter", sfs.getConfigurator().getServerSettings().ipFilter);
        // These references are read from the server settings once, here, and the engine keeps them
        // for its whole lifetime.
        bindingEngine.addObjectInstance("flashCrossdomainPolicy", sfs.getConfigurator().getServerSettings().flashCrossdomainPolicy);
        bindingEngine.addObjectInstance("bannedUserManager", sfs.getConfigurator().getServerSettings().bannedUserManager);
        bindingEngine.addObjectInstance("remoteAdmin", sfs.getConfigurator().getServerSettings().remoteAdmin);
        bindingEngine.addObjectInstance("mailer", sfs.getConfigurator().getServerSettings().mailer);
        bindingEngine.addObjectInstance("webServer", sfs.getConfigurator().getServerSettings().webServer);
        
        // Instantiates the settings updater class
        this.settingsUpdater = new SettingsUpdater();
    }
    
	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        trace(ExtensionLogLevel.DEBUG, "ServerConfigurator module request received >> " + cmd);
        
        if (cmd.equals(REQ_GET_CONFIG))
        {
            try
            {
                // The lock makes sure that concurrent first requests load the file only once; once
                // cached, the file is never read again, so later edits to the descriptor go unseen
                // by this instance.
                synchronized (this)
                {
                    if (configDescriptor == null)
                    {
                        // Relative path, resolved against the server process's working directory.
                        File f = new File("config/descriptors/config_server.txt");
                        configDescriptor = FileUtils.readFileToString(f);
                    }
                }
                
                // Parse descriptor and build output object
                String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
                // The parse output is placed inside a JSON array, so a result of {"a":1},{"b":2}
                // becomes {"settings":[{"a":1},{"b":2}]} before it is turned into an SFSObject.
                SFSObject settings = SFSObject.newFromJsonData(configData);
                this.sendResponse(RESP_CONFIG, settings, sender);
            }
            catch (IOException e)
            {
                // Because the read threw before the assignment, configDescriptor stays null and
                // the next request tries to load the file again.
                trace(ExtensionLogLevel.ERROR, "Unable to load server configuration settings descriptor; the following error was reported: '" + e.getMessage()  + "'");
                this.sendUnexpectedError(e.getMessage(), sender);
            }
            catch (ExpressionException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to parse server configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                this.sendUnexpectedError(e.getMessage(), sender);
            }
        }
        
        else if (cmd.equals(REQ_SAVE_CONFIG))
        {
            // Settings edited on the client, in the layout that SettingsUpdater expects.
            ISFSArray settings = params.getSFSArray("settings");
            
            // The order matters: if the update throws, nothing is saved and no one is notified; if
            // the save fails, the in-memory settings are already changed but the file is not, and
            // no notification is sent.
            try
            {
                // Update the object model with new settings
                settingsUpdater.update(sfs.getConfigurator().getServerSettings(), settings);
                
                // Persist new settings to xml file
                sfs.getConfigurator().saveServerSettings(params.getBool("backup"));
                
                // Get all the Users that belong to the AdminRoom and are authenticated as Config Admins
                MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, ServerConfigModuleReqHandler.MODULE_ID);
                // Only members of the "AdminRoom" whose "mod" value equals "ServerConfigurator"
                // are selected; that room must exist in the parent zone.
                List<User> recipients = this.getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
                
                // Build the response and send it
                ISFSObject outParams = new SFSObject();
                // Carries the saver's name so that other connected configurator admins learn who
                // changed the settings; the sender also gets it if they match the expression.
                outParams.putUtfString("user", sender.getName());
                this.sendResponse(RESP_CONFIG_UPDATE_CONFIRM, outParams, recipients);
            }
            catch (InvocationTargetException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to update server configuration settings; the following error was reported: '" + e.getMessage() + "'");
                this.sendUnexpectedError(e.getMessage(), sender);
            }
            catch (SettingUpdateException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to update server configuration settings; the following error was reported: '" + e.getMessage() + "'");
                this.sendUnexpectedError(e.getMessage(), sender);
            }
            catch (IOException e)
            {
                trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                this.sendUnexpectedError(e.getMessage(), sender);
            }
        }
	}
}
