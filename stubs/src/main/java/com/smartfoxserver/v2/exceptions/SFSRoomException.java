package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: a refused Room request.
 */
public class SFSRoomException extends SFSException
{
	private static final long serialVersionUID = 1L;
	
	public SFSRoomException(String message)
	{
		super(message);
	}
	
	public SFSRoomException(String message, SFSErrorData errorData)
	{
		super(message, errorData);
	}
}
