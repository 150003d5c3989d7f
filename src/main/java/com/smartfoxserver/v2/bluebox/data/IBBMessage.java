package com.smartfoxserver.v2.bluebox.data;

/**
 * One BlueBox message: the client's session id (null before "connect"), a command and its data.
 */
public interface IBBMessage
{
	String getSessionId();
	
	String getCommand();
	
	Object getData();
}
