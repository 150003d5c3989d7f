/*
 * Returns all text after the first "Type: " marker, or an empty string when the marker is absent
 * or the rest is "unknown" in any case.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

public class ClientReader implements IReader {
	private static ClientReader instance = null;
	
	public static ClientReader getInstance() {
		if(instance == null) {
			instance = new ClientReader();
		}
		return instance;
	}

	public String read(String text) {
		String marker = "Type: ";		
		int index = text.indexOf(marker);
		String value = "";
		if(index > -1) {
			value = text.substring( index + marker.length() );
			if( value.equalsIgnoreCase("unknown") ) value = "";
		} 
		return value;
	}

}
