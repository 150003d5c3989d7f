/*
 * Holds the three edition names, demo, basic and pro, as string constants.
 */
package com.smartfoxserver.v2.admin.analytics;

public class AnalyticsVersion
{
	public static final String DEMO		= "demo";
	public static final String BASIC	= "basic";
	public static final String PRO		= "pro";
}
