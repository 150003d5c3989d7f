package com.smartfoxserver.v2.util.extprocess;

import java.io.File;

/**
 * A thread that runs an external Java program (log backup, log analysis) and reports its outcome.
 */
public abstract class ProcessManagerThread extends Thread
{
	public ProcessManagerThread(String name)
	{
		super(name);
	}
	
	/**
	 * The Java executable the external program runs on: the one running the server (the bundled
	 * ../jre of an installed server), or null when it can't be found on this Operating System.
	 */
	protected String getCommandString()
	{
		boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		File java = new File(System.getProperty("java.home"), "bin" + File.separator + (isWindows ? "java.exe" : "java"));
		
		return java.isFile() ? java.getPath() : null;
	}
}
