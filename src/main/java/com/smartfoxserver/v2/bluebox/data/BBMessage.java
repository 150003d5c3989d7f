/*
 * A BlueBox message whose session id, command and data are set once; the codec builds it when
 * decoding and the servlet builds it for replies. toString shows the session id and command but
 * not the data.
 */
package com.smartfoxserver.v2.bluebox.data;

public class BBMessage implements IBBMessage
{
	private final String sessionId;
	private final String command;
	private final Object data;
	
	public BBMessage(String sessionId, String command, Object data)
	{
		this.sessionId = sessionId;
		this.command = command;
		this.data = data;
	}
	
	@Override
	public String getSessionId()
	{
		return sessionId;
	}
	
	@Override
	public String getCommand()
	{
		return command;
	}
	
	@Override
	public Object getData()
	{
		return data;
	}
	
	@Override
	public String toString()
	{
		return String.format("{BBMessage - %s, %s}", sessionId, command);
	}
}
