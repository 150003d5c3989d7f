/*
 * Serves admin-tool requests for the grid's server configuration groups: listing the groups,
 * reading one group's server settings, deleting an application group's configuration and saving
 * edited settings. handleAdminRequest picks a branch from the request id in the params. Reading
 * loads ServerSettings through DistributedConfigLoader, binds its parts into an expression engine
 * and expands a descriptor file into the JSON settings list sent back. Updates load, patch through
 * SettingsUpdater and save through DistributedConfigSaver, then broadcast a confirmation to every
 * grid member. Deletes likewise broadcast to this module and to the zone config module.
 */
package com.smartfoxserver.grid.admin.handlers.requests;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.handlers.requests.remote.GridAdminEventRunnable;
import com.smartfoxserver.grid.admin.helper.GroupHelper;
import com.smartfoxserver.grid.config.DistributedConfigLoader;
import com.smartfoxserver.grid.config.DistributedConfigSaver;
import com.smartfoxserver.grid.model.IGridNode;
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
import com.smartfoxserver.v2.config.ServerSettings;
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
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * With SINGLE_INSTANCE, concurrent admin requests share this object's fields, which is why the
 * lazy descriptor load below is synchronized.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class GridServerConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	/*
	 * 	C->S	Commands
	 */
	private final String REQ_GET_GROUPS 	= "getGroups";	 	// Get all the existing "server config groups"
	private final String REQ_DELETE_CONFIG 	= "delConfig";		// Delete a "server config group"
	private final String REQ_GET_CONFIG 	= "getConfig";		// Get the config settings
	private final String REQ_UPDATE_CONFIG 	= "updConfig";		// Update the config settings
	
	
	
	
	/*
	 * 	S->C	Commands
	 */
	private final String RESP_GROUPS = "groups";						// List of "server config groups"  (response to getGroups)
	private final String RESP_DELETE_CONFIG_ERROR = "delError";			// Alert: the config cannot be deleted (response to delConfig)
	private final String RESP_CONFIG_DELETED = "configDel";				// The configuration was deleted (response to delConfig)
	
	private final String RESP_CONFIG = "config";						// The Server configuration (response to getConfig)
	private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpd";		// The Server configuration was updated (response to updConfig)
	
	/**
	 * Passed to GridAdminEventRunnable so broadcast events are delivered to this module's clients
	 * on each member.
	 */
	public static final String MODULE_ID = "GridServerConfigurator";
	/**
	 * Handed to the base class and used by getFullCommand to build the command names of outgoing
	 * events.
	 */
	private static final String COMMANDS_PREFIX = "gridServerConfig";
	
	private final IGridManager gridManager;
	private final SettingsUpdater settingsUpdater;
	private final GroupHelper groupCfgHelper;
	/**
	 * Null until the first getConfig request reads the descriptor file; after that the same
	 * comment-stripped text is reused for every group and request.
	 */
	private String configDescriptor;

	
	/**
	 * Relative path, so java.io.File resolves it against the process working directory.
	 */
	private final String DESCRIPTORS_FOLDER = "config/grid/admin/descriptors/";
	
	public GridServerConfigModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		gridManager = SFSGrid.manager();
		groupCfgHelper = new GroupHelper();
		settingsUpdater = new SettingsUpdater();
	}
	
	@Override
	public void handleAdminRequest(User sender, ISFSObject params) 
	{
		// The command name travels under a reserved key; a name matching none of the REQ_
		// constants gets no reply at all.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		// Filled only by the delete branch, to carry the refusal message.
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		/*
		 * Return all the available Groups managed by the GroupHelper
		 */
		if (cmd.equals(REQ_GET_GROUPS))
			sendGroupsToClient(sender);
		
		/*
		 * Get the Configuration of a Group 
		 */
		if (cmd.equals(REQ_GET_CONFIG))
		{
			try
			{
				// The null check and the assignment share the lock so two concurrent getConfig
				// requests cannot both read and assign the file.
				synchronized (this)
				{
					// Comments are stripped once here so the cached text can go straight into the
					// binding engine on each later request.
					if (configDescriptor == null)
						configDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_server.txt")));
				}
				
				// gType and gName select which group's stored settings the loader reads.
				int groupType = params.getInt("gType");
				String groupName = params.getUtfString("gName");
				
				DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);
				// A new engine is built per request so its bound instances belong to this group's
				// settings only.
				IExpressionBinder bindingEngine = initGroupBindingEngine(configLoader.loadServerSettings());
				
				// The expanded descriptor is wrapped as the "settings" array of one JSON object so
				// SFSObject can load it in a single call.
				String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				// Echoing the group identifiers lets the client tell which group the settings
				// belong to.
				settings.putInt("gType", groupType);
				settings.putUtfString("gName", groupName);
				
				sendResponse(RESP_CONFIG, settings, sender);
			}
			catch (IOException ioErr)
			{
				// Any failure here happens before sendResponse, so the sender gets only the error
				// and never a partial configuration.
				trace(ExtensionLogLevel.ERROR, "Unable to load Server configuration settings descriptor; the following error was reported: '" + ioErr.getMessage() + "'");
				sendUnexpectedError(ioErr.getMessage(), sender);
			}
			catch (ExpressionException exprErr)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to parse Server configuration settings descriptor; the following error was reported: '" + exprErr.getMessage() + "'");
				sendUnexpectedError(exprErr.getMessage(), sender);
			}
		}
		
		/*
		 * Delete the Config and Zones of a Group
		 */
		else if (cmd.equals(REQ_DELETE_CONFIG))
		{
			int groupType = params.getInt("gType");
			String groupName = params.getUtfString("gName");
			
			// Only application groups (type 1) can be deleted
			if (groupType == 1)
			{
				// Deletion is refused while the grid manager reports any application node in this
				// group.
				List<IGridNode> nodes = gridManager.getAppNodesByGroup(groupName);
				
				// A null or empty list both mean no active servers, so either lets the delete go
				// ahead.
				if (nodes != null && nodes.size() >= 1)
				{
					// TODO localize
					String message = "Unable to delete configuration for group '" + groupName + "': one or more servers using this configuration are currently active";
					trace(ExtensionLogLevel.WARN, message);
					
					outParams.putUtfString("message", message);
					sendResponse(RESP_DELETE_CONFIG_ERROR, outParams, sender);
				}
				else
				{
					// Delete the Group node for Configuration Server
					groupCfgHelper.deleteGroupConfigs(groupType, groupName);
					
					// Send Event on all Members, so that clients are notified regardless of which node they are connected to
					SFSObject eventParams = new SFSObject();
					eventParams.putInt("gType", groupType);
					eventParams.putUtfString("gName", groupName);
					
					// The deletion notice is addressed to this module's clients under its full
					// command name.
					GridAdminEventRunnable r = new GridAdminEventRunnable(sender, GridServerConfigModuleReqHandler.MODULE_ID, getFullCommand(RESP_CONFIG_DELETED), eventParams);
					gridManager.getExecutor().executeOnAllMembers(r);

					// Send Zone Config cleanup order to all the nodes
					GridAdminEventRunnable r2 = new GridAdminEventRunnable(sender, GridZoneConfigModuleReqHandler.MODULE_ID, GridZoneConfigModuleReqHandler.getCommandsPrefix() + "." + RESP_CONFIG_DELETED, eventParams);
					// Group types other than 1 fall through the branch without any reply.
					gridManager.getExecutor().executeOnAllMembers(r2);
				}
			}
		}
		
		/*
		 * Update the configuration of a Group
		 */
		else if (cmd.equals(REQ_UPDATE_CONFIG))
		{
			int groupType = params.getInt("gType");
			String groupName = params.getUtfString("gName");
			// Holds only the settings the editor sent; everything else keeps its stored value.
			ISFSArray newSettings = params.getSFSArray("settings");
			
			try
			{
				// Load the object tree
				DistributedConfigLoader configLoader = new DistributedConfigLoader(groupType, groupName);
				// The current tree is loaded fresh each time, so the patch applies to what is
				// stored now rather than to anything cached here.
				ServerSettings settings = configLoader.loadServerSettings();
				
				// Update the settings
				settingsUpdater.update(settings, newSettings);
				
				// Save it to the datastore
				DistributedConfigSaver configSaver = new DistributedConfigSaver(groupType, groupName);
				// The whole patched tree is written back, not only the changed fields.
				configSaver.saveServerSettings(settings, false);
				
				// Send Event on all Members so that editors are updated
				SFSObject eventParams = new SFSObject();
				eventParams.putInt("gType", groupType);
				eventParams.putUtfString("gName", groupName);
				
				// The broadcast runs only after the save succeeds; if loading, updating or saving
				// throws, no member is notified and only the sender receives the error.
				GridAdminEventRunnable r = new GridAdminEventRunnable(sender, GridServerConfigModuleReqHandler.MODULE_ID, getFullCommand(RESP_CONFIG_UPDATE_CONFIRM), eventParams);
				gridManager.getExecutor().executeOnAllMembers(r);
			}
			catch (InvocationTargetException invTargetErr)
			{
				// Each of the three failures is logged with the group name and sent to the sender
				// as an unexpected error.
				trace(ExtensionLogLevel.ERROR, "Unable to update Server configuration settings for group '" + groupName + "'; the following error was reported: '" + invTargetErr.getMessage() + "'");
				sendUnexpectedError(invTargetErr.getMessage(), sender);
			}
			catch (SettingUpdateException updateErr)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to update Server configuration settings for group '" + groupName + "'; the following error was reported: '" + updateErr.getMessage() + "'");
				sendUnexpectedError(updateErr.getMessage(), sender);
			}
			catch (IOException ioErr)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save Server configuration settings for group '" + groupName + "' to datastore; the following error was reported: '" + ioErr.getMessage() + "'");
				sendUnexpectedError(ioErr.getMessage(), sender);
			}
		}
	}
	
	/**
	 * Wraps the helper's group list under "groups" and sends it as the reply to getGroups.
	 */
	private void sendGroupsToClient(User sender)
	{
		ISFSArray groups = groupCfgHelper.getConfigGroupsList();
		
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("groups", groups);
		
		sendResponse(RESP_GROUPS, outParams, sender);
	}
	
	/**
	 * Registers the four analyzers under the names descriptor expressions use, then exposes the
	 * settings root and its nested objects as named instances.
	 */
	private IExpressionBinder initGroupBindingEngine(ServerSettings serverSettings)
	{
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();

		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// Each nested settings object is registered under its own name next to the root, so the
		// descriptor can address it directly.
		bindingEngine.addObjectInstance("serverSettings", serverSettings);
		bindingEngine.addObjectInstance("ipFilter", serverSettings.ipFilter);
		bindingEngine.addObjectInstance("flashCrossdomainPolicy", serverSettings.flashCrossdomainPolicy);
		bindingEngine.addObjectInstance("webServer", serverSettings.webServer);
		bindingEngine.addObjectInstance("clientBlueBoxSettings", serverSettings.clientBlueBoxSettings);
		bindingEngine.addObjectInstance("webSocket", serverSettings.webSocket);
		bindingEngine.addObjectInstance("analytics", serverSettings.analytics);
		bindingEngine.addObjectInstance("systemThreadPoolSettings", serverSettings.systemThreadPoolSettings);
		bindingEngine.addObjectInstance("extensionThreadPoolSettings", serverSettings.extensionThreadPoolSettings);
		
		return bindingEngine;
	}
	
}
