package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.admin.parsing.ParsingManager;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAnalyzer 
{
	private ParsingManager pm	;

	
	/**
	 * Log analyzer program entry point
	 * 
	 * @param args	Command line options. Full syntax is:
	 * 				java -jar logAnalyzer.jar <rebuildDB> <noLocation> <sourcePath> <locale>
	 * 
	 * 				rebuildDB		True | False (default "false") 
	 * 								Clears any existing db and rebuilds it from scratch
	 * 
	 * 				noLocation		True | False (default "false") 
	 * 								If set to "true" no geolocation is attempted
	 * 
	 * 				sourcePath		Full log path, ex: /opt/smartfoxserver/2.0/logs/2010-08-11.smartfox.log 
	 * 
	 * 				locale			The desired locale using the following syntax: <lang>[_<country>[_<variant>]]
	 * 								This parameter is used to get the appropriate date format for formatting log entries
	 * 								if not set defaults to the system locale
	 * 							
	 */
	public static void main(String[] args) 
	{
		// Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so a typo
		// such as "yes" silently disables the rebuild.
		boolean rebuildDB = args.length > 0 ? Boolean.parseBoolean(args[0]) : false;
		boolean noGeoLocation = args.length > 1 ? Boolean.parseBoolean(args[1]) : false;
		// A null source keeps the parser's default "logs" folder and "smartfox.log" file name.
		String source = args.length > 2 ? args[2] : null;
		String locale = args.length > 3 ? args[3] : null;
		
		// All work, including the process exit, happens inside the constructor, so main never
		// returns normally.
		new LogAnalyzer(rebuildDB, noGeoLocation, source, locale);
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param rebuildDB			If "true" all existing db data is erased
	 * @param noGeolocation		If "true" no geo location is attempted 
	 * @param source			Log file path
	 * @param locale			Selected locale
	 */
	public LogAnalyzer(boolean rebuildDB, boolean noGeolocation, String source, String locale)
	{
		Logger logger = LoggerFactory.getLogger(LogAnalyzer.class);
		long t1 = System.currentTimeMillis();
		
		logger.info("Log analysis process started");
		pm = new ParsingManager(source, locale);
		int exitCode = 0;
		
		try
		{
			pm.execute(rebuildDB, noGeolocation);
		}
		catch (FileNotFoundException e)
		{
			logger.error(e.getMessage());
			// Exit codes: 0 success, 10 missing source or target folder, 20 SQL error code -451,
			// 30 any other SQL error, 100 anything else.
			exitCode = 10;
		}
		catch (SQLException e)
		{
			logger.error("The following SQL exception occurred:\n"+ getStackTraceAsString(e));
			
			if (e.getErrorCode() == -451)
				exitCode = 20;				
			else
				exitCode = 30;
		}
		catch (Throwable t)
		{
			logger.error("The following unhandled error occurred:\n"+ getStackTraceAsString(t));
			exitCode = 100;
		}
		finally
		{
			// Runs even after a failure so the database is closed and the shutdown hook sees
			// processCompleted and skips its own save.
			pm.interrupt();
			long t2 = System.currentTimeMillis();
			
			logger.info("Log analysis process completed (elapsed time: "+ getElapsedTimeString(t2 - t1) +")");
			logger.trace("---------------------- (execution completed | "+ exitCode +") ----------------------");
	
			// Calling exit inside finally discards any exception still propagating and always ends
			// the JVM with the chosen code.
			System.exit(exitCode);
		}
	}

	
	/**
	 * Converts the elapsed time in ms to a more readable string format
	 * 
	 * @param elapsedTime
	 * @return Readable string in format: hh:mm:ss.SSS
	 */
	public String getElapsedTimeString(long elapsedTime)
	{
		// Builds the pattern "%03d"; the doubled percent sign yields a literal one.
		String format = String.format("%%0%dd", 3);  
		String millis = String.format(format, elapsedTime % 1000);  
		
		format = String.format("%%0%dd", 2);
		// From here elapsedTime is in whole seconds; e.g. 3725042 ms gives millis 042, then 3725 s
		// gives "01:02:05.042".
		elapsedTime /= 1000;
		String seconds = String.format(format, elapsedTime % 60);  
		String minutes = String.format(format, (elapsedTime % 3600) / 60);  
		// Hours are not wrapped at 24, so long runs show values like "27".
		String hours = String.format(format, elapsedTime / 3600);  
		return hours + ":" + minutes + ":" + seconds + "." + millis;
	}
	

	
	/**
	 * Converts an exception stack trace to a string
	 * 
	 * @param t	throwable 
	 * @return	exception converted to string
	 */
	public String getStackTraceAsString(Throwable t)
	{
		StringWriter sw = new StringWriter() ;
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
}
