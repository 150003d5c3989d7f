package ixnetec.utils.patcher;

/**
 * The basic interface for all patcher plugins
 */
public interface IPlugin
{
	/**
	 * Any exception thrown here is counted as a failed task by the engine, and the remaining tasks
	 * still run.
	 */
	void execute(PatchEngine patcher, PatchTask task) throws Exception;

}
