/*
 * Removes an extension from the node that runs the task: first its versioning file, then its whole
 * folder under extensions. The only state is the extension name, set by the constructor and read
 * when call runs.
 */
package com.smartfoxserver.grid.admin.tasks;

import com.smartfoxserver.grid.service.GridExtensionInitializer;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class DeleteExtensionTask implements Callable<Boolean>, Serializable
{
	private static final long serialVersionUID = 7324535490535386702L;
	
	private String extensionName;
	
	public DeleteExtensionTask() { }
	
	public DeleteExtensionTask(String extensionName)
	{
		this.extensionName = extensionName;
	}

	@Override
	public Boolean call() throws Exception
	{
		File verFile = new File(GridExtensionInitializer.getExtVersioningFileName(extensionName));
		// A missing versioning file does not stop anything; the folder removal below runs
		// regardless.
		verFile.delete();

		// Recursive. An IOException from it propagates out of call instead of returning true.
		FileUtils.deleteDirectory(new File("extensions/" + extensionName));
		return true;
	}
}
