/*
 * Contract for pulling one field out of a log entry as text.
 */
package com.smartfoxserver.v2.admin.parsing.parsers.util;

public interface IReader {
	public String read( String text ) throws MatchNotFoundException;
}
