package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.SFSExtension;

/**
 * Stand-in for the host server's licence service. There is no licence server here, so it always
 * refuses: the server is unlicensed, every check fails and no option is granted. No key, file,
 * date or setting changes that.
 */
public class SFSLSManager implements ILSManager
{
	private static final String REFUSAL = "No licence: the licence server can't be reached from this server";
	
	@Override
	public Object execute(String command, Object params) throws SFSException
	{
		switch (command)
		{
			case "getDetails":
				throw new SFSException(REFUSAL);
				
			case "checkOpt":
				// No option (e.g. "Analytics") is licensed
				return null;
				
			case "checkLS":
			case "refresh":
				Object[] data = (Object[]) params;
				SFSExtension ext = (SFSExtension) data[0];
				User user = ext.getParentZone().getUserByName((String) data[2]);
				
				ISFSObject answer = new SFSObject();
				answer.putBool("success", false);
				answer.putUtfString("error", REFUSAL);
				
				if (user != null)
					ext.send((String) data[1], answer, user);
				
				return null;
				
			default:
				throw new SFSException("Unknown licence command: " + command);
		}
	}
}
