/*
 * Placeholder with all-empty fields, returned by the room and zone admin helpers when no extension
 * is attached.
 */
package com.smartfoxserver.v2.admin.helper;

public class FakeNullExtension
{	
    public String name = "";
	public String type = "";
	public String extensionFileName = "";
	public String propertiesFileName = "";
	
    public String reloadMode = "";
}
