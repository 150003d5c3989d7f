package com.smartfoxserver.v2.admin.exceptions;

/**
 * Exception type thrown when an illegal request from a client was made toward the server
 *
 */
public class IllegalRequestException extends RuntimeException
{
	private static final long serialVersionUID			= -7804270959004520363L;
	
	public IllegalRequestException(String message)
	{
		super(message);
	}
}
