package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: a refused Room creation request.
 */
public class SFSCreateRoomException extends SFSException
{
	private static final long serialVersionUID = 1L;
	
	public SFSCreateRoomException(String message)
	{
		super(message);
	}
	
	public SFSCreateRoomException(String message, SFSErrorData errorData)
	{
		super(message, errorData);
	}
}
