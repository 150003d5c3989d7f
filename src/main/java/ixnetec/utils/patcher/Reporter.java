package ixnetec.utils.patcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The Reporter keeps track of all the events that occur during the patch installation, while relaying informations via the defined GUI.
 * At the end of the process it saves all the logged events to a log file identified by the current timestamp.
 */
public class Reporter
{
	public static final String DEBUG = "[DEBUG]";
	public static final String INFO  = "[INFO]";
	public static final String WARN  = "[WARN]";
	
	private static final String REPORT_FILE_PREFIX = "report-";
	private static final String REPORT_FILE_EXT    = ".log.txt";
	
	private List<String> reportLines = new ArrayList<String>();
	private IPatcherGUI gui;
	
	
	/**
	 * Sets the GUI implementation
	 */
	public void setGUI(IPatcherGUI gui)
	{
		this.gui = gui;
	}
	
	
	/**
	 * Debug messages, not printed to screen
	 */
	public void d(String message)
	{
		report(DEBUG, message);
	}
	
	
	/**
	 * Info messages, printed to the GUI or standard output
	 */
	public void i(String message)
	{
		report(INFO, message);
	}	
	
	
	/**
	 * Warning messages, printed to the GUI or standard output
	 */
	public void w(String message)
	{
		report(WARN, message);
	}	
	
	
	private void report(String level, String message)
	{
		String fullMsg = level + ": " + message;
		// The stored file keeps DEBUG lines, which are never shown on screen.
		reportLines.add(level + ": " + message);
		
		if (!level.equals(DEBUG))
		{
			// Without a GUI, messages go to standard output.
			if (gui != null)
				gui.trace(fullMsg);
			else
				System.out.println(fullMsg);
		}
	}


	/**
	 * Saves the logged actions to a log file
	 */
	public void store()
	{
		// Each call writes a new file, report-<millis>.log.txt, in the working directory.
		File targetFile = new File(REPORT_FILE_PREFIX + System.currentTimeMillis() + REPORT_FILE_EXT);
		
		try
		{
			FileUtils.writeLines(targetFile, reportLines);
		}
		catch (IOException e)
		{
			// This warning is added after the write, so it reaches the screen but not the file.
			w("Failed writing Patcher logs. Error: " + e);
		}
	}

}
