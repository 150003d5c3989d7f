package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: a refused Login request.
 */
public class SFSLoginException extends SFSException
{
	private static final long serialVersionUID = 1L;
	
	public SFSLoginException(String message)
	{
		super(message);
	}
	
	public SFSLoginException(String message, SFSErrorData errorData)
	{
		super(message, errorData);
	}
}
