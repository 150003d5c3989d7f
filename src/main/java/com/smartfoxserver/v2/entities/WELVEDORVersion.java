/*
 * Supplies a fixed version string through the IVersion interface.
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
		// Hard-coded, so every call returns the same text.
		return "2.20.0";
	}
}
