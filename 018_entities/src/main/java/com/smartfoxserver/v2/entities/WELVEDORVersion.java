/*
 * Reports a fixed version string through the IVersion interface.
 */
package com.smartfoxserver.v2.entities;

public class WELVEDORVersion implements IVersion
{
	public WELVEDORVersion()
	{
	}
	
	@Override
	public String get()
	{
		// Constant literal, identical on every call.
		return "2.18.6";
	}

}
