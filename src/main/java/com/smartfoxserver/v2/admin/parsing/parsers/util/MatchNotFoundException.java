/*
 * Checked signal that a required field is missing, wrapping a cause or carrying a message.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

public class MatchNotFoundException extends Exception {
	private static final long serialVersionUID = 5840221916151090635L;

	public MatchNotFoundException(Throwable t) {
		super(t);
	}
	
	public MatchNotFoundException(String s) {
		super(s);
	}
}
