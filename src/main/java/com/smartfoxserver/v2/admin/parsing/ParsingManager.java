/*
 * Reads the server log files, turns each accepted line into a database event, and records the
 * newest entry time so the next run resumes after it. execute checks the source and target
 * folders, sets up geolocation and the database, then reads the files through FileLinesReader,
 * which is built with this object as its IParsingManager. parseLogLine splits each line into
 * fields, and validateLogLine keeps only lines newer than the last run. The level and message
 * prefix then choose a parser, which is created on first use. interrupt closes the database and
 * turns any later saveLastDataTimestamp call into a no-op.
 */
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
	private Logger logger;
	private String sourceFolder = "logs";
	private String targetFolder = "data";
	private String logFileName = "smartfox.log";
	private Locale locale;
	private FileLinesReader fr;
	private DatabaseManager dbm;
	private IpGeoLocator ipLocator;
	private int logTokensLimit;
	private SimpleDateFormat df;
	/**
	 * totalLines counts every line given to parseLogLine, processedLines counts lines a parser
	 * finished, and errorLines counts lines whose parser threw SQLException.
	 */
	private int totalLines;
	private int processedLines;
	private int errorLines;
	/**
	 * The newest exact entry time in ms. It stays 0 when no line was accepted, and then nothing is
	 * saved.
	 */
	private long lastEntryTimestamp;
	/**
	 * Set only by interrupt; once it is true, saveLastDataTimestamp does nothing.
	 */
	private boolean processCompleted;
	
	/**
	 * The parsers stay null until the first matching line, then the same instance is reused for
	 * the rest of the run.
	 */
	private IParser connectionParser;
	private IParser loginParser;
	private IParser logoutParser;
	private IParser ccuStatsParser;
	private IParser roomCreatedParser;
	private IParser roomRemovedParser;
	private IParser roomJoinedParser;
	/**
	 * warningParser and errorParser are both ExceptionParser instances; they differ only in the
	 * level string passed in.
	 */
	private IParser warningParser;
	private IParser errorParser;
	
	public ParsingManager(String source, String localeName)
	{
		logger = LoggerFactory.getLogger(ParsingManager.class);
		
		fr = new FileLinesReader(this);
		dbm = new DatabaseManager();
		ShutdownHook hook = new ShutdownHook(this, logger);
		
		Runtime.getRuntime().addShutdownHook(hook);
		
		//Source folder and filename
		if(source != null)
		{
			// Example: "logs/old/smartfox.log" gives folder "logs/old" and file "smartfox.log",
			// while "mylogs/" keeps the default file name. A source with no slash, or with only a
			// leading one such as "/x" (index 0), is taken whole as the folder.
			int slashIndex = source.lastIndexOf('/');
			
			if(slashIndex > 0) 
			{
				sourceFolder = source.substring(0, slashIndex);
				if(slashIndex+1 < source.length()) 
					logFileName = source.substring(slashIndex+1);
			}
			else sourceFolder = source;
		}
		
		//Init locale
		if (localeName != null)
			locale = LocaleUtils.toLocale(localeName);
		else
			locale = Locale.getDefault();
	}
	
	public void interrupt()
	{
		dbm.close();
		processCompleted = true;
	}
	
	public void execute(boolean rebuildDB, boolean noGeolocation) throws FileNotFoundException, SQLException
	{
		File source = new File(sourceFolder);
		
		if(!source.exists()) 
			throw new FileNotFoundException("Unable to locate '" + sourceFolder + "' source folder; giving up");
		
		File target = new File(targetFolder);
		
		if(!target.exists()) 
			throw new FileNotFoundException("Unable to locate '" + targetFolder + "' target folder; giving up");
		
		logger.info("Source folder: " + sourceFolder + " | " + "Target folder: " + targetFolder + " | Log files: " + logFileName);
		
		ipLocator = new IpGeoLocator();
		ipLocator.init(targetFolder, noGeolocation);
		
		// The database must be initialized before readFiles and validateLogLine read
		// getLastRunTimestamp.
		dbm.initialize(targetFolder, rebuildDB);
		dbm.saveGeoLocationEnabled(ipLocator.isActive());
		// The layout has 6 " | " separators, which gives 7 tokens: date, time, level, thread,
		// category, a fifth field, and the message. The limit keeps any " | " inside the message
		// in the last token.
		logTokensLimit = StringUtils.countMatches("%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3} | %3x | %m%n", " | ") + 1;
		// Matches data[0] + " " + data[1], the two date parts split apart by the separator inside
		// the date pattern.
		df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss,SSS", locale);
		totalLines = 0;
		processedLines = 0;
		errorLines = 0;
		lastEntryTimestamp = 0;
		
		fr.readFiles(sourceFolder, logFileName, dbm.getLastRunTimestamp());
		// Passes false, so the connection stays open here; LogAnalyzer closes it later through
		// interrupt.
		saveLastDataTimestamp(false);
		
		logger.info(processedLines + " log lines processed and events added to database");
		
		if(errorLines > 0)
			logger.warn(errorLines + " log lines discarded due to database update errors");

		// Skipped lines also include INFO lines with no known prefix, levels other than INFO, WARN
		// and ERROR, and lines whose parser threw MatchNotFoundException.
		int skippedLines = totalLines - processedLines - errorLines;
		
		if(skippedLines > 0)
			logger.info(skippedLines + " log lines discarded due to invalid timestamp, wrong pattern or multi-line entries");
	}
	
	public void saveLastDataTimestamp(boolean closeConnection) throws SQLException
	{
		if(!processCompleted)
		{
			if(lastEntryTimestamp > 0)
				dbm.saveLastEntryTimestamp(lastEntryTimestamp);
			
			if(closeConnection)
				dbm.close();
		}
	}
	
	@Override
	public void parseLogLine(String logLine)
	{
		String[] data = StringUtils.splitByWholeSeparator(logLine, " | " , logTokensLimit);
		totalLines++;
		
		// A null result means the line is discarded, although it is already counted in totalLines;
		// a non-null result is truncated to the hour.
		Long timestamp = validateLogLine(data);
		if(timestamp == null) return;
		
		String entry = data[logTokensLimit-1];
		// The level is padded by %-5p, so for example "INFO " must be trimmed before the
		// comparison.
		String level = data[2].trim();
		
		try
		{
			if(level.equals("INFO"))
			{
				if(entry.startsWith(ParsingConst.EVT_SESSION_CREATED))
				{	
					if(connectionParser == null) connectionParser = new ConnectionParser(dbm, ipLocator);
					connectionParser.parse(timestamp, entry);
					processedLines++;
				}
				else if(entry.startsWith(ParsingConst.EVT_LOGIN))
				{
					if(loginParser == null) loginParser = new LoginParser(dbm, ipLocator);
					loginParser.parse(timestamp, entry);
					processedLines++;
				}
				else if(entry.startsWith(ParsingConst.EVT_LOGOUT) || entry.startsWith(ParsingConst.EVT_DISCONNECT))
				{
					if(logoutParser == null) logoutParser = new LogoutParser(dbm, ipLocator);
					logoutParser.parse(timestamp, entry);
					processedLines++;
				}
				else if(entry.startsWith(ParsingConst.EVT_CCU_STATS))
				{
					if(ccuStatsParser == null) ccuStatsParser = new CCUStatsParser(dbm);
					ccuStatsParser.parse(timestamp, entry);
					processedLines++;
				}
				else if(entry.startsWith(ParsingConst.EVT_ROOM_CREATED))
				{
					if(roomCreatedParser == null) roomCreatedParser = new RoomCreatedParser(dbm);
					roomCreatedParser.parse(timestamp, entry);
					processedLines++;
				}
				else if(entry.startsWith(ParsingConst.EVT_ROOM_REMOVED))
				{
					if(roomRemovedParser == null) roomRemovedParser = new RoomRemovedParser(dbm);
					roomRemovedParser.parse(timestamp, entry);
					processedLines++;
				}
				else if(entry.startsWith(ParsingConst.EVT_ROOM_JOINED))
				{
					if(roomJoinedParser == null) roomJoinedParser = new RoomJoinedParser(dbm, ipLocator);
					roomJoinedParser.parse(timestamp, entry);
					processedLines++;
				}
			}
			else if(level.equals("WARN"))
			{
				if(warningParser == null) warningParser = new ExceptionParser(dbm, level);
				warningParser.parse(timestamp, entry);
				processedLines++;
			}
			else if(level.equals("ERROR"))
			{
				if(errorParser == null) errorParser = new ExceptionParser(dbm, level);
				errorParser.parse(timestamp, entry);
				processedLines++;
			}
		}
		catch(SQLException e)
		{
			// These lines count as errors, while MatchNotFoundException lines fall into the
			// skipped count.
			errorLines++;
		}
		catch(MatchNotFoundException e)
		{
			//do nothing
		}
	}
	
	private Long validateLogLine(String[] data)
	{
		//Check that the entry has the correct number of tokens
		if(data.length != logTokensLimit)
			return null;
			
		//Check for valid timestamp
		try
		{
			Date date = df.parse(data[0] + " " + data[1]);
			long timestamp = date.getTime();
			
			// The date is parsed before the category check, so an "Extensions" line with a bad
			// date is still rejected, through ParseException.
			if(timestamp <= dbm.getLastRunTimestamp() || data[4].equals(ParsingConst.ORIGIN_EXTENSION))
				return null;
			
			// Updated before the line is parsed, so a line that later fails with SQLException
			// still moves the resume point forward.
			if(timestamp > lastEntryTimestamp) lastEntryTimestamp = timestamp;
			// Events are stored by hour: for example 10:47:12,345 becomes 10:00:00,000 of the same
			// day. lastEntryTimestamp keeps the exact value so the next run's cutoff is precise.
			date = DateUtils.truncate(date, Calendar.HOUR);
			
			return date.getTime();
		}
		catch(ParseException e)
		{
			return null; //not a useful entry - e.g. might be a stack trace
		}
	}
}
