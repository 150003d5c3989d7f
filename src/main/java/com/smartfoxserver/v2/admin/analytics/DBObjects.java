/*
 * Collects the schema, table and column names of the analytics statistics database as string
 * constants, so queries share one spelling of each identifier. Column constants are grouped under
 * a table that uses them and may recur in other tables.
 */
package com.smartfoxserver.v2.admin.analytics;

public class DBObjects
{
	public static final String	SCHEMA					= "STATS";
	
	public static final String	TAB_INFO				= "INFO";
	/**
	 * COUNTRY is also the value of COL_COUNTRY, so the same word names both this table and a
	 * column.
	 */
	public static final String	TAB_COUNTRY				= "COUNTRY";
	public static final String	TAB_CONNECTION			= "CONNECTION";
	public static final String	TAB_USERS				= "USERS";
	public static final String	TAB_VISIT				= "VISIT";
	public static final String	TAB_LOGOUT				= "LOGOUT";
	public static final String	TAB_CONCURRENT_USERS	= "CONCURRENT_USERS";
	public static final String	TAB_ROOM_CREATED		= "ROOM_CREATED";
	public static final String	TAB_ROOM_REMOVED		= "ROOM_REMOVED";
	public static final String	TAB_ROOM_JOINED			= "ROOM_JOINED";
	/**
	 * Shares its string with COL_EXCEPTION; which one is meant depends on whether it is used as a
	 * table or a column name.
	 */
	public static final String	TAB_EXCEPTION			= "EXCEPTION";
	
	
	// INFO table fields
	public static final String	COL_PROPERTY			= "PROPERTY";
	/**
	 * The column is named VAL, which differs from the constant's suffix.
	 */
	public static final String	COL_VALUE				= "VAL";

	// COUNTRY table fields
	public static final String	COL_ID					= "ID";
	public static final String	COL_TIMESTAMP			= "TIME_STAMP";
	public static final String	COL_COUNTER				= "COUNTER";
	public static final String	COL_COUNTRY				= "COUNTRY";
	public static final String	COL_COUNTRY_NAME		= "COUNTRY_NAME";

	// USERS table fields
	public static final String	COL_ZONE				= "ZONE";
	public static final String	COL_USERNAME			= "USERNAME";
	public static final String	COL_CLIENT_PLATFORM		= "CLIENT_PLATFORM";
	public static final String	COL_CLIENT_VERSION		= "CLIENT_VERSION";

	// LOGOUT table fields
	public static final String	COL_DURATION			= "DURATION";
	
	// CONCURRENT_USERS table fields
	public static final String	COL_AVERAGE_CCU			= "AVG_CCU";
	public static final String	COL_MAX_CCU				= "MAX_CCU";

	// ROOM_CREATED table fields
	public static final String	COL_IS_GAME				= "IS_GAME";
	
	// ROOM_REMOVED table fields
	// uses COL_ZONE
	
	// ROOM_JOINED table fields
	public static final String	COL_AS_SPECTATOR		= "AS_SPECTATOR";

	// EXCEPTION table fields
	public static final String	COL_EXCEPTION_TYPE		= "TYPE";
	public static final String	COL_EXCEPTION			= "EXCEPTION";

}
