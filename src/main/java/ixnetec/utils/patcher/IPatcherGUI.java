package ixnetec.utils.patcher;

/**
 * Provides basic functions to build a custom GUI on top of the Patcher
 */
public interface IPatcherGUI
{
	/**
	 * Sets the enabled state of the exit button. Used to prevent the user from closing the window while the patcher is still working.
	 */
	void setExitButtonEnabled(boolean val);
	
	/**
	 * Called when the exit button is clicked. Performs clean-up operations at the application's end.
	 */
	void onExitButtonClick();
	

	/**
	 * Relays tracing commands from the Reporter to the GUI elements (i.e. a text area, status bar, etc).
	 */
	void trace(String message);
	
}
