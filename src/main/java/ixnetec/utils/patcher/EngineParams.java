/*
 * Bundles the parsed task list, the shared Reporter and the optional GUI for the engine's apply.
 */
package ixnetec.utils.patcher;

import java.util.List;

public class EngineParams
{
	final List<PatchTask> tasks;
	final Reporter log;
	final IPatcherGUI gui;
	
	
	public EngineParams(List<PatchTask> tasks, Reporter log, IPatcherGUI gui)
	{
		this.tasks = tasks;
		this.log   = log;
		this.gui   = gui;
	}
}
