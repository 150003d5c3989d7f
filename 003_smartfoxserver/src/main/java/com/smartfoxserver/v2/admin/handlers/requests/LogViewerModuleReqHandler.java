/*
 * Serves the admin tool's log viewer. handleAdminRequest dispatches on a command ID: it can read
 * the runtime or boot log file, list or delete zip backups under www/logsBackup/, or start a
 * backup. Before any command, initialize runs once under a lock and reads the log paths and the
 * runtime conversion pattern from config/log4j.properties. If that fails, the handler replies
 * initErr and stays uninitialized, so the next request tries again. The backupRunning flag allows
 * one backup at a time: startBackupProcess sets it, and onBackupCompleted or onBackupFailed clears
 * it and broadcasts the new status.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.admin.extprocess.LogBackupProcessManagerThread;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ServerSettings;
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

/**
 * A single shared instance serves every admin request, so the init step and the backup state are
 * guarded by synchronizing on this object.
 */
@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class LogViewerModuleReqHandler extends BaseAdminModuleReqHandler
{
	// Module ID
	public static final String 				MODULE_ID 							= "LogViewer";
	
	
	// Constants for request identifiers
	private static final String				COMMANDS_PREFIX						= "logViewer";
	
	/**
	 * Command IDs compared against the "__[[REQUEST_ID]]__" value of each request; an ID matching
	 * none of them gets no response.
	 */
	private final String 					REQ_GET_RUNTIME_LOG 				= "getRunLog";
	private final String 					REQ_GET_BOOT_LOG 					= "getBootLog";
	
	/**
	 * Backup commands; the three start commands differ only in which path startBackupProcess picks
	 * as the source.
	 */
	private final String 					REQ_GET_BACKUPS_STATUS 				= "getBakStatus";
	private final String 					REQ_BACKUP_BOOT_LOG 				= "bakBootLog";
	private final String 					REQ_BACKUP_RUNTIME_LOG 				= "bakRunLog";
	private final String 					REQ_BACKUP_FULL_LOGS 				= "bakFullLogs";
	private final String 					REQ_DELETE_BACKUP 					= "delBackup";

	// Constants for response identifiers
	private final String 					RESP_INIT_ERROR 					= "initErr";
	
	/**
	 * Response IDs sent back through sendResponse; the error variants carry a single "error"
	 * string built by sendError.
	 */
	private final String 					RESP_RUNTIME_LOG_ERROR 				= "runLogErr";
	private final String 					RESP_RUNTIME_LOG_INVALID 			= "runLogInv";
	private final String 					RESP_RUNTIME_LOG 					= "runLog";
	
	private final String 					RESP_BOOT_LOG_ERROR 				= "bootLogErr";
	private final String 					RESP_BOOT_LOG 						= "bootLog";
	
	private final String 					RESP_BACKUPS_STATUS					= "bakStatus";
	private final String 					RESP_DELETE_BACKUP_FAILED 			= "delBakFail";
	private final String 					RESP_BACKUP_ERROR 					= "bakError";
	private final String 					RESP_BACKUP_WARNING 				= "bakWarn";
	
	
	// Params
	private final String 					LOG_DATA_LABEL 						= "lines";
	
	/**
	 * Maximum continuation lines (such as stack trace lines) kept under one runtime log entry
	 * before the rest are folded into a "(N more lines...)" marker.
	 */
	private final int 						RUNTIME_LOG_ENTRY_LIMIT 			= 100;
	
	// Backup
	private final String 					WEBSERVER_FOLDER					= "www/";
	private final String 					LOGS_BACKUP_FOLDER					= "logsBackup/";
	private final String 					BACKUP_FILE_EXT						= ".zip";
	
	/**
	 * Prefixes of backup zip names; isBackupFileNameValid accepts only names starting with one of
	 * these, which bounds what listing and deletion can touch.
	 */
	public final String 					BOOT_LOG_BACKUP_ID					= "WELVEDOR_BootLog";
	public final String 					RUNTIME_LOG_BACKUP_ID				= "WELVEDOR_RuntimeLog";
	public final String 					FULL_BACKUP_ID						= "WELVEDOR_Logs";
	
	
	// Class members
	private String 							bootLogPath;
	private String 							runtimeLogPath;
	private String 							logsFolder;
	
	/**
	 * Set by initialize; the runtime log is only parsed when its conversion pattern equals the
	 * exact pattern the entry parser and column count assume.
	 */
	private boolean							isConvPatternValid;
	
	/**
	 * Volatile so a thread reading it sees writes made in other threads; the initialization itself
	 * still runs inside synchronized (this).
	 */
	private volatile boolean				initialized;
	/**
	 * True from the moment a backup starts until the first completion or failure callback, so a
	 * second start request in between is ignored with no reply.
	 */
	private volatile boolean				backupRunning;

	/**
	 * Fixed English locale for lowercasing file extensions, so the ".zip" check does not depend on
	 * the default locale (for example, a Turkish locale lowercases "I" to a dotless i).
	 */
	private final Locale					locale 								= new Locale("en");
	
	
	/**
	 * Used by getBackupFilesList so folder listings contain only backup zips.
	 */
	FilenameFilter backupFileFilter = new FilenameFilter()
	{
		@Override
		public boolean accept(File folder, String fileName)
		{
			return isBackupFileNameValid(fileName);
		}
	};
	
	
	
	/**
	 * Leaves initialization to the first request rather than the constructor, so a missing log4j
	 * file surfaces as an initErr response.
	 */
	public LogViewerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		initialized = false;
	}
	
	/**
	 * Each branch sends its own response; reads happen on the calling thread, while backups run in
	 * LogBackupProcessManagerThread.
	 */
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// Command name placed in the params under this reserved key.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// Init module before handling any request
		synchronized (this)
		{
			// Checked inside the lock so concurrent first requests initialize only once; on
			// failure, initialized stays false and the next request retries.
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
					
					return;
				}
			}
		}

		// ========================================
		// WELVEDOR Runtime Log
		// ========================================
		if (cmd.equals(REQ_GET_RUNTIME_LOG))
		{
			// The log4j configuration doesn't define a runtime log: not good!
			if (runtimeLogPath == null)
			{
				String error = "Unable to access SmartFoxServer runtime log because the following parameter is missing in the log4j configuration (config/log4j.properties): 'log4j.appender.fileAppender.File'";
				sendError(RESP_RUNTIME_LOG_ERROR, error, sender);
			}
			// The runtime log pattern doesn't match the expected one
			else if (!isConvPatternValid)
			{
				// Tells the client which log4j property to set and the exact value the parser
				// needs.
				outParams.putUtfString("param", "log4j.appender.fileAppender.layout.ConversionPattern");
				outParams.putUtfString("value", "%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n");
				
				sendResponse(RESP_RUNTIME_LOG_INVALID, outParams, sender);
			}
			else
			{
				// Number of most recent entries to return; with 0, every entry is dropped right
				// after being added, so the list stays empty.
				int maxEntries = params.getInt("numEntries");
				
				File file = new File(runtimeLogPath);
				BufferedReader reader = null;
				// LinkedList gives constant-time removeFirst and getLast for the sliding window
				// below.
				List<String> logEntries = new LinkedList<String>();
				
				String error = null;
				
				try
				{
					reader = new BufferedReader(new FileReader(file));
					
					String line = null;
					// Every entry starts with its date, "dd MMM yyyy | ", whatever the day
					Pattern entryStart = Pattern.compile("^\\d{2} \\w{3} \\d{4} \\| ");
					// Lines seen in the current entry, counting its header line as 1; lines before
					// the first header are skipped because the list is still empty.
					int lineCounter = 0;
					
					while ((line = reader.readLine()) != null)
					{
						// New entry found: add it to the list
						if (entryStart.matcher(line).lookingAt())
						{
							// This is a sliding window. Once more than maxEntries entries are
							// held, the oldest is dropped, so the list ends with the newest
							// entries in file order.
							lineCounter = 1;
							// The list holds whole entries, one string each, with continuation
							// lines joined by "\n".
							logEntries.add(line);
							
							if (logEntries.size() > maxEntries)
								((LinkedList<String>) logEntries).removeFirst();
						}
						// Continuation line (e.g. stack trace): join it to the previous entry
						else if (logEntries.size() > 0)
						{
							lineCounter++;
							
							String lastEntry = ((LinkedList<String>) logEntries).getLast();
							
							// Appends up to 100 continuation lines (lineCounter 2 to 101).
							if (lineCounter <= RUNTIME_LOG_ENTRY_LIMIT + 1)
							{
								// An entry whose header ends in " | " (an empty message) takes its
								// first continuation line on the same row, so the text fills the
								// message column.
								if (!lastEntry.endsWith(" | ")) lastEntry += "\n";
								lastEntry += line;
							}
							else
							{
								// With the limit of 100: the 101st continuation gives lineCounter
								// 102 and more 2. The next line removes the 100th continuation and
								// writes "(2 more lines...)". The 102nd continuation replaces that
								// marker with "(3 more lines...)", so the count always equals the
								// number of hidden lines.
								int more = lineCounter - RUNTIME_LOG_ENTRY_LIMIT;
								
								// Cuts back to just after the last newline, which drops either the
								// last kept line or the previous marker.
								lastEntry = lastEntry.substring(0, lastEntry.lastIndexOf("\n") + 1);
								lastEntry += "(" + more + " more line" + (more > 1 ? "s" : "") + "...)";
							}
							
							logEntries.set(logEntries.size() - 1, lastEntry);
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
						if (reader != null)
							reader.close();
					}
					catch (IOException e)
					{
						// A failure while closing replaces any earlier read error; in either case
						// an error response is sent instead of the entries.
						error = e.getMessage();
					}
					
					// The reply is sent from the finally block, so exactly one response (error or
					// data) goes out for each read attempt.
					if (error != null)
					{
						sendError(RESP_RUNTIME_LOG_ERROR, "Unable to read SmartFoxServer runtime log due to the following error: '" + error + "'", sender);
					}
					else
					{	
						// Find how many fields our logPattern splits each entry with
						String logPattern = "%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n";
						String fieldsSep = " | ";
						
						outParams.putUtfStringArray(LOG_DATA_LABEL, logEntries);
						outParams.putUtfString("sep", fieldsSep);
						// The pattern contains six " | " separators, so cols is 7: the date
						// format's own " | " splits date and time into separate columns.
						outParams.putInt("cols", StringUtils.countMatches(logPattern, fieldsSep) + 1);
						
						sendResponse(RESP_RUNTIME_LOG, outParams, sender);
					}
				}
			}
		}
		
		// ========================================
		// WELVEDOR Boot Log
		// ========================================
		else if (cmd.equals(REQ_GET_BOOT_LOG))
		{
			// The log4j configuration doesn't define a boot log: not good!
			if (bootLogPath == null)
			{
				String error = "Unable to access SmartFoxServer boot log because the following parameter is missing in the log4j configuration (config/log4j.properties): 'log4j.appender.bootFileAppender.File'";
				sendError(RESP_BOOT_LOG_ERROR, error, sender);
			}
			else
			{
				File file = new File(bootLogPath);
				BufferedReader reader = null;
				ISFSArray bootLogLines = new SFSArray();
				String error = null;
				
				try
				{
					reader = new BufferedReader(new FileReader(file));
					
					String text = null;
					
					while ((text = reader.readLine()) != null)
					{
						// Boot log lines are sent raw, one string per line, with no entry grouping
						// or limit.
						bootLogLines.addUtfString(text);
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
						if (reader != null)
							reader.close();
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
						outParams.putSFSArray(LOG_DATA_LABEL, bootLogLines);
						sendResponse(RESP_BOOT_LOG, outParams, sender);
					}
				}
			}
		}
		
		// ========================================
		// WELVEDOR Backup commands
		// ========================================
		else if (cmd.equals(REQ_GET_BACKUPS_STATUS))
			sendBackupStatusUpdateWithList(sender);
		
		else if (cmd.equals(REQ_BACKUP_BOOT_LOG))
			startBackupProcess(BOOT_LOG_BACKUP_ID, sender);
		
		else if (cmd.equals(REQ_BACKUP_RUNTIME_LOG))
			startBackupProcess(RUNTIME_LOG_BACKUP_ID, sender);
		
		else if (cmd.equals(REQ_BACKUP_FULL_LOGS))
			startBackupProcess(FULL_BACKUP_ID, sender);
		
		else if (cmd.equals(REQ_DELETE_BACKUP))
		{
			try
			{
				// An invalid or path-bearing name returns without throwing, so it also reaches the
				// broadcast below with no error.
				deleteBackupFile(params.getUtfString("file"));
				sendBackupStatusUpdateWithList(null);
			}
			catch (IllegalArgumentException e)
			{
				sendError(RESP_DELETE_BACKUP_FAILED, e.getMessage(), sender);
				// On failure, only the requester gets the error and a refreshed list; on success,
				// the list goes to all viewers.
				sendBackupStatusUpdateWithList(sender);
			}
		}
	}


	// ==================================================================
	// Private methods
	// ==================================================================

	private void initialize() throws IOException
	{
		// Paths are resolved against the process working directory.
		Properties log4jConfig = new Properties();
		
		try (FileInputStream log4jConfigFile = new FileInputStream("config/log4j.properties"))
		{
			log4jConfig.load(log4jConfigFile);
		}
		
		bootLogPath 	= log4jConfig.getProperty("log4j.appender.bootFileAppender.File");
		runtimeLogPath 	= log4jConfig.getProperty("log4j.appender.fileAppender.File");
		
		// Set folder path
		if (runtimeLogPath != null)
		{
			// The backups folder is the folder of the runtime log, whatever separator the path
			// uses. If no runtime log is configured, logsFolder stays null.
			logsFolder = new File(runtimeLogPath).getAbsoluteFile().getParent();
		}
		
		String convPattern = log4jConfig.getProperty("log4j.appender.fileAppender.layout.ConversionPattern");
		// The conversion pattern must match exactly, character for character; any extra space
		// makes isConvPatternValid false.
		isConvPatternValid = (convPattern != null && convPattern.equals("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n"));
		
		// Set only after a successful read; an IOException from opening or loading skips this
		// line.
		initialized = true;
	}
	
	private void sendError(String type, String error, User recipient)
	{
		trace(ExtensionLogLevel.WARN, error);
		
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("error", error);
		
		sendResponse(type, outParams, recipient);
	}
	
	/**
	 * Synchronized with the two callbacks, so setting and clearing backupRunning cannot
	 * interleave.
	 */
	private synchronized void startBackupProcess(String backupType, User requester)
	{
		if (!backupRunning)
		{
			backupRunning = true;
			
			// Send 'running = true' notification to all
			sendBackupStatusUpdate(null, null);
			
			// Backup target defaults to all logs folder
			String source = logsFolder;
			
			// 1. Boot Log Backup
			if (backupType.equals(BOOT_LOG_BACKUP_ID))
				source = bootLogPath;
			
			// 2. Runtime Log Backup
			else if (backupType.equals(RUNTIME_LOG_BACKUP_ID))
				source = runtimeLogPath;
			
			// A path missing from the log4j configuration fails the backup, which clears the flag
			if (source == null)
			{
				onBackupFailed(requester, "Unable to back up the logs because their path is missing in the log4j configuration (config/log4j.properties)");
				return;
			}
			
			// Absolute paths are handed on, so the backup thread does not depend on the working
			// directory.
			String sourcePath = new File(source).getAbsolutePath();
			String targetPath = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER).getAbsolutePath();
			
			// backupRunning stays true until onBackupCompleted or onBackupFailed is called.
			new LogBackupProcessManagerThread(this, requester, backupType, sourcePath, targetPath);
		}
	}
	
	private void sendBackupStatusUpdateWithList(User recipient)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("files", getBackupFilesList());
		
		ServerSettings.WebServerSettings settings = sfs.getConfigurator().getServerSettings().webServer;
		
		try
		{
			boolean isHttpEnabled = settings.getEnableHttp();
			boolean isHttpsEnabled = settings.getEnableHttps();
			
			// Download links are only offered when the web server is active and at least one of
			// HTTP or HTTPS is on.
			if (settings.isActive && (isHttpEnabled || isHttpsEnabled))
			{
				String protocol;
				int port;
				
				// HTTP is preferred when both are enabled.
				if (isHttpEnabled)
				{
					protocol = "http"; 
					port = settings.getHttpPort();
				}
				else
				{
					protocol = "https";
					port = settings.getHttpsPort();
				}
				
				outParams.putUtfString("protocol", protocol);
				outParams.putInt("port", port);
			}
			else
				outParams.putUtfString("message", "Links to download log backup files won't work because the internal web server or its HTTP/S modules are disabled in Server Configurator module");
		}
		catch (IllegalStateException e)
		{
			outParams.putUtfString("message", "Links to download log backup files won't work because web server port settings in Jetty configuration are invalid");
		}
		
		sendBackupStatusUpdate(outParams, recipient);
	}
	
	
	private void sendBackupStatusUpdate(ISFSObject outParams, User recipient)
	{
		// A null outParams sends only the "running" flag, with no file list.
		if (outParams == null)
			outParams = new SFSObject();

		outParams.putBool("running", backupRunning);
		
		if (recipient == null)
		{
			// A null recipient means a broadcast to users in the zone's "AdminRoom" whose "mod"
			// value equals this module's ID.
			MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, LogViewerModuleReqHandler.MODULE_ID);
			List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
		
			sendResponse(RESP_BACKUPS_STATUS, outParams, recipients);
		}
		else
			sendResponse(RESP_BACKUPS_STATUS, outParams, recipient);
	}
	
	
	private ISFSArray getBackupFilesList()
	{
		File folder = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER);
		// listFiles returns null when the folder is missing or unreadable, which yields an empty
		// array.
		File[] filesArr = folder.listFiles(backupFileFilter);
		ISFSArray filesList = new SFSArray();
		
		if (filesArr != null)
		{
			// Sort files from newest to oldest
			Arrays.sort(filesArr, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			
			for (int i = 0; i < filesArr.length; i++)
			{
				File file = filesArr[i];
				
				Date lm = new Date(file.lastModified());
				// Formats use the default time zone, so the date and time shown follow the
				// server's clock settings.
				SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd");
				SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
				
				ISFSObject obj = new SFSObject();
				// The path is relative to the web server root, so the client can join it with the
				// protocol and port to build a download link.
				obj.putUtfString("path", LOGS_BACKUP_FOLDER + file.getName());
				obj.putUtfString("date", df1.format(lm));
				obj.putUtfString("time", df2.format(lm));
				obj.putLong("size", file.length());
				
				filesList.addSFSObject(obj);
			}
			
			return filesList;
		}
		else
			return filesList;
	}
	
	
	private boolean isBackupFileNameValid(String name)
	{
		// The prefix match is case-sensitive but the extension match is not: "WELVEDOR_Logs_1.ZIP"
		// is accepted, "welvedor_logs_1.zip" is not.
		if (	  (   name.startsWith(BOOT_LOG_BACKUP_ID)
				   || name.startsWith(RUNTIME_LOG_BACKUP_ID)
				   || name.startsWith(FULL_BACKUP_ID)
				  )
				  && name.toLowerCase(locale).endsWith(BACKUP_FILE_EXT)
			)
			return true;
		else
			return false;
	}
	
	// ==================================================================
	// Public methods
	// ==================================================================
	
	public synchronized void onBackupCompleted(User requester, String warningMessage)
	{
		// Only the first callback after a start has any effect; later ones find the flag cleared
		// and do nothing.
		if (backupRunning)
		{
			backupRunning = false;
			sendBackupStatusUpdateWithList(null);
			
			// The warning goes only to the requester, after the refreshed list has reached all
			// viewers.
			if (warningMessage != null)
			{
				ISFSObject outParams = new SFSObject();
				outParams.putUtfString("warn", warningMessage);
				
				sendResponse(RESP_BACKUP_WARNING, outParams, requester);
			}
		}
	}
	
	public synchronized void onBackupFailed(User requester, String errorMessage)
	{
		// Also reached from startBackupProcess when the source path is null, which clears the flag
		// set there.
		if (backupRunning)
		{
			backupRunning = false;
			
			// The error goes to the requester, then the status update goes to all viewers without
			// a file list.
			sendError(RESP_BACKUP_ERROR, errorMessage, requester);
			sendBackupStatusUpdate(null, null);
		}
	}
	
	
	public synchronized void deleteBackupFile(String fileName) throws IllegalArgumentException
	{
		// A name that fails the prefix/extension check, or that contains any directory part (such
		// as "../x"), makes the method return quietly with nothing deleted.
		File file = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER + fileName);

		// Only plain backup file names are accepted (no path components)
		if (isBackupFileNameValid(fileName) == false || !new File(fileName).getName().equals(fileName))
			return;
		
		// File doesn't exist
		if (file.exists() == false)
			throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' not found");
		
		// File is read-only
		if (file.canWrite() == false)
			throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' is write-protected");
		
		// All seems fine, proceed with deletion
		boolean success = file.delete();
		
		// Deletion can still fail after the existence and write checks pass, for example when the
		// file is removed or locked in between.
		if (success == false)
			throw new IllegalArgumentException("Unable to delete backup file '" + LOGS_BACKUP_FOLDER + fileName + "' due to unknown reason");
	}
}
