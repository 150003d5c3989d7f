/*
 * Extracts the zone name between "{ Zone: " and " }", returning an empty string when the entry has
 * none.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZoneReader implements IReader {
	private static ZoneReader instance = null;
	private Pattern pattern;
	
	protected ZoneReader() {
		// The greedy .* captures up to the last " }" in the entry, so "{ Zone: Lobby }" gives
		// Lobby, and any later " }" becomes part of the name.
		pattern = Pattern.compile("\\{ Zone: (.*) \\}");
	}
	
	public static ZoneReader getInstance() {
		if(instance == null) {
			instance = new ZoneReader();
		}
		return instance;
	}

	public String read(String text) throws MatchNotFoundException {
		String result;
		try {
			Matcher m = pattern.matcher(text);
			m.find();
			result = m.group(1);
		} catch (IllegalStateException e) {
			return "";
		} catch( IndexOutOfBoundsException e) {
			return "";
		}
		return result;
	}
}
