/*
 * Supplies a fixed version string to callers through the IVersion get method.
 */
package com.smartfoxserver.v2.entities;

public class WELVEDORVersion implements IVersion
{

	public WELVEDORVersion()
	{
	}
	
	public String get()
	{
		// The literal is hard-coded, so every call returns the same text.
		return "2.13.9";
	}
	
}
