/*
 * Extracts the first "CCU: a/b" pair of digit runs from an entry, e.g. "CCU: 12/40" gives "12/40".
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCUReader implements IReader {
	private static CCUReader instance = null;
	private Pattern pattern;
	
	protected CCUReader() {
		pattern = Pattern.compile("CCU: ([0-9]{1,}/[0-9]{1,})");
	}
	
	public static CCUReader getInstance() {
		if(instance == null) {
			instance = new CCUReader();
		}
		return instance;
	}

	public String read(String text) throws MatchNotFoundException {
		String result;
		try {
			Matcher m = pattern.matcher(text);
			// When find fails, group throws IllegalStateException, which is rethrown as
			// MatchNotFoundException so callers see one failure type.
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
