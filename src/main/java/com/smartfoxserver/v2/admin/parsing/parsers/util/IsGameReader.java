/*
 * Reports whether an entry contains the literal "isGame: true"; any other value or a missing field
 * gives false, through one lazily created instance.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import org.apache.commons.lang.StringUtils;

public class IsGameReader {
	private static IsGameReader instance = null;
	private String string = "isGame: true";
	
	protected IsGameReader() {
	}
	
	public static IsGameReader getInstance() {
		if(instance == null) {
			instance = new IsGameReader();
		}
		return instance;
	}
	
	public boolean read(String text) {
		return StringUtils.contains(text, string);
	}
}
