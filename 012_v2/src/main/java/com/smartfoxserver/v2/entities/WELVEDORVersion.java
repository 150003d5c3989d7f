/*
 * Supplies a constant version string through the IVersion interface's get method.
 */
package com.smartfoxserver.v2.entities;

public class WELVEDORVersion implements IVersion
{
	@Override
	public String get()
	{
		return "2.13.1";
	}
}
