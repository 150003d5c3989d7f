package com.smartfoxserver.v2.admin.parsing;

import com.smartfoxserver.v2.admin.db.DatabaseManager;
import com.smartfoxserver.v2.admin.parsing.parsers.CCUStatsParser;
import com.smartfoxserver.v2.admin.parsing.parsers.ConnectionParser;
import com.smartfoxserver.v2.admin.parsing.parsers.ExceptionParser;
import com.smartfoxserver.v2.admin.parsing.parsers.IParser;
import com.smartfoxserver.v2.admin.parsing.parsers.LoginParser;
import com.smartfoxserver.v2.admin.parsing.parsers.LogoutParser;
import com.smartfoxserver.v2.admin.parsing.parsers.RoomCreatedParser;
import com.smartfoxserver.v2.admin.parsing.parsers.RoomJoinedParser;
import com.smartfoxserver.v2.admin.parsing.parsers.RoomRemovedParser;
import com.smartfoxserver.v2.admin.parsing.parsers.util.MatchNotFoundException;
import com.smartfoxserver.v2.admin.utils.FileLinesReader;
import com.smartfoxserver.v2.admin.utils.IpGeoLocator;
import com.smartfoxserver.v2.admin.utils.ShutdownHook;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParsingManager implements IParsingManager
{
	// Dependencies
	private Logger logger;	
    private String sourceFolder =   "logs";
    private String targetFolder = 	"data";
    private String logFileName = 	"smartfox.log";
    private Locale locale;
    private FileLinesReader fr;
    private DatabaseManager dbm;
	private IpGeoLocator ipLocator;
	
	// Data
	private int logTokensLimit;
    private SimpleDateFormat df;
	private int totalLines, processedLines, errorLines;
    private long lastEntryTimestamp;
    private boolean processCompleted;
	
	// Parsers
    // List of parsers we need
	private IParser connectionParser, loginParser, logoutParser, ccuStatsParser, roomCreatedParser, roomRemovedParser, roomJoinedParser, warningParser, errorParser;
    
    
    /**
     * Constructor
     * 
     * @param source	Log file path or log folder or null
     * @param localeName	the locale string
     */
	public ParsingManager(String source, String localeName)
	{
		logger = LoggerFactory.getLogger(ParsingManager.class);
		fr = new FileLinesReader(this);
		dbm = new DatabaseManager();
		
        // Create and attach the shutdown hook
        ShutdownHook hook = new ShutdownHook(this, logger);
        // The hook is registered before any parsing so an abrupt stop can still save progress
        // through saveLastDataTimestamp.
        Runtime.getRuntime().addShutdownHook(hook);
        
		// Init string data
        if (source != null)
        {
	        int slashIndex = source.lastIndexOf('/');
	        
	        // Index 0 means a path like "/x" or no slash at all (-1); both fall to the else branch
	        // and the whole string is treated as the folder.
	        if (slashIndex > 0)
	        {
	        	sourceFolder = source.substring(0, slashIndex);
	        	
	        	// A trailing slash, as in "logs/", keeps the default log file name.
	        	if (slashIndex+1 < source.length())
	        		logFileName = source.substring(slashIndex+1);
	        }
	        else
	        	sourceFolder = source;
        }
		
		if (localeName != null)
			locale = LocaleUtils.toLocale(localeName);
		else
			locale = Locale.getDefault();
	}
	

	
	/**
	 * Cleanly shuts down and closes DB
	 */
	public void interrupt()
	{
		// Close the database connection
		dbm.close();
		processCompleted = true;
	}
	
	
    
    /**
     * Main program logic
     * 
     * @throws SQLException 
     * @throws FileNotFoundException 
     */
    public void execute(boolean rebuildDB, boolean noGeolocation) throws FileNotFoundException, SQLException
    {
        String msg;
        
        File source = new File(sourceFolder);
        if (!source.exists())
        	throw new FileNotFoundException("Unable to locate '"+ sourceFolder +"' source folder; giving up");
      
        File target = new File(targetFolder);
        if (!target.exists())
        	throw new FileNotFoundException("Unable to locate '"+ targetFolder +"' target folder; giving up");
        
        logger.info("Source folder: "+ sourceFolder +" | Target folder: "+ targetFolder +" | Log files: "+ logFileName);
        
        // Init geo location
        ipLocator = new IpGeoLocator();
        ipLocator.init(targetFolder, noGeolocation);
        
        // Init database
        dbm.initialize(targetFolder, rebuildDB);
        // Records whether geolocation actually became active, which can differ from the
        // noGeolocation flag.
        dbm.saveGeoLocationEnabled(ipLocator.isActive());
        
        // Get all tokens in our message format
        logTokensLimit = StringUtils.countMatches("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n", " | ") + 1;
        
        // Prepare DateFormat object
        df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss,SSS", locale);
        
        // Init counters  
        totalLines = 0;
        processedLines = 0;
        errorLines = 0;
        lastEntryTimestamp = 0;
        
        // We got all we need, start reading file(s)
        fr.readFiles(sourceFolder, logFileName, dbm.getLastRunTimestamp());
        
		// Save the last datetime processed
        saveLastDataTimestamp(false);
        
        //-----------------------------------------------------
		// Summary logging
		
		msg = processedLines + " log lines processed and events added to database";
        logger.info(msg);
        
        if (errorLines > 0)
        {
        	msg = errorLines + " log lines discarded due to database update errors";
        	logger.warn(msg);
        }
        
        // Lines that failed validation, matched no parser or threw MatchNotFoundException fall
        // into this count.
        int skippedLines = totalLines - processedLines - errorLines;
        
        if (skippedLines > 0)
        {
        	msg = skippedLines +" log lines discarded due to invalid timestamp, wrong pattern or multi-line entries";
        	logger.info(msg);
		}
    }

	
    
    /**
     * Saves the timestamp of the last log entry processed
     * 
     * @param closeConnection	If true the DB connection is closed after the data is saved
     * @throws SQLException 
     */
    public void saveLastDataTimestamp(boolean closeConnection) throws SQLException
    {
		// Once interrupt has run the database is closed, so nothing must be written here.
		if (!processCompleted)
		{
			// Zero means no line was accepted in this run, so the stored value is kept.
			if (lastEntryTimestamp > 0)
				dbm.saveLastEntryTimestamp(lastEntryTimestamp);
		    
		    if (closeConnection)
		    	dbm.close();
		}
    }

    
    
    /**
     * Parses a single line of the log file
     */
    @Override
    public void parseLogLine(String logLine)
    {  	
    	// The limit stops splitting after the sixth token, so separators inside the message stay
    	// part of it.
    	String[] data = StringUtils.splitByWholeSeparator(logLine, " | ", logTokensLimit);
    	
    	// Counted before validation so skipped lines appear in the summary.
    	totalLines++;
    	Long timestamp =  validateLogLine(data);
    	
    	if (timestamp == null)
    		return;
  
    	// Ok we have a valid log line; extract the data
        String entry = data[logTokensLimit-1];
        // Level is padded to five characters by the layout (e.g. "INFO "), hence the trim.
        String level = data[2].trim();
        
        try
        {
	        //--------------------------------------------
	        // Info level entry
	
	        if (level.equals("INFO"))
	        {
	          // INFO entries with any other prefix are neither processed nor errors and end up in
	          // the skipped count.
	          if (entry.startsWith("Session created:")) // Connection
	          {
	            // Parsers are created lazily, only for entry types that actually occur.
	            if (connectionParser == null)
	                connectionParser = new ConnectionParser(dbm, ipLocator);
	
	            connectionParser.parse(timestamp, entry);
	            processedLines++;
	          }
	    	  else if (entry.startsWith("User login:")) // Login
	          {
	            if (loginParser == null)
	                loginParser = new LoginParser(dbm, ipLocator);
	
	            loginParser.parse(timestamp, entry);
	            processedLines++;
	          }
	          else if (entry.startsWith("User logout:") || entry.startsWith("User disconnected:")) // Logout or Disconnection
	          {
	            if (logoutParser == null)
	               logoutParser = new LogoutParser(dbm, ipLocator);
	
	            logoutParser.parse(timestamp, entry);
	            processedLines++;
	          }
	          else if (entry.startsWith("CCU stats:")) // CCU Stats
	          {
	            if (ccuStatsParser == null)
	               ccuStatsParser = new CCUStatsParser(dbm);
	
	            ccuStatsParser.parse(timestamp, entry);
	            processedLines++;
	          }
	          else if (entry.startsWith("Room created:")) // Room created
	          {
	            if (roomCreatedParser == null)
	              roomCreatedParser = new RoomCreatedParser(dbm);
	
	            roomCreatedParser.parse(timestamp, entry);
	            processedLines++;
	          }
	          else if (entry.startsWith("Room removed:")) // Room removed
	          {
	            if (roomRemovedParser == null)
	                roomRemovedParser = new RoomRemovedParser(dbm);
	
	            roomRemovedParser.parse(timestamp, entry);
	            processedLines++;
	          }
	          else if (entry.startsWith("Room joined:")) // Room joined
	          {
	            if (roomJoinedParser == null)
	                roomJoinedParser = new RoomJoinedParser(dbm, ipLocator);
	
	            roomJoinedParser.parse(timestamp, entry);
	            processedLines++;
	          }
	        }
	
	        // --------------------------------------------------
	        // Warning or Error level entry
	
	        else if (level.equals("WARN"))
	        {
	          if (warningParser == null)
	              warningParser = new ExceptionParser(dbm, level);
	
	          warningParser.parse(timestamp, entry);
	          processedLines++;
	        }
	         else if (level.equals("ERROR"))
	        {
	          if (errorParser == null)
	              errorParser = new ExceptionParser(dbm, level);
	
	          errorParser.parse(timestamp, entry);
	          processedLines++;
	        }
        }
        catch (SQLException e)
		{
			// The line is dropped but parsing continues with the next line.
			errorLines++;
		}   
        catch (MatchNotFoundException e)
        {
        	// Do nothing, we don't care about exceptions from here
        }
    }



	/**
     * Performs initial consistency check on the log line
     * 
     * @param data 	String array contaning log line data
     * @return	The timestamp of the log entry or null if entry is invalid
     */
	private Long validateLogLine(String[] data)
	{
		// Is this a valid line or an exception/continuation line?
    	if (data.length == logTokensLimit)
    	{ 
    		// Create date entry for db
            Date date;
    		
            try
            {
            	// Rebuilds "dd MMM yyyy HH:mm:ss,SSS" from the date and time tokens; month names
            	// depend on the chosen locale.
            	date = df.parse(data[0] +" "+ data[1]);
            	// Filtering uses the exact time, while the value returned is truncated to the
            	// hour.
            	long timestamp = date.getTime();
            	
            	// Import only data newer than the last run, skipping Extensions entries
            	if (timestamp <= dbm.getLastRunTimestamp() || data[4].equals("Extensions"))
            		return null;
            	
            	// Update the last entry timestamp
            	if (timestamp > lastEntryTimestamp)
            		lastEntryTimestamp = timestamp;

            	// Events are stored per hour; e.g. 14:37:12,500 becomes 14:00:00,000.
            	date = DateUtils.truncate(date, Calendar.HOUR);
            	return date.getTime();
            }
            catch (ParseException e)
            {
            	// This is a pattern we don't care, do nothing
            }
    	}
		
		// Lines with fewer tokens, such as stack trace continuation lines, always end here.
		return null;
	}
}
