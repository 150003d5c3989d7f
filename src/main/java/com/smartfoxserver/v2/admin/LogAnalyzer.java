/*
 * Runs one log analysis pass from the command line. main reads up to four optional positional
 * arguments, and the constructor configures log4j, builds a ParsingManager from the source and
 * locale, and runs it with the two flags. Every outcome ends the JVM through System.exit in the
 * finally block. The exit code depends on the failure: 0 on success, 10 for a missing folder, 20
 * or 30 for SQL errors, and 100 for anything else.
 */
package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.admin.parsing.ParsingManager;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAnalyzer 
{
	private ParsingManager pm;
	
	public static void main(String[] args)
	{
		// A missing argument gives false, and Boolean.parseBoolean reads any text other than
		// "true" (case ignored) as false.
		boolean rebuildDB 	= args.length > 0 && Boolean.parseBoolean(args[0]);
		boolean noGeoLocation = args.length > 1 && Boolean.parseBoolean(args[1]);
		// A null source or locale makes ParsingManager keep its own default folder, file name and
		// locale.
		String source		= args.length > 2 ? args[2] : null;
		String locale		= args.length > 3 ? args[3] : null;
		
		new LogAnalyzer(rebuildDB, noGeoLocation, source, locale);
	}

	public LogAnalyzer(boolean rebuildDB, boolean noGeoLocation, String source, String locale)
	{
		PropertyConfigurator.configure("config/logParser.properties");
		Logger logger = LoggerFactory.getLogger(LogAnalyzer.class);
		
		long start = System.currentTimeMillis();
		logger.info("Log analysis process started");
		pm = new ParsingManager(source, locale);
		
		int exitValue = 0;
		
		try
		{
			pm.execute(rebuildDB, noGeoLocation);
		}
		catch (FileNotFoundException e)
		{
			logger.error(e.getMessage());
			exitValue = 10;
		}
		catch (SQLException e)
		{
			logger.error("The following SQL exception occurred:\n" + getStackTraceAsString(e));
			// SQL error code -451 maps to exit code 20, and every other SQL error maps to 30.
			exitValue = (e.getErrorCode() == -451 ? 20 : 30);
		}
		catch (Throwable t)
		{
			logger.error("The following unhandled error occurred:\n" + getStackTraceAsString(t));
			exitValue = 100;
		}
		finally
		{
			// Runs on every path, so the database is closed and later timestamp saves are disabled
			// before the JVM exits.
			pm.interrupt();
			long end = System.currentTimeMillis();
			logger.info("Log analysis process completed (elapsed time: " + getElapsedTimeString(end-start) + ")" );
			logger.trace("---------------------- (execution completed | " + exitValue + ") ----------------------");
			// Because exit is called in finally, the constructor never returns normally.
			System.exit(exitValue);
		}
		
	}
	
	/**
	 * Example: 3723004 ms gives ms "004", then 3723 s gives seconds "03", minutes 123/60 = "02"
	 * and hours "01", so the result is "01:02:03.004"; hours are not capped and can exceed two
	 * digits.
	 */
	public String getElapsedTimeString(long etime)
	{
		// Builds the format string "%03d"; the later call builds "%02d".
		String format = String.format("%%0%dd", 3);  
		String ms = String.format(format, etime % 1000);
		
		format = String.format("%%0%dd", 2);
		etime = etime/1000;
		String se = String.format(format, etime % 60);  
		String mi = String.format(format, (etime % 3600) / 60);  
		String hr = String.format(format, etime / 3600);  
		return hr + ":" + mi + ":" + se + "." + ms;
	}	
	
	public String getStackTraceAsString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		
		return sw.toString();	
	}
}
