/*
 * Serves the admin tool's log viewer. It reads the boot and runtime log files whose paths come
 * from config/log4j.properties, and it starts, lists and deletes zip backups of them in the web
 * server's logsBackup folder. Every client request passes through handleClientRequest, which loads
 * the log4j settings once on first use and then dispatches on the request ID string. Only one
 * backup can run at a time: startBackupProcess sets backupRunning and passes the work to
 * LogBackupProcessManagerThread, and only onBackupCompleted or onBackupFailed clear the flag.
 * Status changes are broadcast to every admin whose "mod" variable names this module, while errors
 * go only to the requester.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.admin.extprocess.LogBackupProcessManagerThread;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang.StringUtils;
import org.mortbay.jetty.Connector;

@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class LogViewerModuleReqHandler extends BaseAdminModuleReqHandler
{
    /**
     * Also used as the value matched against each admin's "mod" variable when status updates are
     * broadcast.
     */
    public static final String MODULE_ID = "LogViewer";
    public static final String COMMANDS_PREFIX = "logViewer";
    
	
	// ==========================================================================================================
	// REQUEST IDs
	
	private final String REQ_GET_RUNTIME_LOG = "getRunLog";
	private final String REQ_GET_BOOT_LOG = "getBootLog";
	private final String REQ_GET_BACKUPS_STATUS = "getBakStatus";
	private final String REQ_BACKUP_BOOT_LOG = "bakBootLog";
	private final String REQ_BACKUP_RUNTIME_LOG = "bakRunLog";
	private final String REQ_BACKUP_FULL_LOGS = "bakFullLogs";
	private final String REQ_DELETE_BACKUP = "delBackup";
	
	// ==========================================================================================================
	// RESPONSE IDs
	
    private final String RESP_INIT_ERROR = "initErr";
    private final String RESP_RUNTIME_LOG_ERROR = "runLogErr";
    private final String RESP_RUNTIME_LOG_INVALID = "runLogInv";
    private final String RESP_RUNTIME_LOG = "runLog";
    private final String RESP_BOOT_LOG_ERROR = "bootLogErr";
    private final String RESP_BOOT_LOG = "bootLog";
    private final String RESP_BACKUPS_STATUS = "bakStatus";
    
    private final String RESP_DELETE_BACKUP_FAILED = "delBakFail";
    
    private final String RESP_BACKUP_ERROR = "bakError";
    private final String RESP_BACKUP_WARNING = "bakWarn";

    // ==========================================================================================================
    // RESPONSE PARAMETERS
    
    private final String LOG_DATA_LABEL = "lines";
    
    // ==========================================================================================================
    // Locations
    private final String WEBSERVER_FOLDER = "www/"; 
    /**
     * Relative to WEBSERVER_FOLDER, so the "path" sent for each backup can be appended to the web
     * server's address by the client.
     */
    private final String LOGS_BACKUP_FOLDER = "logsBackup/";
    
    private final String BACKUP_FILE_EXT = ".zip";
    /**
     * Backup file names must start with one of these three IDs; the file list and the delete
     * checks accept nothing else.
     */
    public final String BOOT_LOG_BACKUP_ID = "WELVEDOR_BootLog";
    public final String RUNTIME_LOG_BACKUP_ID = "WELVEDOR_RuntimeLog";
    public final String FULL_BACKUP_ID = "WELVEDOR_Logs";
    
    /**
     * These paths stay null when config/log4j.properties lacks the matching appender property;
     * each request that needs one checks it first.
     */
    private String bootLogPath;
    private String runtimeLogPath;
    /**
     * Parent folder of the runtime log, used as the source of a full backup; set only when
     * runtimeLogPath is known.
     */
    private String logsFolder;
    private boolean isConvPatternValid;
    
    /**
     * Volatile so the unsynchronized reads outside the lock see the fields written by initialize.
     */
    private volatile boolean initialized;
	private volatile boolean backupRunning;
	
    /**
     * Fixed so that lower-casing file names does not depend on the platform's default locale.
     */
    private final Locale locale = new Locale("en");
    
	
	public LogViewerModuleReqHandler()
	{
		super(COMMANDS_PREFIX);
		initialized = false;
	}
	
	/**
	 * Commands that match none of the request IDs get no response.
	 */
	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        ISFSObject outParams = new SFSObject();
        
        trace(ExtensionLogLevel.DEBUG, "LogViewer module request received >> " + cmd);
        
        // Before doing anything, we try to get Log4j properties from the configuration file
        synchronized(this)
		{
			// Checked under the lock, so concurrent first requests load the configuration once; a
			// failed load leaves the flag false, and the next request tries again.
			if (!initialized)
			{
				try 
				{
					initialize();
				}
				catch (IOException e) 
				{
					String error = "Unable to locate SmartFoxServer logs due to the following error: '" + e.getMessage() + "'";
					trace(ExtensionLogLevel.ERROR, error);
	                outParams.putUtfString("error", error);
					sendResponse(RESP_INIT_ERROR, outParams, sender);
					// No command is handled after a failed load, because the log paths are
					// unknown.
					return;
				}
			}
		}
		
	
        // Runtime log: returns only the last numEntries entries, with each stack trace joined onto
        // the entry it belongs to.
        if (cmd.equals(REQ_GET_RUNTIME_LOG))
        {
			if (runtimeLogPath == null)
			{
				String error = "Unable to access SmartFoxServer runtime log because the following parameter is missing in the log4j configuration (config/log4j.properties): 'log4j.appender.fileAppender.File'";
				sendError(RESP_RUNTIME_LOG_ERROR, error, sender);
			}
			else if (!isConvPatternValid)
			{
				outParams.putUtfString("param", "log4j.appender.fileAppender.layout.ConversionPattern");
				// Sent so the client can tell the admin the exact value the configuration must
				// hold.
				outParams.putUtfString("value", "%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n");
				sendResponse(RESP_RUNTIME_LOG_INVALID, outParams, sender);
			}
			else 
			{
                // Get the max number of lines
                int maxEntries = params.getInt("numEntries");
                
                // Read the log        
                File file = new File(runtimeLogPath);
                BufferedReader rd = null;
                // A LinkedList keeps removing the oldest entry from the front cheap.
                List<String> logEntries = new LinkedList<String>();
                
                String error = null;
                
                try 
                {
                    String line = null;
                    rd = new BufferedReader(new FileReader(file));
                    
                    // An entry begins with its date and the separator, more or less like
                    // '23 Oct 2010 | ', whatever the day. Lines of multi-line entries can start
                    // with junk, so this pattern identifies the lines that begin a new entry
                    Pattern dateSeparator = Pattern.compile("^\\d{2} \\w{3} \\d{4} \\| ");
                    
                    while ( (line = rd.readLine()) != null ) 
                    {
                        // Normal entry
                        if ( dateSeparator.matcher(line).lookingAt() )
                        {
                            // We keep the last 'n' entries only
                            logEntries.add(line);
                            
                            // With numEntries 2 and entries A, B, C, the list holds B, C after C
                            // is read. A value of 0 or less empties the list after each add, and
                            // the continuation lines that follow are then dropped.
                            if ( logEntries.size() > maxEntries ) 
                                logEntries.remove(0);
                        }
                        // We have additional lines from a stack trace so we add them as multiline
                        else if ( logEntries.size() > 0 )
                        {
                            // Get the last available line and add this to it
                            String lastEntry = ((LinkedList<String>) logEntries).getLast();
                            
                            // An entry with an empty message still ends in the separator, so the
                            // next line is joined straight on as its message; any other entry gets
                            // a line break first.
                            if (!lastEntry.endsWith(" | "))
                                lastEntry += "\n";
                            
                            lastEntry += line;
                            logEntries.set(logEntries.size()-1, lastEntry);
                        }
                    }
                } 
                catch (FileNotFoundException e)
                {
                    error = e.getMessage();
                } 
                catch (IOException e)
                {
                    error = e.getMessage();
                } 
    	    	finally 
    	    	{
    	    		try 
    	    		{
    					// An error while closing replaces any earlier read error in the message
    					// sent.
    					if (rd != null) rd.close();
    				} 
    	    		catch (IOException e) 
    				{
                        error = e.getMessage();
    				}
    	    		
                    // The response is built in finally, so the client gets exactly one reply,
                    // either an error or the lines.
                    if (error != null) 
                    {
                        sendError(RESP_RUNTIME_LOG_ERROR, "Unable to read SmartFoxServer runtime log due to the following error: '" + error + "'", sender);
                    }
                    else 
                    {
                        outParams.putUtfStringArray(LOG_DATA_LABEL, logEntries);
                        outParams.putUtfString("sep", " | ");
                        // The pattern holds six " | " separators, one of them inside the date, so
                        // this is 7: date, time, level, thread, logger, context and message.
                        outParams.putInt("cols", StringUtils.countMatches("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n", " | ")+1);
                        sendResponse(RESP_RUNTIME_LOG, outParams, sender);
                    }	    		
    	    	}
            }
        }
        else if (cmd.equals(REQ_GET_BOOT_LOG))
        {
			// Boot log: every line is returned as it stands, with no entry grouping and no line
			// limit.
			if (bootLogPath == null)
			{
				String error = "Unable to access SmartFoxServer boot log because the following parameter is missing in the log4j configuration (config/log4j.properties): 'log4j.appender.bootFileAppender.File'";
				sendError(RESP_BOOT_LOG_ERROR, error, sender);
			}
			else
			{
                File file = new File(bootLogPath);
                BufferedReader rd = null;
                ISFSArray bootLogLines = new SFSArray();
                String error = null;
                
                try
                {
                    String s = null;
                    rd = new BufferedReader(new FileReader(file));
                    
                    while ( ( s = rd.readLine() ) != null ) 
                    {
                        bootLogLines.addUtfString(s);
                    }
                } 
                catch (FileNotFoundException e)
                {
                    error = e.getMessage();
                } 
                catch (IOException e)
                {
                    error = e.getMessage();
                }
                finally
                {
                	try
                	{
                		if (rd != null) rd.close();
                	}
                	catch (IOException e) 
    				{
                        error = e.getMessage();
    				}
    	    		
                    if (error != null) 
                    {
                        sendError(RESP_BOOT_LOG_ERROR, "Unable to read SmartFoxServer boot log due to the following error: '" + error + "'", sender);
                    }
                    else 
                    {
                        outParams.putSFSArray(LOG_DATA_LABEL,  bootLogLines);
                        sendResponse(RESP_BOOT_LOG, outParams, sender);
                    }
                }
			}
        }
        else if (cmd.equals(REQ_GET_BACKUPS_STATUS))
        {
            sendBackupStatusUpdateWithList(sender);
        }
        else if (cmd.equals(REQ_BACKUP_BOOT_LOG))
        {
            startBackupProcess(BOOT_LOG_BACKUP_ID, sender);
        }
        else if (cmd.equals(REQ_BACKUP_RUNTIME_LOG))
        {
            startBackupProcess(RUNTIME_LOG_BACKUP_ID, sender);
        }
        else if (cmd.equals(REQ_BACKUP_FULL_LOGS))
        {
            startBackupProcess(FULL_BACKUP_ID, sender);
        }
        else if (cmd.equals(REQ_DELETE_BACKUP))
        {
			// On success the new list goes to every admin of this module; on failure the error and
			// a fresh list go to the requester only.
			try
			{
				// A name that fails the checks in deleteBackupFile throws nothing, so the list is
				// broadcast unchanged.
				deleteBackupFile(params.getUtfString("file"));
				sendBackupStatusUpdateWithList(null);
			}
			catch (IllegalArgumentException e)
			{
				sendError(RESP_DELETE_BACKUP_FAILED, e.getMessage(), sender);
				sendBackupStatusUpdateWithList(sender);
			}
        }
	}
	
	
	/**
	 * Reads the log4j properties file from the server's working directory; a missing or unreadable
	 * file throws IOException to the caller.
	 */
	private void initialize() throws IOException
	{
		Properties log4jConfig = new Properties();
		
		try (FileInputStream log4jConfigFile = new FileInputStream("config/log4j.properties"))
		{
			log4jConfig.load(log4jConfigFile);
		}
		bootLogPath = log4jConfig.getProperty("log4j.appender.bootFileAppender.File");
		runtimeLogPath = log4jConfig.getProperty("log4j.appender.fileAppender.File");

		if (runtimeLogPath != null)
		{
			// The folder of the runtime log, whatever separator the path uses. For example,
			// "logs/smartfox.log" gives "logs", which a full backup uses as its source.
			logsFolder = new File(runtimeLogPath).getAbsoluteFile().getParent();
		}
		
		String convPattern = log4jConfig.getProperty("log4j.appender.fileAppender.layout.ConversionPattern");
		// Must equal the expected layout exactly; any other value, even one with extra spaces,
		// disables the runtime log view.
		isConvPatternValid = (convPattern !=  null && convPattern.equals("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n"));		
		
		// Set last, so a reader that sees the flag also sees the paths.
		initialized = true;
	}
	
	
	private String getJettyConfigPath()
	{
		// Used only in the message shown when the web server port is invalid.
		return sfs.getConfigurator().getServerSettings().webServer.cfgFile;
	}
	
	
    /**
     * Logs the error as a warning and sends it to one recipient under the given response type.
     */
    private void sendError(String type, String error, User recipient)
    {
        trace(ExtensionLogLevel.WARN, error);
        
        ISFSObject outParams = new SFSObject();
        outParams.putUtfString("error", error);
        sendResponse(type, outParams, recipient);
    }
    
	
    /**
     * Synchronized with the completion and failure callbacks, so the flag is tested and set
     * atomically; a request made while a backup runs is ignored with no reply.
     */
    private synchronized void startBackupProcess(String backupType, User requester)
    {
        if (!backupRunning)
        {
            backupRunning = true;
            
            // A null recipient broadcasts "running": true to all admins of this module, without
            // the file list.
            sendBackupStatusUpdate(null, null);
            
            // Select source
            String source;
            
            // Any other type, meaning the full backup, uses the whole logs folder as its source.
            if (backupType.equals(BOOT_LOG_BACKUP_ID))
                source = bootLogPath;
            else if (backupType.equals(RUNTIME_LOG_BACKUP_ID))
                source = runtimeLogPath;
            else
                source = logsFolder;
            
            // A path missing from the log4j configuration fails the backup, which clears the flag
            if (source == null)
            {
                // onBackupFailed only acts while the flag is set, which is why the flag was set
                // before this check.
                onBackupFailed(requester, "Unable to back up the logs because their path is missing in the log4j configuration (config/log4j.properties)");
                return;
            }
            
            String sourcePath = new File(source).getAbsolutePath();

            String targetPath = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER).getAbsolutePath();
                    
            // The flag stays set until onBackupCompleted or onBackupFailed is called.
            new LogBackupProcessManagerThread(this, requester, backupType, sourcePath, targetPath);
        }
    }

    
    /**
     * Adds the backup list and either the web server port or a message explaining why download
     * links won't work; a null recipient broadcasts to all module admins.
     */
    private void sendBackupStatusUpdateWithList(User recipient)
    {
        ISFSObject outParams = new SFSObject();
        outParams.putSFSArray("files", getBackupFilesList());

		// Only the first Jetty connector's port is reported.
		Connector connector = sfs.getHttpServer() != null ? sfs.getHttpServer().getConnector(0) : null;
		
		if (connector != null)
		{
			int connPort = connector.getPort();
			
			// A port of 0 or less is read as an invalid setting.
			if (connPort > 0)
				outParams.putInt("port", connPort);
			else
				outParams.putUtfString("message", "Links to download log backup files won't work because webserver port setting in Jetty configuration (" + getJettyConfigPath() + ") is invalid");
		}
		else
            outParams.putUtfString("message", "Links to download log backup files won't work because the internal webserver is disabled in Server Configurator module");
        
        sendBackupStatusUpdate(outParams, recipient);
    }
    
    
    /**
     * Always adds the current backupRunning value, so every status message tells clients whether a
     * backup is in progress.
     */
    private void sendBackupStatusUpdate(ISFSObject outParams, User recipient)
    {
        if (outParams == null)
            outParams = new SFSObject();
        
        outParams.putBool("running", backupRunning);
        
        if (recipient == null)
        {
            // Send to all admins currently using this module
            MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, LogViewerModuleReqHandler.MODULE_ID);
			// Recipients are the users in the zone's "AdminRoom" whose "mod" variable equals
			// "LogViewer".
			List<User> recipients = getApi().findUsers( getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);

            sendResponse(RESP_BACKUPS_STATUS, outParams, recipients);
        }
        else
            sendResponse(RESP_BACKUPS_STATUS, outParams, recipient);
    }
    
    
    /**
     * Builds one object per backup file with its web path, date, time and size in bytes, newest
     * first.
     */
    private ISFSArray getBackupFilesList()
    {
        // List files
        File folder = new File( WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER );
        // listFiles returns null when the folder does not exist or can't be read; the list is then
        // sent empty.
        File[] filesArr = folder.listFiles(backupFileFilter);
        ISFSArray filesList = new SFSArray();
        
        if (filesArr != null)
        {
            // Sorted by last modification time with the newest file first.
            Arrays.sort(filesArr, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            
            for (int i = 0; i < filesArr.length; i++)
            {
                File file = filesArr[i];

                Date lastModified = new Date(file.lastModified());

                // Dates and times are formatted in the server's default time zone.
                SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss");
                
                ISFSObject obj = new SFSObject();
                obj.putUtfString("path", LOGS_BACKUP_FOLDER + file.getName());
                obj.putUtfString("date", dateFormat.format(lastModified));
                obj.putUtfString("time", timeFormat.format(lastModified));
                obj.putLong("size", file.length());
                
                filesList.addSFSObject(obj);
            }
        }
        
        return filesList;
    }
    
	/**
	 * Filters the folder listing through the same name rule that deletion uses.
	 */
	FilenameFilter backupFileFilter = new FilenameFilter()
	{
		@Override
		public boolean accept(File f, String name)
		{
			return isBackupFileNameValid(name);
		}
	};
    
    
    private boolean isBackupFileNameValid(String name)
    {
		// The prefix check is case-sensitive, but the extension check is not. A fixed English
		// locale keeps lower-casing independent of the platform default. For example,
		// "WELVEDOR_Logs_1.ZIP" is accepted and "welvedor_logs.zip" is not.
		return ( name.startsWith(BOOT_LOG_BACKUP_ID) || name.startsWith(RUNTIME_LOG_BACKUP_ID) || name.startsWith(FULL_BACKUP_ID) ) && name.toLowerCase(locale).endsWith(BACKUP_FILE_EXT);
    }
    
    
    /**
     * Ignored unless a backup is marked running, so a repeated callback sends nothing more.
     */
    public synchronized void onBackupCompleted(User requester, String warningMessage)
    {
        if (backupRunning)
        {
            backupRunning = false;
            // Everyone gets the new list with "running": false; any warning goes only to the
            // requester.
            sendBackupStatusUpdateWithList(null);
            
            if (warningMessage != null)
            {
                ISFSObject outParams = new SFSObject();
                outParams.putUtfString("warn", warningMessage);
                sendResponse(RESP_BACKUP_WARNING, outParams, requester);
            }
        }
    }
	
    
    /**
     * Like onBackupCompleted, it acts only once per backup: the requester gets the error and all
     * admins get a status update without the list.
     */
    public synchronized void onBackupFailed(User requester, String errorMessage)
    {
        if (backupRunning)
        {
            backupRunning = false;
            sendError(RESP_BACKUP_ERROR, errorMessage, requester);
            sendBackupStatusUpdate(null, null);
        }
    }
    
    
    /**
     * Deletes one file from www/logsBackup/; failures are reported as IllegalArgumentException
     * with a message meant for the admin.
     */
    public synchronized void deleteBackupFile(String fileName) throws IllegalArgumentException
    {
        File file = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER + fileName);
        
        // Prevent deletion of other files on the server, also outside the backup folder
        if (isBackupFileNameValid(fileName) && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0)
        {
            // Missing and write-protected files are reported apart, before the delete is tried.
            if (!file.exists())
                throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' not found");
            else if (!file.canWrite())
                throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' is write-protected");

            // File.delete reports failure only by returning false, with no cause, hence the
            // generic message.
            boolean success = file.delete();
            if (!success)
                throw new IllegalArgumentException("Unable to delete backup file '" + LOGS_BACKUP_FOLDER + fileName + "' due to unknown reason");
        }
    }
    

}
