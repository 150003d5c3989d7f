/*
 * Finds the first dotted-quad address preceded by "IP: " or "Sess: " and returns it, or an empty
 * string when none is found.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpReader implements IReader {
	private static IpReader instance = null;
	private Pattern pattern;
	
	protected IpReader() {
		// The lookbehind keeps the label out of the match, so group 0 is the address alone.
		pattern = Pattern.compile("(?<=IP: |Sess: )((?:\\d{1,3}\\.){3}\\d{1,3})");
	}
	
	public static IpReader getInstance() {
		if(instance == null) {
			instance = new IpReader();
		}
		return instance;
	}

	public String read(String text) throws MatchNotFoundException {
		String result;
		try {
			Matcher m = pattern.matcher(text);
			m.find();
			result = m.group(0);
		} catch (IllegalStateException e) {
			return "";
		} catch( IndexOutOfBoundsException e) {
			return "";
		}
		return result;
	}
}
