/*
 * Holds the message prefixes that parseLogLine matches to choose a parser, plus the logger
 * category value whose lines are dropped.
 */
package com.smartfoxserver.v2.admin.parsing;

public class ParsingConst 
{
	public static final String ORIGIN_EXTENSION 	= "Extensions";
	public static final String EVT_SESSION_CREATED 	= "Session created:";
	public static final String EVT_LOGIN			= "User login:";
	public static final String EVT_LOGOUT			= "User logout:";
	/**
	 * Disconnect lines go to the same parser as logout lines.
	 */
	public static final String EVT_DISCONNECT		= "User disconnected:";
	public static final String EVT_CCU_STATS		= "CCU stats:";
	public static final String EVT_ROOM_CREATED		= "Room created:";
	public static final String EVT_ROOM_REMOVED		= "Room removed:";
	public static final String EVT_ROOM_JOINED		= "Room joined:";
}
