/*
 * Handles admin-tool requests for the Analytics module: it reports whether the module is in demo
 * mode, starts a log analysis through a process manager, and reports when an analysis is already
 * running. The process manager is built with this handler as its owner. The onLogAnalysis methods
 * build status updates. Each update carries the manager's running flag and goes to the module's
 * users in "AdminRoom". A log analysis cannot start while the queryRunning flag is set.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.extprocess.IProcessManager;
import com.smartfoxserver.v2.admin.extprocess.LogAnalysisProcessManager;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.ILSManager;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.util.List;

@MultiHandler
@Instantiation ( Instantiation.InstantiationMode.SINGLE_INSTANCE )
public class AnalyticsModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "Analytics";
	public static final String COMMANDS_PREFIX = "analytics";

	
	//--- Client requests ---------
	
	private final String REQ_IS_DEMO = "isDemo";
	private final String REQ_GET_DATA = "getData";
	private final String REQ_START_LOG_ANALYSIS = "startLogAn";
	
	
	//--- Server responses --------
	
	private final String RESP_IS_DEMO = "isDemo";
	private final String RESP_BUSY_ANALYSIS = "isBusyAn";
	private final String RESP_BUSY_QUERY = "isBusyQu";
	private final String RESP_LOG_ANALYSIS_INIT_ERROR = "logAnInitError";
	private final String RESP_LOG_ANALYSIS_STATUS = "logAnStatus";
	
	// Checked before a log analysis may start; volatile so a value written by another thread is
	// seen by the request thread.
	private volatile boolean queryRunning;
	private boolean isDemo;
	private IProcessManager processManager;
	
	public AnalyticsModuleReqHandler()
	{
		super(COMMANDS_PREFIX);
		// Created before the license check, so the manager exists even when that check throws.
		processManager = new LogAnalysisProcessManager(this);
		
		try
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
			// The result is cast to Boolean, so a licensed module gives isDemo false.
			boolean isLicensed = (Boolean) lms.execute("checkOpt", "Analytics");
			isDemo = !isLicensed;
		}
		catch (SFSException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to validate AdminTool's Analytics module license");
			// If the license cannot be checked, the module is not reported as demo.
			isDemo = false;
		}
	}

	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Analytics module request received >> " + cmd );
		
		// Commands are matched against the request constants; an unrecognized command sends no
		// reply.
		if (cmd.equals(REQ_START_LOG_ANALYSIS))
		{
			// While a query is running, the log analysis process is not allowed to start (lock)
			if (queryRunning)
			{
				sendResponse(RESP_BUSY_QUERY, outParams, sender);
			}
			else
			{
				try
				{
					// The client's rebuild flag is passed straight to the process manager.
					processManager.start(sender, params.getBool("rebuild"));
				}
				catch (RuntimeException e)
				{
					// A RuntimeException from start reaches only the requester, as an init error
					// carrying its message.
					trace(ExtensionLogLevel.WARN, e.getMessage());
					outParams.putUtfString("error", e.getMessage());
					sendResponse(RESP_LOG_ANALYSIS_INIT_ERROR, outParams, sender);
				}
			}
		}
		else if (cmd.equals(REQ_IS_DEMO))
		{
			outParams.putBool("isDemo", isDemo);
			sendResponse(RESP_IS_DEMO, outParams, sender);
		}
		else if (cmd.equals(REQ_GET_DATA))
		{
			// When no analysis is running, this branch sends no reply.
			if (processManager.getIsRunning())
			{
				sendResponse(RESP_BUSY_ANALYSIS, outParams, sender);
			}
		}
		
	}
	
	// The started update names the requester, the completed update holds the current time in
	// milliseconds, and the failed update holds both the error and the requester.
	public void onLogAnalysisStarted(User requester)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("requester", requester.getName());
		// A null recipient makes the update a broadcast.
		sendLogAnalysisStatusUpdate(outParams, null);
	}
	
	public void onLogAnalysisCompleted(User requester)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putLong("date", System.currentTimeMillis());
		sendLogAnalysisStatusUpdate(outParams, null);
	}
	
	public void onLogAnalysisFailed(User requester, String error)
	{
		trace(ExtensionLogLevel.WARN, error);
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("error", error);
		outParams.putUtfString("requester", requester.getName());
		sendLogAnalysisStatusUpdate(outParams, null);
	}
	
	private void sendLogAnalysisStatusUpdate(ISFSObject outParams, User recipient)
	{
		if (outParams == null) outParams = new SFSObject();
		
		// The running flag is added to every update, whatever the caller put in.
		outParams.putBool("running", processManager.getIsRunning());
		
		if (recipient == null)
		{
			MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID) ;
			// Only users in "AdminRoom" whose "mod" value equals MODULE_ID match, so a user with
			// mod "Analytics" gets the update.
			List<User> recipients = this.getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
			sendResponse(RESP_LOG_ANALYSIS_STATUS, outParams, recipients);
		}
		else
		{
			sendResponse(RESP_LOG_ANALYSIS_STATUS, outParams, recipient);
		}
	}

}
