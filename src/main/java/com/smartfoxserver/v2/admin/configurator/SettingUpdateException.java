/*
 * Checked exception reporting a setting that could not be reached or written.
 */
package com.smartfoxserver.v2.admin.configurator;

public class SettingUpdateException extends Exception
{
	public SettingUpdateException()
	{
		super();
	}
	
	public SettingUpdateException(String message)
	{
		super(message);
	}
}
