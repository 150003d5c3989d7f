/*
 * Names of the schema, tables, indexes and columns, kept as shared constants so that all code
 * building SQL uses the same identifiers. Each int ending in _size follows the column-name
 * constant whose prefix it shares. The string values do not always match the constant names, so
 * search by value when tracing a column in SQL or in the database.
 */
package com.smartfoxserver.v2.admin.db;

public class DBObjects 
{
	public static final String SCHEMA 					= "STATS";
	
	//Tables
	public static final String TAB_INFO 				= "INFO";
	/**
	 * The value "COUNTRY" is also used by COL_COUNTRY; the two are told apart only by where they
	 * appear in SQL.
	 */
	public static final String TAB_COUNTRY				= "COUNTRY";
	public static final String TAB_CONNECTION 			= "CONNECTION";
	public static final String TAB_USERS 				= "USERS";
	public static final String TAB_VISIT 				= "VISIT";
	public static final String TAB_LOGOUT 				= "LOGOUT";
	public static final String TAB_CONCURRENT_USERS		= "CONCURRENT_USERS";
	public static final String TAB_ROOM_CREATED			= "ROOM_CREATED";
	public static final String TAB_ROOM_REMOVED			= "ROOM_REMOVED";
	public static final String TAB_ROOM_JOINED			= "ROOM_JOINED";
	/**
	 * The value "EXCEPTION" is also used by COL_EXCEPTION.
	 */
	public static final String TAB_EXCEPTION			= "EXCEPTION";
	
	//Indices
	public static final String IDX_COUNTRY				= "IDX_COUNTRY";
	public static final String IDX_CONNECTION 			= "IDX_CONNECTION";
	public static final String IDX_USERS				= "IDX_USERS";
	public static final String IDX_LOGIN_USERNAME		= "IDX_LOGIN_USERNAME";
	public static final String IDX_LOGIN_ZONE			= "IDX_LOGIN_ZONE";
	public static final String IDX_LOGIN_COUNTRY		= "IDX_LOGIN_COUNTRY";
	public static final String IDX_LOGIN_CLIENT			= "IDX_LOGIN_CLIENT";
	public static final String IDX_LOGOUT_ZONE			= "IDX_LOGOUT_ZONE";
	public static final String IDX_LOGOUT_COUNTRY		= "IDX_LOGOUT_COUNTRY";
	public static final String IDX_LOGOUT_CLIENT		= "IDX_LOGOUT_CLIENT";
	public static final String IDX_CCU_TS_ZONE 			= "IDX_CCU_TS_ZONE";
	public static final String IDX_ROOM_CREATED_ZONE 	= "IDX_ROOM_CREATED_ZONE";
	public static final String IDX_ROOM_REMOVED_ZONE 	= "IDX_ROOM_REMOVED_ZONE";
	public static final String IDX_ROOM_JOINED_ZONE		= "IDX_ROOM_JOINED_ZONE";
	public static final String IDX_ROOM_JOINED_COUNTRY	= "IDX_ROOM_JOINED_COUNTRY";
	public static final String IDX_EXCEPTION			= "IDX_EXCEPTION";
	
	//Table fields
	public static final String COL_PROPERTY 			= "PROPERTY";
	public static final int COL_PROPERTY_size 			= 50;
	/**
	 * The stored column name is "VAL", not "VALUE".
	 */
	public static final String COL_VALUE 				= "VAL";
	public static final int COL_VALUE_size 				= 100;
	public static final String COL_ID 					= "ID";
	/**
	 * The value is "TIME_STAMP" with an underscore, unlike the constant's name.
	 */
	public static final String COL_TIMESTAMP			= "TIME_STAMP";
	public static final String COL_COUNTER 				= "COUNTER";
	public static final String COL_COUNTRY 				= "COUNTRY";
	/**
	 * Only 2 characters, compared with 50 for COL_COUNTRY_NAME_size.
	 */
	public static final int COL_COUNTRY_size 			= 2;
	public static final String COL_COUNTRY_NAME		 	= "COUNTRY_NAME";
	public static final int COL_COUNTRY_NAME_size 		= 50;
	public static final String COL_ZONE 				= "ZONE";
	public static final int COL_ZONE_size 				= 50;
	public static final String COL_USERNAME				= "USERNAME";
	/**
	 * This is the size paired with COL_USERNAME, although it is named COL_USER_size, so a search
	 * for COL_USERNAME_size will not find it.
	 */
	public static final int COL_USER_size 				= 50;
	public static final String COL_CLIENT_PLATFORM		= "CLIENT_PLATFORM";
	public static final int COL_CLIENT_PLATFORM_size 	= 255;
	public static final String COL_CLIENT_VERSION		= "CLIENT_VERSION";
	public static final int COL_CLIENT_VERSION_size 	= 255;
	public static final String COL_DURATION 			= "DURATION";
	/**
	 * The stored name is the short "AVG_CCU".
	 */
	public static final String COL_AVERAGE_CCU 			= "AVG_CCU";
	public static final String COL_MAX_CCU 				= "MAX_CCU";
	public static final String COL_IS_GAME				= "IS_GAME";
	/**
	 * The stored column name is just "TYPE".
	 */
	public static final String COL_EXCEPTION_TYPE		= "TYPE";
	public static final int COL_EXCEPTION_TYPE_size		= 10;
	public static final String COL_EXCEPTION			= "EXCEPTION";
	public static final int COL_EXCEPTION_size			= 255;
	
}
