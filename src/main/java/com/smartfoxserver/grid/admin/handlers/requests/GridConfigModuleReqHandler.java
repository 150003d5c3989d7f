/*
 * Admin request handler that serves and edits the grid configuration. On getConfig it loads the
 * stored GridSettings, runs a cached descriptor text through an expression-binding engine bound to
 * those settings, wraps the result as a JSON object with a settings array and sends it to the
 * requester. On updConfig it loads the settings, applies the received array with SettingsUpdater,
 * saves them and then runs a GridAdminEventRunnable on every grid member. Each caught failure is
 * logged and reported to the sender as an unexpected error.
 */
package com.smartfoxserver.grid.admin.handlers.requests;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.handlers.requests.remote.GridAdminEventRunnable;
import com.smartfoxserver.grid.admin.helper.GridAdminHelper;
import com.smartfoxserver.grid.config.GridSettings;
import com.smartfoxserver.grid.config.GridSettingsManager;
import com.smartfoxserver.v2.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.v2.admin.binding.IExpressionBinder;
import com.smartfoxserver.v2.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.v2.admin.configurator.SettingUpdateException;
import com.smartfoxserver.v2.admin.configurator.SettingsUpdater;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.grid.IGridManager;
import com.smartfoxserver.v2.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;

/**
 * A single instance serves all requests, so the cached configDescriptor is shared between
 * concurrent callers.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class GridConfigModuleReqHandler extends BaseAdminModuleReqHandler
{

	public static final String MODULE_ID = "GridConfigurator";
	private static final String COMMANDS_PREFIX = "gridConfig";
	
	private final String REQ_GET_CONFIG = "getConfig";
	private final String REQ_UPDATE_CONFIG = "updConfig";
	
	private final String RESP_CONFIG = "config";
	private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpd";
	
	private final String DESCRIPTORS_FOLDER = "config/grid/admin/descriptors/";
	
	private final IGridManager gridManager = SFSGrid.manager();
	private final GridAdminHelper gridAdminHelper = new GridAdminHelper(this);
	private final SettingsUpdater settingsUpdater;
	
	private final GridSettingsManager.StorageManager storageManager = new GridSettingsManager.StorageManager();
	/**
	 * Descriptor text with comments stripped. It stays null until the first getConfig, then is
	 * reused, so later edits to the file on disk are not seen.
	 */
	private String configDescriptor;

	public GridConfigModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		
		settingsUpdater = new SettingsUpdater();
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// A command matching neither getConfig nor updConfig falls through both branches and gets
		// no response.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// Get current Configuration Settings
		if(cmd.equals( REQ_GET_CONFIG ))
		{
			try
			{
				// Locking the handler lets only one concurrent first request read the file. Later
				// requests find the field set and skip the read.
				synchronized (this)
				{
					if (configDescriptor == null)
					{
						// The path is relative to the working directory, and Commons IO reads it
						// with the platform default charset because none is given.
						String rawDesc = FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_grid.txt"));
						configDescriptor = JSONUtil.stripComments(rawDesc);
					}	
				}
				
				// A fresh engine is bound to settings loaded on this request, so each response
				// reflects the stored configuration at that moment.
				IExpressionBinder bindingEngine = initBindingEngine(storageManager.load());
				// The parsed output becomes the body of a JSON array: output a,b yields
				// {"settings":[a,b]}, so it must be comma-separated JSON values.
				String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				
				sendResponse( RESP_CONFIG, settings, sender );
			} 
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load grid configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError( e.getMessage(), sender );
			}
			catch (ExpressionException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse grid configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError( e.getMessage(), sender );
			}
		}
		
		// The user wants to update Configuration Settings
		else if(cmd.equals( REQ_UPDATE_CONFIG ))
		{
			ISFSArray newSettings = params.getSFSArray("settings");
			
			try
			{
				// Update configuration and save it
				GridSettings settings = storageManager.load();
				// Settings are loaded, changed in memory and then saved. If update throws, the
				// save is skipped and the stored configuration stays as it was.
				settingsUpdater.update(settings, newSettings);
				storageManager.save(settings);
				
				// Send an Executor event to notify all Cluster nodes of the configuration update
				Runnable event = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_CONFIG_UPDATE_CONFIRM), new SFSObject());
				// This only runs after a successful save. The event carries the sender, the module
				// id, the full configUpd command and an empty payload.
				gridManager.getExecutor().executeOnAllMembers(event);
			} 
			catch (InvocationTargetException e) 
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update Grid configuration settings; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError( e.getMessage(), sender );
			}
			catch (SettingUpdateException e) 
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update Grid configuration settings; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError( e.getMessage(), sender );
			} 
			catch (IOException e) 
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save Grid configuration settings to datastore; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError( e.getMessage(), sender );
			}
		}
	}
	
	/**
	 * Registers the four analyzers and exposes the settings object, three of its sub-objects and
	 * the admin helper under fixed names, which the descriptor's expressions can reference.
	 */
	private IExpressionBinder initBindingEngine(GridSettings gridSettings)
	{
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer( bindingEngine ));
		bindingEngine.addAnalyzer("List", new ListAnalyzer( bindingEngine ));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer( bindingEngine ));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer( bindingEngine ));
		
		bindingEngine.addObjectInstance("gridSettings", gridSettings);
		bindingEngine.addObjectInstance("publicIpDiscovery", gridSettings.publicIpDiscovery);
		bindingEngine.addObjectInstance("remoteAdmin", gridSettings.remoteAdmin);
		bindingEngine.addObjectInstance("mailer", gridSettings.mailer);
		bindingEngine.addObjectInstance("adminHelper", gridAdminHelper);
		
		return bindingEngine;
	}

}
