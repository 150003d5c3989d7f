/*
 * Runs a log backup on its own thread by launching a separate Java process on a bundled jar,
 * waiting for it and reporting the outcome to the handler that created it. The constructor stores
 * the request details and starts the thread, so creating an instance is enough to begin the
 * backup. run picks a Java executable for the host OS, passes the backup type and both paths as
 * arguments, logs the process output and turns the exit code into an error or a warning. It ends
 * by calling onBackupCompleted when no error was set, or onBackupFailed otherwise.
 */
package com.smartfoxserver.v2.admin.utils;

import com.smartfoxserver.v2.admin.handlers.LogViewerModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BackupProcessManager extends Thread
{
	private LogViewerModuleReqHandler reqHandler;
	private User requester;
	private String backupType;
	private String sourcePath;
	private String targetPath;
	private ExtensionLogLevel logLevel;
	
	public BackupProcessManager(LogViewerModuleReqHandler reqHandler, User requester, String backupType, String sourcePath, String targetPath)
	{
		super("LogBackupThread");
		// Every trace call in this class uses this fixed DEBUG level.
		this.logLevel = ExtensionLogLevel.DEBUG;
		
		this.reqHandler = reqHandler;
		this.requester = requester;
		this.backupType = backupType;
		this.sourcePath = sourcePath;		
		this.targetPath = targetPath;	
		
		// start() comes after all fields are assigned, so run never sees them unset.
		start();
	}
	
	@Override
	public void run()
	{
		List<String> arguments;
		ProcessBuilder pb;
		Process p;
		BufferedReader reader;
		String line;
		String output;		
		InputStream inStream;
		int exitCode;	
		String error = null;
		String warning = null;
		String command = null;

		trace(logLevel, "Launching external log backup process");
		
		// On Mac, java is looked up on the PATH, while on Linux and Windows the bundled jre is
		// found relative to the server's working directory.
		if (this.isMac())
			command = "java";
		else if (this.isLinux())
			command = "../jre/bin/java";
		else if (this.isWindows())
			command = "..\\jre\\bin\\java.exe";
		else
			error = "Unable to complete log backup process because the Operating System in not supported";

		// An unsupported OS leaves command null, so no process is launched and onBackupFailed
		// receives the error set above.
		if (command != null)
		{				
			// Launch external Java process to run the backup
			arguments = new ArrayList<String>();
			arguments.add(command);
			arguments.add("-jar");
			arguments.add("lib/logs-backup-app.jar");
			arguments.add(this.backupType);	
			arguments.add(sourcePath);
			arguments.add(targetPath);
			// The final argument is "true" only for the "WELVEDOR_Logs" backup type and "false" for
			// any other type.
			Boolean isFolderZip = "WELVEDOR_Logs".equals(this.backupType);
			arguments.add(isFolderZip.toString());
			pb = new ProcessBuilder(arguments);
			// Merging stderr into stdout lets one reader drain both, and reading to the end before
			// waitFor keeps the child from blocking on a full pipe.
			pb.redirectErrorStream(true);
	
			try 
			{
	            p = pb.start();				
	            inStream = p.getInputStream();			
	    		reader = null;
	    		line = null;	
	    		output = "";
	    		reader = new BufferedReader(new InputStreamReader(inStream));		
	    		while ((line = reader.readLine()) != null) 
	    		{
	    			// The newline is added only between lines, so the lines "a" and "b" become
	    			// "a\nb" with no trailing newline.
	    			if (!output.equals(""))
	    				output += "\n";
	    			
	    			output += line;
	    		}    		
	    		reader.close();	
	    		trace(logLevel, "Log backup process output:\n" + output);
	    		
			    exitCode = p.waitFor();
			    
			    // Codes 10 and 20 fail the backup, while 30 sets only a warning and still counts
			    // as completed. Any other nonzero code sets neither and is reported as success.
			    if (exitCode != 0)
			    {
					if (exitCode == 10)
						error = "Unable to complete log backup process because a FileNotFoundException was thrown; please check the SmartFoxServer log for more details";
					else if (exitCode == 20)
						error = "Unable to complete log backup process because an IOException was thrown; please check the SmartFoxServer log for more details";
					else if (exitCode == 30)
						warning = "Backup process completed even if one or more errors occurred; please check the SmartFoxServer log for more details";
			    }
			} 
			catch (IOException e) 
			{
				error = "Unable to complete log backup process due to the following error.\n" + e.getMessage();		
			} 
			catch (InterruptedException e) 
			{
				error = "Unable to complete log backup process due to the following error.\n" + e.getMessage();
			}
		}	
		
		if (error == null)
		{
			trace(logLevel, "Log backup process completed");
			// warning is null unless the exit code was 30.
			this.reqHandler.onBackupCompleted(this.requester, warning);
		}
		else				
			this.reqHandler.onBackupFailed(this.requester, error);
	}
	
    /**
     * Messages go to the log of the handler's parent extension.
     */
    private void trace(ExtensionLogLevel level, String message)
    {
        this.reqHandler.getParentExtension().trace(level, message);
    }
    
	private boolean isWindows() 
	{
		if ((this.getOSName().indexOf("win") >= 0))
			return true;
		
		return false;
	}
 
	private boolean isMac() 
	{		
		if ((this.getOSName().indexOf("mac") >= 0))
			return true;
		
		return false;
	}
 
	private boolean isLinux() 
	{		
		if ((this.getOSName().indexOf("linux") >= 0))
			return true;
		
		return false;
	}
	
	private String getOSName()
	{
		// Lowercasing lets the substring checks for "win", "mac" and "linux" match regardless of
		// case.
		return System.getProperty("os.name").toLowerCase();
	}
}
