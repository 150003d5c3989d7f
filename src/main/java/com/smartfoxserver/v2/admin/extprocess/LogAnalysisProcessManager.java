package com.smartfoxserver.v2.admin.extprocess;

import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.util.extprocess.IProcessManager;
import com.smartfoxserver.v2.util.extprocess.LogAnalysisProcessManagerThread;

public class LogAnalysisProcessManager implements IProcessManager
{
	private volatile boolean 			isRunning;
	
	private AnalyticsModuleReqHandler	reqHandler;
	private User						requester;
	
	/**
	 * Constructor
	 * @param reqHandler
	 */
	public LogAnalysisProcessManager(AnalyticsModuleReqHandler reqHandler)
	{
		this.reqHandler = reqHandler;
	}
	
	/**
	 * Is the external process running?
	 * 
	 * @return isRunning
	 */
	public synchronized boolean getIsRunning()
	{
		return isRunning;
	}
	
	/**
	 * Start the log analysis process
	 * 
	 * 	@param requester	the request user
	 * 	@param rebuildDB	a flag to determine if the DB should be rebuilt
	 * 	@param locale		the locale passed to the analysis process
	 */
	public synchronized void start(User requester, boolean rebuildDB, String locale) throws RuntimeException
	{
		if (!isRunning)
		{		
			isRunning = true;
			this.requester = requester;
			
			try
			{
				new LogAnalysisProcessManagerThread(this, rebuildDB, locale);
			}
			catch (RuntimeException e)
			{
				isRunning = false;
				throw e;
			}
		}
	}
	
	/**
	 * Event called by the manager thread
	 */
	public void onProcessStarted()
	{
		reqHandler.onLogAnalysisStarted(requester);
	}
	
	/**
	 * Event called by the manager thread
	 */
	public void onProcessCompleted()
	{
		isRunning = false;
		reqHandler.onLogAnalysisCompleted(requester);
	}
	
	/**
	 * Event called by the manager thread
	 */
	public void onProcessFailed(String error)
	{
		isRunning = false;
		reqHandler.onLogAnalysisFailed(requester, error);
	}
}
