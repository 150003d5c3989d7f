/*
 * Serves the admin module that reads and changes server-wide settings. The constructor registers
 * value analyzers and the server settings objects with an expression binding engine. A get request
 * loads the descriptor once, reloads the JVM options through ServerAdminHelper, evaluates the
 * descriptor against the registered objects and returns the result. An update request applies the
 * submitted settings through SettingsUpdater, then writes the XML configuration and any pending
 * JVM option changes. It then notifies the admin room users who match this module's ID.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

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
import com.smartfoxserver.v2.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.FileUtils;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ServerConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID			= "ServerConfigurator";
	private static final String COMMANDS_PREFIX		= "serverConfig";
	
	// Requests
	private final String REQ_GET_CONFIG = "getConfig";
	/**
	 * Each request constant is compared with the command string read from the request parameters;
	 * a command that matches none of them gets no response.
	 */
	private final String REQ_UPDATE_CONFIG = "updConfig";
	private final String REQ_SAVE_XML = "saveXML";
	
	// Responses
	private final String RESP_CONFIG = "config";				
	private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpdate";
	/**
	 * Sent with no parameters after a plain XML save, to the same recipients as the update
	 * confirmation.
	 */
	private final String RESP_CONFIG_CHANGED_ALERT = "configAlert";	// To the admins using this module
	
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";
	
	
	private IExpressionBinder		bindingEngine;
	private SettingsUpdater			settingsUpdater;
	/**
	 * Null until the first get request; after that the cached text is reused, so edits to the
	 * descriptor file are not picked up by this instance.
	 */
	private String					configDescriptor;
	
	/**
	 * Shared with the server settings and the binding engine, so its VM option lists are the ones
	 * the descriptor evaluation reads and the ones saveXMLConfiguration writes.
	 */
	private ServerAdminHelper		serverAdminHelper;
	
	// =============================================================
	
	public ServerConfigModuleReqHandler() 
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		
		serverAdminHelper = new ServerAdminHelper(this);
		// Puts the helper on the server settings object so code that holds the settings can reach
		// it through the IAdminHelper interface.
		sfs.getConfigurator().getServerSettings().adminHelper = serverAdminHelper;
		
		bindingEngine = new ExpressionBindingEngine();
		
		// --- Built-in Analyzers
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		// Each analyzer receives the engine itself, so analyzers can call back into it.
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// --- Configuration instances
		bindingEngine.addObjectInstance("serverSettings", sfs.getConfigurator().getServerSettings());
		// The objects passed are the ones held by the server settings, so evaluation sees their
		// values at the time of each get request.
		bindingEngine.addObjectInstance("ipFilter", sfs.getConfigurator().getServerSettings().ipFilter);
		bindingEngine.addObjectInstance("flashCrossdomainPolicy", sfs.getConfigurator().getServerSettings().flashCrossdomainPolicy);
		bindingEngine.addObjectInstance("bannedUserManager", sfs.getConfigurator().getServerSettings().bannedUserManager);
		bindingEngine.addObjectInstance("remoteAdmin", sfs.getConfigurator().getServerSettings().remoteAdmin);
		bindingEngine.addObjectInstance("mailer", sfs.getConfigurator().getServerSettings().mailer);
		bindingEngine.addObjectInstance("webServer", sfs.getConfigurator().getServerSettings().webServer);
		bindingEngine.addObjectInstance("webSocket", sfs.getConfigurator().getServerSettings().webSocket);
		bindingEngine.addObjectInstance("analytics", sfs.getConfigurator().getServerSettings().analytics);
		bindingEngine.addObjectInstance("systemThreadPoolSettings", sfs.getConfigurator().getServerSettings().systemThreadPoolSettings);
		bindingEngine.addObjectInstance("extensionThreadPoolSettings", sfs.getConfigurator().getServerSettings().extensionThreadPoolSettings);
		
		bindingEngine.addObjectInstance("adminHelper", serverAdminHelper);
		
		// --- Settings update
		settingsUpdater = new SettingsUpdater();
	}
	
	// =============================================================
	

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_CONFIG))
		{
			try
			{
				// The handler is a single instance, so concurrent get requests could both find the
				// cache empty; the lock makes the null check and the file read happen together.
				synchronized (this)
				{
					if (configDescriptor == null)
						configDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_server.txt")));
				}
				
				// Runs on every get, replacing the helper's lists with the file contents so the
				// returned settings match what is on disk.
				serverAdminHelper.loadVMOptionsFile();
				
				// The engine output is wrapped as a JSON array; for example, output {a},{b}
				// becomes {"settings":[{a},{b}]}.
				String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				
				// Only the requesting user receives the settings.
				sendResponse(RESP_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load server configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (ExpressionException ex)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse server configuration settings descriptor; the following error was reported: '" + ex.getMessage() + "'");
				sendUnexpectedError(ex.getMessage(), sender);
			}
			
		}
		else if (cmd.equals(REQ_UPDATE_CONFIG))
		{
			ISFSArray settings = params.getSFSArray("settings");
			
			try
			{
				// Changes go into the live settings first; if this throws, nothing is saved and no
				// confirmation is sent, but if saving later fails the in-memory changes remain.
				settingsUpdater.update(sfs.getConfigurator().getServerSettings(), settings);
				
				// The client chooses whether to back up files, and VM options are included in the
				// save.
				saveXMLConfiguration(params.getBool("backup"), true);
				
				ISFSObject outParams = new SFSObject();
				// The confirmation names the admin who made the change and also goes to that
				// admin, since the sender is in the admin room.
				outParams.putUtfString("user", sender.getName());
				
				// Send confirmation to the admins using this module
				sendResponse(RESP_CONFIG_UPDATE_CONFIRM, outParams, getAlertRecipients());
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
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_SAVE_XML))
		{
			try
			{
				// A plain save always backs up and skips the VM option files and startup script.
				saveXMLConfiguration(true, false);
				sendResponse(RESP_CONFIG_CHANGED_ALERT, getAlertRecipients());
			}
			catch (SettingUpdateException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save JVM configuration settings; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
	}
	

	/**
	 * The XML is written first; VM option files are only considered when saveVMOpt is true, and
	 * the helper writes them only if a setter marked them changed.
	 */
	private void saveXMLConfiguration(Boolean doBackup, Boolean saveVMOpt) throws IOException, SettingUpdateException
	{
		sfs.getConfigurator().saveServerSettings(doBackup);
		
		if (saveVMOpt)
			serverAdminHelper.saveVMOptions(doBackup);
	}
	
	// =============================================================
	
	private List<User> getAlertRecipients()
	{
		// Matches users whose "mod" value equals this module's ID.
		MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
		// Recipients are drawn only from the room named AdminRoom in the extension's zone.
		List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
		
		return recipients;
	}
	
}
