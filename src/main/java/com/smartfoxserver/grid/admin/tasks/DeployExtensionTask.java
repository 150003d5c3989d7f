/*
 * Initializes a named extension on whichever node runs the task, using that node's own type and
 * group. Returns true once initExtension returns; any exception it throws passes to the caller of
 * call.
 */
package com.smartfoxserver.grid.admin.tasks;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.model.IGridNode;
import com.smartfoxserver.grid.service.GridExtensionInitializer;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class DeployExtensionTask implements Callable<Boolean>, Serializable
{
	private static final long serialVersionUID = 8032142558538485288L;

	private String extensionName;
	
	public DeployExtensionTask() { }
	
	public DeployExtensionTask(String extensionName)
	{
		this.extensionName = extensionName;
	}

	@Override
	public Boolean call() throws Exception
	{
        // Resolved when call runs, not at construction, so type and group come from the node
        // executing the task.
        IGridNode thisNode = SFSGrid.manager().getLocalNode();
        
		GridExtensionInitializer extensionIniter = new GridExtensionInitializer();
		extensionIniter.initExtension(thisNode.getType(), thisNode.getGroup(), extensionName);
		return true;
	}
}
