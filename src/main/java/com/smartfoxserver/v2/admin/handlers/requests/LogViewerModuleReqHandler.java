/*
 * Serves the admin log viewer: it reads the server's boot and runtime log files, runs log backups
 * and lists or deletes the backup archives kept under the web server folder. Every request first
 * goes through a one-time initialization that reads the log file paths and the runtime log layout
 * from config/log4j.properties, and each command checks the path it needs before touching the
 * disk. Reading the runtime log groups physical lines into log entries and keeps only the newest
 * ones. Only one backup runs at a time, tracked by runningBackup; the callbacks onBackupCompleted
 * and onBackupFailed clear it and broadcast the new status to all module users.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang.StringUtils;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class LogViewerModuleReqHandler extends BaseAdminModuleReqHandler
{
    /**
     * Module id and command prefix are handed to the base handler in the constructor; the request
     * ids below are matched against the request id string the client sends.
     */
    public final static String MODULE_ID = "LogViewer";

    private static final String COMMANDS_PREFIX = "logViewer";

    private final String REQ_GET_RUNTIME_LOG     = "getRunLog";
    private final String REQ_GET_BOOT_LOG        = "getBootLog";
    private final String REQ_GET_BACKUPS_STATUS  = "getBakStatus";
    private final String REQ_BACKUP_BOOT_LOG     = "bakBootLog";
    private final String REQ_BACKUP_RUNTIME_LOG  = "bakRunLog";
    private final String REQ_BACKUP_FULL_LOGS    = "bakFullLogs";
    private final String REQ_DELETE_BACKUP       = "delBackup";

    private final String RESP_INIT_ERROR             = "initErr";
    private final String RESP_RUNTIME_LOG_ERROR      = "runLogErr";
    private final String RESP_RUNTIME_LOG_INVALID    = "runLogInv";
    private final String RESP_RUNTIME_LOG            = "runLog";
    private final String RESP_BOOT_LOG_ERROR         = "bootLogErr";
    private final String RESP_BOOT_LOG               = "bootLog";
    private final String RESP_BACKUPS_STATUS         = "bakStatus";
    private final String RESP_DELETE_BACKUP_FAILED   = "delBakFail";
    private final String RESP_BACKUP_ERROR           = "bakError";
    private final String RESP_BACKUP_WARNING         = "bakWarn";

    private final String LOG_DATA_LABEL = "lines";

    /**
     * Most continuation lines kept under one runtime log entry; lines past this are folded into a
     * "(N more lines...)" marker.
     */
    private final int RUNTIME_LOG_ENTRY_LIMIT = 100;

    private final String BACKUP_FILE_EXT        = ".zip";

    /**
     * These prefixes name the backup kinds, are echoed to clients as the running backup type, and
     * are the only prefixes isBackupFileNameValid accepts for archive names.
     */
    public final String BOOT_LOG_BACKUP_ID = "WELVEDOR_BootLog";
    public final String RUNTIME_LOG_BACKUP_ID = "WELVEDOR_RuntimeLog";
    public final String FULL_BACKUP_ID = "WELVEDOR_Logs";

    private final String WEBSERVER_FOLDER = "www/";
    private final String LOGS_BACKUP_FOLDER = "logsBackup/";

    /**
     * Null when the matching log4j property is missing; each command that needs a path checks it
     * and replies with an init error instead of reading.
     */
    private String bootLogPath;
    private String runtimeLogPath;
    private String logsFolder;
    private boolean isConvPatternValid;


    /**
     * Fixed English locale so the lowercasing in the extension check does not depend on the JVM
     * default locale.
     */
    private final Locale locale = new Locale("en");

    /**
     * Volatile flags read outside the locks; runningBackup is null when idle and holds the backup
     * type id while a backup runs.
     */
    private volatile boolean initialized;
    private volatile String runningBackup;

    public LogViewerModuleReqHandler()
    {
        super(COMMANDS_PREFIX, MODULE_ID);
        initialized = false;
    }


    @Override
    public void handleAdminRequest(User sender, ISFSObject params)
    {
        String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        ISFSObject outParams = new SFSObject();

        trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

        // Initialization runs under the instance lock so concurrent first requests load the config
        // only once. On IOException the flag stays false, the caller gets an init error, and the
        // next request tries again.
        synchronized (this)
        {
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

        if (cmd.equals(REQ_GET_RUNTIME_LOG))
        {
            if (runtimeLogPath == null)
                sendRuntimeLogInitError(sender);
            else if (!isConvPatternValid)
            {
                // The expected value here must stay identical to the pattern compared in
                // initialize and to the one used to count columns below, since the client is told
                // to set exactly this layout.
                outParams.putUtfString("param", "log4j.appender.fileAppender.layout.ConversionPattern");
                outParams.putUtfString("value", "%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n");
                sendResponse(RESP_RUNTIME_LOG_INVALID, outParams, sender);
            }
            else
            {
                // The client chooses how many of the newest entries to return; with 0 or less
                // every entry is dropped right after being added, so the list comes back empty.
                int maxEntries = params.getInt("numEntries");

                File file = new File(runtimeLogPath);
                BufferedReader reader = null;
                List<String> logEntries = new LinkedList<>();
                String error = null;

                try
                {
                    reader = new BufferedReader(new FileReader(file));
                    String line = null;
                    int lineCounter = 0;
                    // A line starts a new entry when it begins with two digits, a space, three
                    // word characters, a space, four digits and " | ", which is how the date field
                    // of the expected layout begins.
                    String regex = "^(\\d{2}) (\\w{3}) (\\d{4}) \\| ";
                    Pattern pattern = Pattern.compile(regex);

                    while ((line = reader.readLine()) != null)
                    {
                        Matcher matcher = pattern.matcher(line);
                        // A header line resets lineCounter to 1 (the header itself), so the
                        // counter tracks how many physical lines the current entry has.
                        if (matcher.lookingAt())
                        {
                            // Sliding window: checked after adding, so at most maxEntries newest
                            // entries are kept.
                            lineCounter = 1;
                            logEntries.add(line);

                            if (logEntries.size() > maxEntries)
                                ((LinkedList<String>) logEntries).removeFirst();
                        }
                        else if (logEntries.size() > 0)
                        {
                            lineCounter++;
                            String lastEntry = ((LinkedList<String>) logEntries).getLast();

                            // With the limit of 100, continuation lines are appended while
                            // lineCounter is at most 101, so an entry holds its header plus up to
                            // 100 extra lines.
                            if (lineCounter <= (RUNTIME_LOG_ENTRY_LIMIT + 1))
                            {
                                // An entry ending with the separator has an empty message field,
                                // so its first continuation line becomes the message on the same
                                // line instead of starting a new one.
                                if (!lastEntry.endsWith(" | "))
                                    lastEntry += "\n";

                                lastEntry += line;
                            }
                            else
                            {
                                // Worked case: the 101st continuation gives lineCounter 102, so
                                // more is 2; the 100th appended line is cut off and replaced by
                                // "(2 more lines...)". Each later line cuts the previous marker
                                // and writes a larger count, e.g. "(3 more lines...)" at
                                // lineCounter 103.
                                int more = lineCounter - RUNTIME_LOG_ENTRY_LIMIT;
                                lastEntry = lastEntry.substring(0, lastEntry.lastIndexOf("\n") + 1);
                                lastEntry += "(" + more + " more line" + (more > 1? "s" : "") + "...)";
                            }

                            // Strings are immutable, so the edited text has to be written back
                            // into the last slot of the list.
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
                        error = e.getMessage();
                    }

                    // The reply is sent from finally, so exactly one response goes out; an error
                    // from close replaces any earlier read error.
                    if (error != null)
                        sendError(RESP_RUNTIME_LOG_ERROR, "Unable to read SmartFoxServer runtime log due to the following error: '" + error + "'", sender);
                    else
                    {
                        outParams.putUtfStringArray(LOG_DATA_LABEL, logEntries);
                        outParams.putUtfString("sep", " | ");
                        // The layout contains six " | " separators, one of them inside the date
                        // field, so cols is 7; the client splits each entry by sep into that many
                        // columns.
                        outParams.putInt("cols", StringUtils.countMatches("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n", " | ") + 1);
                        sendResponse(RESP_RUNTIME_LOG, outParams, sender);
                    }
                }
            }
        }
        else if (cmd.equals(REQ_GET_BOOT_LOG))
        {
            if (bootLogPath == null)
                sendBootLogInitError(sender);
            else
            {
                // Unlike the runtime log, the boot log is returned whole, one array element per
                // line, with no grouping or limit.
                File file = new File(bootLogPath);
                BufferedReader reader = null;
                ISFSArray bootLogLines = new SFSArray();
                String error = null;

                try
                {
                    reader = new BufferedReader(new FileReader(file));
                    String text = null;

                    while ((text = reader.readLine()) != null)
                        bootLogLines.addUtfString(text);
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
                        sendError(RESP_BOOT_LOG_ERROR, "Unable to read SmartFoxServer boot log due to the following error: '" + error + "'", sender);
                    else
                    {
                        outParams.putSFSArray(LOG_DATA_LABEL, bootLogLines);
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
            if (bootLogPath == null)
                sendBootLogInitError(sender);
            else
                startBackupProcess(BOOT_LOG_BACKUP_ID, sender);
        }
        else if (cmd.equals(REQ_BACKUP_RUNTIME_LOG))
        {
            if (runtimeLogPath == null)
                sendRuntimeLogInitError(sender);
            else
                startBackupProcess(RUNTIME_LOG_BACKUP_ID, sender);
        }
        else if (cmd.equals(REQ_BACKUP_FULL_LOGS))
        {
            // The full backup's source is the folder of the runtime log
            if (logsFolder == null)
                sendRuntimeLogInitError(sender);
            else
                startBackupProcess(FULL_BACKUP_ID, sender);
        }
        else if (cmd.equals(REQ_DELETE_BACKUP))
        {
            try
            {
                // On success the refreshed list goes to every module user since the folder
                // changed; on failure the error and the unchanged list go only to the sender.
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


    private void initialize() throws IOException
    {
        /*
         * Load paths and conversion pattern from local log4j config file.
         */

        Properties log4jConfig = new Properties();
        // The path is relative to the server's working directory; a missing file throws
        // FileNotFoundException, an IOException handled by the caller as an init error.
        try (FileInputStream log4jConfigFile = new FileInputStream("config/log4j.properties"))
        {
            log4jConfig.load(log4jConfigFile);
        }

        bootLogPath = log4jConfig.getProperty("log4j.appender.bootFileAppender.File");
        runtimeLogPath = log4jConfig.getProperty("log4j.appender.fileAppender.File");

        if (runtimeLogPath != null)
        {
            // Folder of the runtime log, whatever separator the path uses, used as the source of a
            // full backup; set only when the runtime log path is configured.
            logsFolder = new File(runtimeLogPath).getAbsoluteFile().getParent();
        }

        String convPattern = log4jConfig.getProperty("log4j.appender.fileAppender.layout.ConversionPattern");
        // The runtime log is only parsed when the layout matches this exact string, because the
        // entry regex and the column count both depend on it.
        isConvPatternValid = (convPattern != null && convPattern.equals("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n"));


        // Set last, after all path fields are assigned, so a failed load leaves the handler
        // uninitialized and retried on the next request.
        initialized = true;
    }


    private void sendBootLogInitError(User recipient)
    {
        String error = "Unable to access SmartFoxServer boot log because the following " +
                "parameter is missing in the log4j configuration (config/log4j.properties): " +
                "'log4j.appender.bootFileAppender.File'";

        sendError(RESP_BOOT_LOG_ERROR, error, recipient);
    }


    private void sendRuntimeLogInitError(User recipient)
    {
        String error = "Unable to access SmartFoxServer runtime log because the following " +
                "parameter is missing in the log4j configuration (config/log4j.properties): " +
                "'log4j.appender.fileAppender.File'";

        sendError(RESP_RUNTIME_LOG_ERROR, error, recipient);
    }


    /**
     * Logs the message as a warning and sends it under the given response type in the "error"
     * field.
     */
    private void sendError(String type, String error, User recipient)
    {
        trace(ExtensionLogLevel.WARN, error);
        ISFSObject outParams = new SFSObject();
        outParams.putUtfString("error", error);
        sendResponse(type, outParams, recipient);
    }


    /** Start backup process background thread */
    private synchronized void startBackupProcess(String backupType, User requester)
    {
        // A request made while another backup runs is dropped with no reply; the lock makes the
        // check and the assignment of runningBackup one step.
        if (runningBackup == null)
        {
            runningBackup = backupType;
            // Broadcasts running=true with the type to all module users before the work begins,
            // without the file list.
            sendBackupStatusUpdate(null, null);

            String source;

            // Anything other than the boot or runtime ids is the full backup, whose source is the
            // runtime log's folder; callers check the chosen path for null first.
            if (backupType.equals(BOOT_LOG_BACKUP_ID))
                source = bootLogPath;
            else if (backupType.equals(RUNTIME_LOG_BACKUP_ID))
                source = runtimeLogPath;
            else
                source = logsFolder;

            String sourcePath = new File(source).getAbsolutePath();
            // Archives go under www/logsBackup so the internal web server can serve them; the
            // absolute path is passed since the backup work runs elsewhere.
            String targetPath = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER).getAbsolutePath();

            // The new thread handles the logs backup through an external process
            new LogBackupProcessManagerThread(this, requester, backupType, sourcePath, targetPath);
        }
    }


    /** Send updated list of backup files, plus service status, to the recipient or to all module users if null */
    private void sendBackupStatusUpdateWithList(User recipient)
    {
        ISFSObject outParams = new SFSObject();

        outParams.putSFSArray("files", getBackupFilesList());

        ServerSettings.WebServerSettings settings = sfs.getConfigurator().getServerSettings().webServer;

        try
        {
            boolean isHttpEnabled = settings.getEnableHttp();
            boolean isHttpsEnabled = settings.getEnableHttps();

            // Download links need the web server active with at least one of HTTP or HTTPS;
            // otherwise the client gets an explanatory message instead of protocol and port.
            if (!settings.isActive || (!isHttpEnabled && !isHttpsEnabled))
                outParams.putUtfString("message", "Links to download log backup files won't work because the internal web server or its HTTP/S modules are disabled in Server Configurator module");
            else
            {
                String protocol;
                int port;

                // HTTP is preferred when both are enabled; HTTPS and its port are used only when
                // HTTP is off.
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
        }
        catch (IllegalStateException e)
        {
            outParams.putUtfString("message", "Links to download log backup files won't work because web server port settings in configuration are invalid");
        }

        sendBackupStatusUpdate(outParams, recipient);
    }


    /** Send a message with the state of the backup process to all or 1 Admin Client in the zone */
    private void sendBackupStatusUpdate(ISFSObject outParams, User recipient)
    {
        if (outParams == null)
            outParams = new SFSObject();

        // When idle, running is false and type is an empty string rather than absent.
        outParams.putBool("running", runningBackup != null);
        outParams.putUtfString("type", runningBackup != null? runningBackup : "");

        // A null recipient means broadcast to every user of this module.
        if (recipient == null)
            sendResponse(RESP_BACKUPS_STATUS, outParams, getModuleUsers());
        else
            sendResponse(RESP_BACKUPS_STATUS, outParams, recipient);
    }


    /** Scan logsBackup folder and add existing parsable backup files to the returned list */
    private ISFSArray getBackupFilesList()
    {
        File folder = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER);
        // listFiles returns null when the folder is missing or cannot be read, which yields an
        // empty array rather than an error.
        File[] filesArr = folder.listFiles(backupFileFilter);

        ISFSArray filesList = new SFSArray();


        if (filesArr != null)
        {
            // Newest files first, by last-modified time.
            Arrays.sort(filesArr, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (int i = 0; i < filesArr.length; i++)
            {
                File file = filesArr[i];
                Date lastModified = new Date(file.lastModified());

                // Date and time are formatted separately with the JVM default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

                ISFSObject fileInfo = new SFSObject();
                // The path is relative to the web root, so the client can build a download link
                // from it with the protocol and port sent alongside.
                fileInfo.putUtfString("path", LOGS_BACKUP_FOLDER + file.getName());
                fileInfo.putUtfString("date", dateFormat.format(lastModified));
                fileInfo.putUtfString("time", timeFormat.format(lastModified));
                fileInfo.putLong("size", file.length());

                filesList.addSFSObject(fileInfo);
            }

            return filesList;
        }
        else
            return filesList;
    }


    /** Returns TRUE if file name has the right form of a SmartFoxServer backup file for logs */
    private boolean isBackupFileNameValid(String name)
    {
        // Plain file names only, so that no path can point outside the backup folder
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
            return false;

        // Prefixes are case-sensitive but the extension is not: a name starting with the
        // full-backup prefix and ending in ".ZIP" passes, while a lowercase prefix fails.
        if ((name.startsWith(BOOT_LOG_BACKUP_ID) || name.startsWith(RUNTIME_LOG_BACKUP_ID) || name.startsWith(FULL_BACKUP_ID)) && name.toLowerCase(locale).endsWith(BACKUP_FILE_EXT))
            return true;
        else
            return false;
    }


    /** Reset backup process, broadcast updated backup files list and warning messages, if any */
    public synchronized void onBackupCompleted(User requester, String warningMessage)
    {
        // Acting only while a backup is marked as running makes a second completion or failure
        // callback do nothing.
        if (runningBackup != null)
        {
            runningBackup = null;
            // The completion broadcast includes the file list since a new archive may now exist;
            // the warning goes only to the requester.
            sendBackupStatusUpdateWithList(null);

            if (warningMessage != null)
            {
                ISFSObject outParams = new SFSObject();
                outParams.putUtfString("warn", warningMessage);
                sendResponse(RESP_BACKUP_WARNING, outParams, requester);
            }
        }
    }


    /** Reset backup process, send the error message to the requester and broadcast the backup status */
    public synchronized void onBackupFailed(User requester, String errorMessage)
    {
        if (runningBackup != null)
        {
            // Failure sends the error only to the requester, then broadcasts the idle status
            // without a file list.
            runningBackup = null;
            sendError(RESP_BACKUP_ERROR, errorMessage, requester);
            sendBackupStatusUpdate(null, null);
        }
    }


    /** Delete a backup file if it's parsable and writable; throws IllegalArgumentException on failure */
    public synchronized void deleteBackupFile(String fileName) throws IllegalArgumentException
    {
        // The name is joined onto the backup folder path, which is why the validity check refuses
        // separators before anything is touched.
        File file = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER + fileName);
        boolean success;


        // A name that fails validation is left in place and no exception is thrown, so the caller
        // goes on as after a successful delete.
        if (isBackupFileNameValid(fileName))
        {
            if (!file.exists())
                throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' not found");
            else if (!file.canWrite())
                throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' is write-protected");
            else
            {
                success = file.delete();
                if (!success)
                    throw new IllegalArgumentException("Unable to delete backup file '" + LOGS_BACKUP_FOLDER + fileName + "' due to unknown reason");
            }
        }
    }


    /**
     * Used by getBackupFilesList so only names passing isBackupFileNameValid are listed; the
     * folder argument is ignored.
     */
    FilenameFilter backupFileFilter = new FilenameFilter()
    {
        @Override
        public boolean accept(File file, String name)
        {
            return isBackupFileNameValid(name);
        }
    };
}
