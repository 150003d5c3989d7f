/*
 * Reports whether an entry contains the literal "asSpect: true"; a null entry gives false, and one
 * lazily created instance serves all callers.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import org.apache.commons.lang.StringUtils;

public class AsSpectatorReader {
	private static AsSpectatorReader instance = null;
	private String string = "asSpect: true";
	
	protected AsSpectatorReader() {
	}
	
	public static AsSpectatorReader getInstance() {
		if(instance == null) {
			instance = new AsSpectatorReader();
		}
		return instance;
	}
	
	public boolean read(String text) {
		return StringUtils.contains(text, string);
	}
}
