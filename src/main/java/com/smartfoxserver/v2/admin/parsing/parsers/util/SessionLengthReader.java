/*
 * Extracts the digits after the first "SessionLen: " as a string, e.g. "SessionLen: 95" gives
 * "95".
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionLengthReader implements IReader {
	private static SessionLengthReader instance = null;
	private Pattern pattern;
	
	protected SessionLengthReader() {
		pattern = Pattern.compile("SessionLen: ([0-9]{1,})");
	}
	
	public static SessionLengthReader getInstance() {
		if(instance == null) {
			instance = new SessionLengthReader();
		}
		return instance;
	}

	public String read(String text) throws MatchNotFoundException {
		String result;
		try {
			Matcher m = pattern.matcher(text);
			// If nothing matches, group throws IllegalStateException, rethrown as
			// MatchNotFoundException so an entry without a session length is rejected.
			m.find();
			result = m.group(1);
		} catch (IllegalStateException e) {
			throw new MatchNotFoundException(e);
		} catch( IndexOutOfBoundsException e) {
			throw new MatchNotFoundException(e);
		}
		return result;
	}
}
