package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: an unexpected server failure.
 */
public class SFSRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public SFSRuntimeException(String message)
	{
		super(message);
	}
}
