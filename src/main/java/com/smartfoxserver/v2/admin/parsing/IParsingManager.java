/*
 * Contract for handing over one log line at a time for parsing.
 */
package com.smartfoxserver.v2.admin.parsing;

public interface IParsingManager 
{
	public void parseLogLine(String logLine);
}
