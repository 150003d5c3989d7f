/*
 * Extracts the digits after the first "Duration: " in an entry as a string; "Duration: 360 sec"
 * gives "360".
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationReader implements IReader {
	private static DurationReader instance = null;
	private Pattern pattern;
	
	protected DurationReader() {
		pattern = Pattern.compile("Duration: ([0-9]{1,})");
	}
	
	public static DurationReader getInstance() {
		if(instance == null) {
			instance = new DurationReader();
		}
		return instance;
	}

	public String read(String text) throws MatchNotFoundException {
		String result;
		try {
			Matcher m = pattern.matcher(text);
			// A failed find makes group throw IllegalStateException; that becomes
			// MatchNotFoundException, so a missing duration is reported rather than defaulted.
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
