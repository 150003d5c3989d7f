/*
 * Runs an external Java process that backs up logs, on its own thread, and reports the outcome to
 * the log viewer handler that created it. The constructor stores the requester and the paths, then
 * starts the thread right away. run builds the command line, merges the child's error output into
 * its standard output and reads it to the end, then waits for the exit code. The exit code is
 * mapped to an error or a warning message. Exactly one callback is made at the end:
 * onBackupCompleted with a possibly null warning, or onBackupFailed with the error text.
 */
package com.smartfoxserver.v2.admin.extprocess;

import com.smartfoxserver.v2.admin.handlers.LogViewerModuleReqHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogBackupProcessManagerThread extends ProcessManagerThread
{
    private LogViewerModuleReqHandler reqHandler;
    private User requester;
    private String backupType;
    private String sourcePath;
    private String targetPath;
    
    /**
     * All trace calls in this class log at DEBUG.
     */
    private ExtensionLogLevel logLevel = ExtensionLogLevel.DEBUG;
    
    public LogBackupProcessManagerThread(LogViewerModuleReqHandler reqHandler, User requester, String backupType, String sourcePath, String targetPath)
    {
        super("LogBackupThread", reqHandler);
        
        this.reqHandler = reqHandler;
        this.requester = requester;
        this.backupType = backupType;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        
        // Called only after every field is assigned, so the thread started here sees them all
        // filled in.
        start(); 
    }
    
    public void run()
    {
        trace(logLevel, "Launching external log backup process");
        
        String error = null;
        String warn = null;
        
        // A null command means the operating system is unsupported, and run goes straight to the
        // failure callback.
        String command = getCommandString();
        
        if(command != null)
        {
            List<String >arguments = new ArrayList<String>();
            // The argument order is launcher, -jar, jar path, type, source, target and flag, and
            // the external program depends on that positional order.
            arguments.add(command);
            arguments.add("-jar");
            arguments.add("lib/logs-backup-app.jar");
            arguments.add(backupType);
            arguments.add(sourcePath);
            arguments.add(targetPath);
            // The last argument is "true" only when backupType is exactly "WELVEDOR_Logs", and
            // "false" for any other type, null included.
            arguments.add(("WELVEDOR_Logs".equals(backupType) ? "true": "false"));
            
            ProcessBuilder pb = new ProcessBuilder(arguments);
            // Merging stderr into stdout leaves one stream to drain, so the child cannot block on
            // an unread error pipe while this thread waits.
            pb.redirectErrorStream(true);
            
            try
            {
                Process p = pb.start();
                
                BufferedReader reader = null;
                InputStream inStream = p.getInputStream();
                
                String line = null;
                String output = "";
                
                reader = new BufferedReader (new InputStreamReader(inStream));
                
                // Joins lines with newlines and no trailing one; for example, lines "a" and "b"
                // give "a\nb".
                while((line = reader.readLine()) != null)
                {
                    if(!output.equals(""))
                        output += "\n";
                    
                    output += line;
                }
                
                // The output is fully drained and the reader closed before waitFor, so a chatty
                // child cannot fill its pipe and stall.
                reader.close();
                
                trace(logLevel, "Log backup process output:\n" + output);
                
                // Wait for the process to finish
                int exitCode = p.waitFor();
                
                // Check the outcome
                if(exitCode != 0)
                {
                    // Codes 10 and 20 fail the backup and 30 counts as success with a warning; any
                    // other non-zero code fails it too.
                    if(exitCode == 10)
                        error = "Unable to complete log backup process because a FileNotFoundException was thrown; please check the SmartFoxServer log for more details";
                    else if(exitCode == 20)
                        error = "Unable to complete log backup process because an IOException was thrown; please check the SmartFoxServer log for more details";
                    else if(exitCode == 30)
                        warn = "Backup process completed even if one or more errors occurred; please check the SmartFoxServer log for more details";
                    else
                        error = "Unable to complete log backup process because it exited with code " + exitCode + "; please check the SmartFoxServer log for more details";
                }
            }
            catch(IOException ex)
            {
                // Any failure to start the process or read its output ends up here and is reported
                // through onBackupFailed.
                error = "Unable to complete log backup process due to the following error.\n" + ex.getMessage();
            }
            catch(InterruptedException ex)
            {
                error = "Unable to complete log backup process due to the following error.\n" + ex.getMessage();
            }
        }
        else
        {
            error = "Unable to complete log backup process because the Operating System is not supported";
        }
        
        // Exit code 30 still counts as success: error stays null and the warning goes to
        // onBackupCompleted.
        if(error == null)
        {
            trace(logLevel, "Log backup process completed");
            reqHandler.onBackupCompleted(requester, warn);
        }
        else
        {
            // The requester is passed back so that the handler can answer the user who asked for
            // the backup.
            reqHandler.onBackupFailed(requester, error);
        }
    }
}
