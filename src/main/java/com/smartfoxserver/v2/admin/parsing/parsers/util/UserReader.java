/*
 * Extracts the user name between "( User Name: " and ", Id:" in an entry.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserReader implements IReader {
	private static UserReader instance = null;
	private Pattern pattern;
	
	protected UserReader() {
		// The greedy .* runs to the last ", Id:" on the line, so a name that itself contains ",
		// Id:" is still captured whole.
		pattern = Pattern.compile("\\( User Name: (.*), Id:");
	}
	
	public static UserReader getInstance() {
		if(instance == null) {
			instance = new UserReader();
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
			throw new MatchNotFoundException(e);
		} catch( IndexOutOfBoundsException e) {
			throw new MatchNotFoundException(e);
		}
		return result;
	}
}
