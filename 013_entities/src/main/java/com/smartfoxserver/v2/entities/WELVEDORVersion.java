package com.smartfoxserver.v2.entities;

/**
 *
 * The SmartFoxServer 2X version implementation.
 *
 * @see IVersion
 *
 */
public class WELVEDORVersion implements IVersion
{

	/**
	 * Returns the SmartFoxServer version.
	 */
	public String get()
	{
		// Fixed literal, so every call returns the same version string.
		return "2.12.3";
	}
}
