/*
 * Runs server-wide admin commands: "halt" stops SmartFoxServer and "restart" restarts it, both
 * through the SmartFoxServer singleton. Any other command is ignored, and neither branch sends a
 * response to the sender.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.extensions.BaseClientRequestHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AdminReqHandler extends BaseClientRequestHandler
{
	public final static String	COMMANDS_PREFIX				= "admin";
	
	/**
	 * Holds the singleton, taken once in the constructor, for subclasses to use.
	 */
	protected final SmartFoxServer sfs;
	
	private final String			REQ_HALT_SERVER				= "halt";
	private final String			REQ_RESTART_SERVER			= "restart";
	
	
	public AdminReqHandler()
	{
		super();
		sfs = SmartFoxServer.getInstance();
	}

	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		// Reads the command name from the reserved request-id key.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		
		if (cmd.equals(REQ_HALT_SERVER))
		{
			trace(ExtensionLogLevel.INFO, "Halting SmartFoxServer...");
			SmartFoxServer.getInstance().halt();
		}
		else if (cmd.equals(REQ_RESTART_SERVER))
		{
			trace(ExtensionLogLevel.INFO, "Restarting SmartFoxServer...");
			SmartFoxServer.getInstance().restart();
		}
	}
}
