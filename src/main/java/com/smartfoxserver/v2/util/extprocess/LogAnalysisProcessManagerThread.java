/*
 * Starts itself from its constructor. On its own thread it launches a child JVM that runs the
 * LogAnalyzer class with the server's classpath, reads all of the child's merged output, waits for
 * it to exit and turns the exit code into a message. The manager is told onProcessStarted once the
 * child is running. The run then ends with onProcessCompleted or onProcessFailed.
 */
package com.smartfoxserver.v2.util.extprocess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the LogAnalyzer program in a separate JVM, in the server root, on the server logs in logs/.
 */
public class LogAnalysisProcessManagerThread extends ProcessManagerThread
{
	private final Logger logger = LoggerFactory.getLogger(LogAnalysisProcessManagerThread.class);
	private final IProcessManager manager;
	private final boolean rebuildDB;
	private final String locale;
	
	public LogAnalysisProcessManagerThread(IProcessManager manager, boolean rebuildDB, String locale)
	{
		super("LogAnalysisThread");
		
		this.manager = manager;
		this.rebuildDB = rebuildDB;
		this.locale = locale;
		
		// All fields are assigned before start(), so run() sees them.
		start();
	}
	
	@Override
	public void run()
	{
		String command = getCommandString();
		
		if (command == null)
		{
			manager.onProcessFailed("Unable to run log analysis process because the Operating System is not supported");
			return;
		}
		
		List<String> arguments = new ArrayList<String>();
		arguments.add(command);
		arguments.add("-cp");
		arguments.add(System.getProperty("java.class.path"));
		arguments.add("com.smartfoxserver.v2.admin.LogAnalyzer");
		arguments.add(String.valueOf(rebuildDB));
		arguments.add("false");
		arguments.add("logs/smartfox.log");
		
		if (locale != null)
			arguments.add(locale);
		
		ProcessBuilder pb = new ProcessBuilder(arguments);
		// Merging stderr into stdout lets the single reader below drain both streams, so the child
		// can't block on a full error pipe.
		pb.redirectErrorStream(true);
		
		String error = null;
		
		try
		{
			Process p = pb.start();
			manager.onProcessStarted();
			
			StringBuilder output = new StringBuilder();
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				String line;
				// Lines are joined with "\n" between them and none before the first.
				while ((line = reader.readLine()) != null)
					output.append(output.length() > 0 ? "\n" : "").append(line);
			}
			
			logger.debug("Log analysis process output:\n" + output);
			
			// waitFor runs only after the output is drained, because the stream ends only when the
			// child closes it.
			int exitCode = p.waitFor();
			
			// Exit codes 10, 20 and 30 have their own messages; any other non-zero code is
			// reported by its number.
			if (exitCode == 10)
				error = "Unable to complete log analysis because the logs or data folder is missing";
			else if (exitCode == 20)
				error = "Unable to complete log analysis because the analytics database is locked by another process";
			else if (exitCode == 30)
				error = "Unable to complete log analysis because an SQL error occurred; please check the log for more details";
			else if (exitCode != 0)
				error = "Unable to complete log analysis because an unexpected error occurred (exit code " + exitCode + "); please check the log for more details";
		}
		catch (IOException | InterruptedException e)
		{
			error = "Unable to complete log analysis process due to the following error.\n" + e.getMessage();
		}
		
		if (error == null)
			manager.onProcessCompleted();
		else
			manager.onProcessFailed(error);
	}
}
