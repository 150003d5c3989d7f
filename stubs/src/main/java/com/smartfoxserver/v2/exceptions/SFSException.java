package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: a refused or failed server operation.
 */
public class SFSException extends Exception
{
	private static final long serialVersionUID = 1L;
	private SFSErrorData errorData;
	
	public SFSException(String message)
	{
		super(message);
	}
	
	public SFSException(String message, SFSErrorData errorData)
	{
		super(message);
		this.errorData = errorData;
	}
	
	public SFSException(Throwable cause)
	{
		super(cause);
	}
	
	public SFSErrorData getErrorData()
	{
		return errorData;
	}
}
