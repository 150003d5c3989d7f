/*
 * Hands every BlueBox class the same java.util.logging logger, named "BlueBox".
 */
package com.smartfoxserver.v2.bluebox;

import java.util.logging.Logger;

/**
 * The BlueBox service's log.
 */
public class BBLogger
{
	private static final Logger logger = Logger.getLogger("BlueBox");
	
	public static Logger getLogger()
	{
		return logger;
	}
}
