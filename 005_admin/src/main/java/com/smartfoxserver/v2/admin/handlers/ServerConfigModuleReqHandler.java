/*
 * Serves the admin requests of the server configurator module: it either sends the current server
 * settings or applies and saves edited ones. A get request reads a descriptor file once and caches
 * it, reloads the VM options, and passes the descriptor through an expression binding engine. The
 * constructor registers the engine's analyzers and object instances. A save request writes the
 * received settings array into the live server settings and persists them together with the VM
 * options. It then notifies the AdminRoom users whose "mod" value matches this module.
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

/**
 * A single instance handles every request, so the cached descriptor and the shared helper are seen
 * by all callers at once.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ServerConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	// Module ID and commands prefix
	public static final String MODULE_ID = "ServerConfigurator";
	public static final String COMMANDS_PREFIX = "serverConfig";
	
	private final String REQ_GET_CONFIG = "getConfig";
	private final String REQ_SAVE_CONFIG = "saveConfig";
	
	private final String RESP_CONFIG = "config";
	private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpdate";
	
	private IExpressionBinder bindingEngine;
	private SettingsUpdater settingsUpdater;
	/**
	 * Stays null until the first successful get request, then holds the descriptor text; it is
	 * only read and written inside the synchronized block.
	 */
	private String configDescriptor;

	private ServerAdminHelper serverAdminHelper = new ServerAdminHelper();
	
	public ServerConfigModuleReqHandler()
	{
		// The prefix is handed to the base handler before anything else is set up.
		super(COMMANDS_PREFIX);
		
		// Bind the ServerAdminHelper object to the settings obj
		sfs.getConfigurator().getServerSettings().adminHelper = serverAdminHelper;
		
		// Init binding engine
		bindingEngine = new ExpressionBindingEngine();
		
		// Analyzers
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		// Each analyzer gets the engine itself, so it can call back into it while the descriptor
		// is parsed.
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// Object instances
		bindingEngine.addObjectInstance("serverSettings", sfs.getConfigurator().getServerSettings());
		// These are the live settings objects, not copies, so each get request reflects the
		// server's current values.
		bindingEngine.addObjectInstance("ipFilter", sfs.getConfigurator().getServerSettings().ipFilter);
		bindingEngine.addObjectInstance("flashCrossdomainPolicy", sfs.getConfigurator().getServerSettings().flashCrossdomainPolicy);
		bindingEngine.addObjectInstance("bannedUserManager", sfs.getConfigurator().getServerSettings().bannedUserManager);
		bindingEngine.addObjectInstance("remoteAdmin", sfs.getConfigurator().getServerSettings().remoteAdmin);
		bindingEngine.addObjectInstance("mailer", sfs.getConfigurator().getServerSettings().mailer);
		bindingEngine.addObjectInstance("webServer", sfs.getConfigurator().getServerSettings().webServer);
		bindingEngine.addObjectInstance("webSocket", sfs.getConfigurator().getServerSettings().webSocket);
		// This is the same helper instance stored in the server settings above, so the VM options
		// it loads are the ones the engine reads.
		bindingEngine.addObjectInstance("adminHelper", serverAdminHelper);
		
		// Init settings updater
		settingsUpdater = new SettingsUpdater();
	}

	/**
	 * Handle client requests
	 */
	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		// A command matching neither branch gets no response at all.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		trace(ExtensionLogLevel.DEBUG, "ServerConfigurator module request received >> " + cmd );

		if (cmd.equals(REQ_GET_CONFIG))
		{
			try
			{
				// Load the descriptor
				synchronized(this)
				{
					// The synchronized block stops two concurrent first requests from both reading
					// the file. If the read throws, the field stays null and the next request
					// tries again.
					if (configDescriptor == null)
					{
						// The path is relative to the working directory, and no charset is given,
						// so the platform default is used.
						configDescriptor = FileUtils.readFileToString(new File("config/descriptors/config_server.txt"));
					}
				}
				
				// Load vmoptions just before reading the configuration data
				serverAdminHelper.loadVMOptionsFile();
				
				// Parse it into a JSON object and send the configuration to the client
				String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
				// The engine output becomes the elements of a settings array; for example, output
				// "{a},{b}" turns into {"settings":[{a},{b}]}.
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				
				// Only the requester receives the configuration.
				sendResponse(RESP_CONFIG, settings, sender);
			}
			catch(IOException e)
			{
				// A descriptor that fails to load is reported to the requester only, and nothing
				// is sent under the config response.
				trace(ExtensionLogLevel.ERROR, "Unable to load server configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch(ExpressionException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse server configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			} 
		}
		else if (cmd.equals(REQ_SAVE_CONFIG))
		{
			// This array comes from the client and is what the updater writes into the server
			// settings.
			ISFSArray settings = params.getSFSArray("settings");
			
			try
			{
				// Update settings
				settingsUpdater.update(sfs.getConfigurator().getServerSettings(), settings);
				
				// Persist changes to server settings & vmoptions
				sfs.getConfigurator().saveServerSettings(params.getBool("backup"));
				// The VM options are saved only after the settings file is saved, so an
				// IOException from that save leaves them unsaved. Both saves use the same backup
				// flag.
				serverAdminHelper.saveVMOptions(params.getBool("backup"));
				
				// Send notification to all users in AdminRoom using this module
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				// Recipients are the AdminRoom users matching "mod" equal to the module ID, which
				// can include the sender.
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				ISFSObject outParams = new SFSObject();
				// The confirmation carries only the name of the user who saved.
				outParams.putUtfString("user", sender.getName());
				
				sendResponse(RESP_CONFIG_UPDATE_CONFIRM, outParams, recipients);
			} 
			catch (InvocationTargetException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update server configuration settings; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update server configuration settings; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			} 
			catch (IOException e)
			{
				// Reached when persisting fails after the in-memory settings have already been
				// updated.
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
	}
}
