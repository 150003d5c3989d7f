/*
 * Checked exception for a complex list item that cannot be built or filled.
 */
package com.smartfoxserver.v2.admin.configurator;

public class SettingListItemException extends Exception
{
	public SettingListItemException()
	{
		super();
	}
	
	public SettingListItemException(String message)
	{
		super(message);
	}
}
