package ixnetec.utils.patcher;

/**
 * The IPatchEngine interface defines the basic contract for executing a list of actions on the Patcher Engine
 */
public interface IPatchEngine
{
	
	/**
	 * Executes the actions
	 * @param params in most cases it requires an EngineParams object
	 */
	void apply(Object params);

}
