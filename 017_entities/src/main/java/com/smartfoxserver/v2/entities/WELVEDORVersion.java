package com.smartfoxserver.v2.entities;

public class WELVEDORVersion implements IVersion
{
	/**
	 * Returns the same fixed version literal on every call, without any computation.
	 */
	public String get()
	{
		return "2.12.1";
	}
}
