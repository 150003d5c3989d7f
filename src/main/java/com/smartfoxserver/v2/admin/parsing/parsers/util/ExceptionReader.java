/*
 * Takes the text before the first colon of an entry as the exception name, or the whole entry when
 * there is no colon.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

public class ExceptionReader implements IReader {

	private static ExceptionReader instance = null;
	
	public static ExceptionReader getInstance() {
		if(instance == null) {
			instance = new ExceptionReader();
		}
		return instance;
	}
	
	public String read(String text) throws MatchNotFoundException {
		int endIndex = text.indexOf(":");
		String exception = "";
		if( endIndex > -1 ) {
			exception = text.substring(0, endIndex);
		} else {
			exception = text;
		}
		// An empty entry, or one starting with a colon, yields nothing and throws.
		if( !exception.equals("") ) {
			return exception;
		} else {
			throw new MatchNotFoundException("Empty exception string");
		}
	}
}
