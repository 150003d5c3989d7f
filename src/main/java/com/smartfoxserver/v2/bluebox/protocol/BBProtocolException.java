package com.smartfoxserver.v2.bluebox.protocol;

/**
 * A BlueBox message that can't be decoded.
 */
public class BBProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public BBProtocolException(String message)
	{
		super(message);
	}
}
