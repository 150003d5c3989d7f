package ixnetec.utils.patcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The PatchEngine is in charge of executing all tasks provided by the Patcher
 */
public class PatchEngine implements IPatchEngine
{
	/**
	 * Singleton, so errorCount and targetFolder carry over between apply() calls.
	 */
	private static final PatchEngine _instance = new PatchEngine();
	private Reporter log;
	private int errorCount = 0;	
	/**
	 * Destinations are built by plain string concatenation. With target "../WELVEDOR/" and dst
	 * "lib/a.jar", the file goes to "../WELVEDOR/lib/a.jar", so targets need a trailing slash.
	 * The default is the server root that the Patcher checks, beside the patch folder.
	 */
	private String targetFolder = "../WELVEDOR/";
	
	
	private PatchEngine()
	{
		/* void */
	}
	
	
	public static PatchEngine getInstance()
	{
		return _instance;
	}
	
	
	@Override
	public void apply(Object params) 
	{
		EngineParams data = (EngineParams) params;
		log = data.log;
		
		int tasksCount = data.tasks.size();
		
		for (PatchTask task : data.tasks)
		{
			// Post-decrement, so three tasks print 3, 2 and 1.
			log.i("Working... " + (tasksCount--) + " task(s) left...");
			
			if (task.action.equals(PatchTask.TARGET)) 
			{
				setTarget(task);
			}
			else if (task.action.equals(PatchTask.COPY_FILE)) 
			{
				copyFile(task);
			}
			else if (task.action.equals(PatchTask.COPY_ALL)) 
			{
				copyAllFiles(task);
			}
			else if (task.action.equals(PatchTask.COPY_DIR))
			{
				copyDir(task);
			}
			else if (task.action.equals(PatchTask.MAKE_DIR)) 
			{
				makeDir(task);
			}		
			else if (task.action.equals(PatchTask.PLUGIN)) 
			{
				runPlugin(task);
			}
			else
			{
				// Unknown actions are only logged and do not count as errors.
				log.w("Skipping unexpected Task: " + task.action);
			}
		}
		
		
		// Any caught failure marks the whole run as FAILED, even though later tasks still ran.
		if (errorCount > 0)
			log.w("Patch installation FAILED: " + errorCount + " error(s). Please check the error report.");
		else
		{
			log.i("Patch installation SUCCESS!");
			log.i("You can now start the Server.");
		}
		
		// Store report
		log.store();
		
		// The report is stored before the exit button is enabled.
		if (data.gui != null)
			data.gui.setExitButtonEnabled(true);
	}	
	
	

	
	/**
	 * Sets the target folder for the actions to follow
	 */
	private void setTarget(PatchTask task)
	{
		// Applies only to the tasks that follow, so the order of lines in the deploy file matters.
		targetFolder = task.src;
	}
	
	/**
	 * Copies a single file from src to dest path. Missing folders are created by default.
	 */
	public void copyFile(PatchTask task)
	{
		// src is resolved against the working directory, not against the target folder.
		File srcFile  = new File(task.src);
		File destFile = new File(targetFolder + task.dst);
		
		try
		{
			log.d(task.toString());
			FileUtils.copyFile(srcFile, destFile);
		}
		catch (IOException e)
		{
			handleIOException(task, e);
		}
	}
	
	
	/**
	 * Copies all files found in the source folder to the destination folder
	 */
	public void copyAllFiles(PatchTask task)
	{
		log.d(task.toString());
		File folderToLoop = new File(task.src);
		File[] allFiles   = folderToLoop.listFiles();			
			
		try
		{
			if (allFiles == null)
				throw new FileNotFoundException("Folder not found: " + folderToLoop);
			
			// Subdirectories are skipped. The first failed copy ends this task, and the files
			// after it are not copied.
			for (File entry : allFiles)
			{
				if (entry.isDirectory()) continue;
				// The file name is appended straight to dst, so dst must end with "/" (for example
				// "lib/" + "x.jar").
				File destFile = new File(targetFolder + task.dst + entry.getName());
				
				log.d(entry + " --> " + destFile);
				FileUtils.copyFile(entry, destFile);
			}						
		}
		catch (IOException e)
		{
			handleIOException(task, e);
		}			
	}	
	
	
	/**
	 * Copies a Directory from src to dest path. Missing folders are created by default.
	 */
	public void copyDir(PatchTask task)
	{
		File srcDir  = new File(task.src);
		File destDir = new File(targetFolder + task.dst);
		
		try 
		{
			log.d(task.toString());
			FileUtils.copyDirectory(srcDir, destDir);
		} 
		catch (IOException e) 
		{
			handleIOException(task, e);
		}
	}
	
	
	/**
	 * Creates a folder below the target folder.
	 */
	public void makeDir(PatchTask task)
	{
		// makeDir takes its path from src, relative to the target folder.
		File destDir  = new File(targetFolder + task.src);
			
		try
		{
			log.d(task.toString());
			FileUtils.forceMkdir(destDir);
		}
		catch (IOException e)
		{
			handleIOException(task, e);
		}		
	}
	
	
	private void runPlugin(PatchTask task)
	{
		String className = task.extra;
		
		try 
		{
			// The class named in the fourth column needs a public no-arg constructor. A missing
			// class, a failed cast or an error from the plugin all count as errors.
			IPlugin plg = (IPlugin) (Class.forName(className).newInstance());
			plg.execute(this, task);
		} 
		catch (Exception e) 
		{
			handleIOException(task, e);
		} 			
	}
	
	
	private void handleIOException(PatchTask task, Throwable err)
	{
		errorCount++;
		log.w("Failed task " + task.toString() + ", " + err);
	}	
	

	
}
