/*
 * Runs a patch installation from the command line. It reads an optional title and a "nogui" flag,
 * logs a banner and checks that "../WELVEDOR/" exists relative to the working directory. It then
 * parses deploy.data.txt into tasks and hands them to the PatchEngine singleton. State is static:
 * one Reporter and, when a display exists, one DefaultGUI that the Reporter mirrors to. On either
 * early failure it stores a report, then exits with -1 without a GUI or enables the exit button
 * with one.
 */
package ixnetec.utils.patcher;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The <b>WELVEDORPatcher</b> is an extensible and configurable installer for SmartFoxServer 2X patches.<br>
 * It saves time by automating file copy operations and by performing custom tasks.<br>
 */
public class Patcher
{
	private static final String WELVEDOR_ROOT    = "WELVEDOR/";
	private static final String DEPLOY_FILE   = "deploy.data.txt";
	private static final String COMMENT_TOKEN = "#";
	
	private static final Reporter log = new Reporter();
	private static String patchTitle  = null;
	private static IPatcherGUI gui    = null;
	
	
	/**
	 * Main method
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// Settings
		boolean useGUI = true;
		
		// Args Parsing
		if (args.length >= 1) patchTitle = args[0];
		// The second argument, when given, is checked for "nogui".
		if (args.length == 2) useGUI = !(args[1].equalsIgnoreCase("nogui"));
		// A headless environment forces console output even without "nogui".
		if (GraphicsEnvironment.isHeadless()) useGUI = false;
		
		if (useGUI)
		{
			gui = new DefaultGUI();
			// Must happen before signature(), or the banner goes to standard output instead of the
			// window.
			log.setGUI(gui);
		}
		
		// Signature
		signature();
		
		// Check folder root
		if (!checkRoot()) return;
		
		// Parse deploy data
		EngineParams params = loadDeployData();
		// Only reached with a GUI, since deployFailure already exited otherwise; returning leaves
		// the window open with its exit button enabled.
		if (params == null) return;
    	
    	// Ready to perform actions
		IPatchEngine engine = PatchEngine.getInstance();
		engine.apply(params);
	}	
	
	
	private static void signature()
	{
		log.i("*******************************");
		log.i("  WELVEDORPatcher                 ");
		log.i("  ver 1.1.0                    ");
		log.i("  (c) Patchworks Studio 2004-" + Calendar.getInstance().get(Calendar.YEAR));
		log.i("*******************************");
		
		if (patchTitle != null) log.i(patchTitle);
	}
	
	
	private static boolean checkRoot()
	{
		boolean ok = false;
		
		// Check /WELVEDOR/ folder
	    File rootFolder = new File("../" + WELVEDOR_ROOT);
	    
	    // Same location as the engine's default target folder, so the patcher must run from a
	    // sibling folder of WELVEDOR.
	    if (!rootFolder.isDirectory())
	    {
	    	log.w("WELVEDOR/ Folder not found. Installation interrupted. Please consult the documentation accompanying this patch.");
	    	log.store();
	    	
			if (gui == null)
				System.exit(-1);
			else
				gui.setExitButtonEnabled(true);
	    }
	    else
	    {
	    	ok = true;
	    }
	    
	    return ok;
	}
	
	
	private static EngineParams loadDeployData()
	{
		File deployData 			= new File(DEPLOY_FILE);		
	    // Resolved against the working directory, next to the report files.
	    if (!deployData.isFile())
	    {
	    	deployFailure();
	    	return null;
	    }
	    
	    EngineParams params = null;
	    
	    try
	    {
	    	// Read deploy script
	    	List<String> lines = FileUtils.readLines(deployData);
	    	
	    	// Extract tasks
	    	List<PatchTask> tasks = parseTasks(lines); 
	    	
	    	params = new EngineParams(tasks, log, gui);
	    }
	    catch (IOException e)
	    {
	    	// A read error logs the same "not found" message as a missing file.
	    	deployFailure();
	    }
	    
		return params;
	}


	private static List<PatchTask> parseTasks(List<String> lines)
	{
		List<PatchTask> tasks = new ArrayList<PatchTask>();
		
		for (String line : lines)
		{
			// Short lines are dropped even when complete, e.g. "makeDir,x" has 9 characters and is
			// skipped.
			if (line.startsWith(COMMENT_TOKEN) || line.length() < 10)
				continue;
			
			// No trimming, so spaces stay in paths; String.split drops trailing empty fields, so
			// "copyFile,a.jar," yields two items and a null dst.
			String[] items = line.split("\\,");
			String action  = items[0];
			String src     = (items.length > 1 ? items[1] : null);
			String dst     = (items.length > 2 ? items[2] : null);
			// The fourth field is the plugin class name that the engine loads by reflection.
			String extra   = (items.length > 3 ? items[3] : null);
			
			tasks.add(new PatchTask(action, src, dst, extra));
		}
		
		return tasks;
	}


	private static void deployFailure()
	{
		log.w("Deploy data file not found! Patch installation interrupted. Please consult the documentation accompanying this patch.");
		log.store();
				
		if (gui == null)
			System.exit(-1);
		else
			gui.setExitButtonEnabled(true);
	}	
	
	
	private static void openReleaseNotes()
	{
		if (Desktop.isDesktopSupported())
		{
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE))
			{
				try
				{
					File page = new File("RELEASE-NOTES.html");
					desktop.browse(page.toURI());
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	
	

	
	
}
