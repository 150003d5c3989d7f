/*
 * Runs the log backup as a child Java process on its own thread and reports the result to the log
 * viewer handler. The constructor stores the request details and calls start() itself, so creating
 * the object launches the work. run() builds the command line and reads the merged output until
 * the stream ends. It then waits for the exit code and maps it to an error or a warning. A normal
 * run ends with onBackupCompleted or onBackupFailed.
 */
package com.smartfoxserver.v2.admin.extprocess;

import com.smartfoxserver.v2.admin.handlers.requests.LogViewerModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.util.extprocess.ProcessManagerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a process manager thread for running the WELVEDOR log backup process
 *
 */
public class LogBackupProcessManagerThread extends ProcessManagerThread
{
	private LogViewerModuleReqHandler reqHandler;
	private User requester;
	private String backupType;
	private String sourcePath;
	private String targetPath;
	
	private ExtensionLogLevel logLevel = ExtensionLogLevel.DEBUG;
	
	public LogBackupProcessManagerThread(LogViewerModuleReqHandler reqHandler, User requester, String backupType, String sourcePath, String targetPath)
	{
		super("LogBackupThread");
		
		this.reqHandler = reqHandler;
		this.requester = requester;
		this.backupType = backupType;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		
		// Fields are assigned before start() so that run() sees them.
		start();
	}
	
	public void run()
	{
		reqHandler.trace(logLevel, "Launching external log backup process");
		
		String error		= null;
		String warning		= null;
		
		// A null command skips the process entirely and leads to the unsupported operating system
		// error below.
		String command = getCommandString();
		
		if (command != null)
		{
			List<String> arguments = new ArrayList<String>();
			
			arguments.add(command);
			arguments.add("-jar");
			arguments.add("lib/logs-backup-app.jar");
			arguments.add(backupType);
			arguments.add(sourcePath);
			arguments.add(targetPath);
			
			// Only the exact backup type WELVEDOR_Logs passes true as the last argument, and any
			// other type passes false.
			Boolean isFolderZip = "WELVEDOR_Logs".equals(backupType);
			arguments.add(isFolderZip.toString());
			
			ProcessBuilder pb = new ProcessBuilder(arguments);
			// With stderr merged into stdout, one reader drains both streams, so a full error pipe
			// cannot block the child while we wait.
			pb.redirectErrorStream(true); // Merge output streams
		
			try
			{
				Process p = pb.start();
				
				// Capture output:
				InputStream inStream = p.getInputStream();
				BufferedReader reader = null;
				
				String line = null;
				String output = "";
				
				reader = new BufferedReader(new InputStreamReader(inStream));
				// Lines are joined with newlines, none before the first. An empty first line
				// leaves output empty, so the next line gets no separator.
				while ((line = reader.readLine()) != null)
				{
					if (!output.equals(""))
						output += "\n";
					
					output += line;
				}
				
				reader.close();
				
				reqHandler.trace(logLevel, "Log backup process output:\n" + output);
				
				// Output is read to end of stream first, so the exit code is fetched only after
				// the child closes its output.
				int exitCode = p.waitFor();
				
				if (exitCode != 0)
				{
					// Exit code 30 only sets a warning, so error stays null and the run still
					// counts as completed. Codes 10, 20 and any other nonzero code are failures.
					if (exitCode == 10)
						error = "Unable to complete log backup process because a FileNotFoundException was thrown; please check the SmartFoxServer log for more details";
					else if (exitCode == 20)
						error = "Unable to complete log backup process because an IOException was thrown; please check the SmartFoxServer log for more details";
					else if (exitCode == 30)
						warning = "Backup process completed even if one or more errors occurred; please check the SmartFoxServer log for more details";
					else
						error = "Unable to complete log backup process because it exited with code " + exitCode + "; please check the SmartFoxServer log for more details";
				}
			}
			
			// Catch File/IO related errors
			catch (IOException e)
			{
				error = "Unable to complete log backup process due to the following error.\n" + e.getMessage();
			}
			
			catch (InterruptedException e)
			{
				error = "Unable to complete log backup process due to the following error.\n" + e.getMessage();
			}
			
		}
		else
		{
			error = "Unable to complete log backup process because the Operating System is not supported";
		}
		
	
		// Notify user
		if (error == null)
		{
			// A null error means success even when a warning is set, and the warning, possibly
			// null, is passed along.
			reqHandler.trace(logLevel, "Log backup process completed");
			reqHandler.onBackupCompleted(requester, warning);
		}
		
		else
			reqHandler.onBackupFailed(requester, error);
	}
}
