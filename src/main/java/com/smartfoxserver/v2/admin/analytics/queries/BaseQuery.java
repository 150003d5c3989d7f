package com.smartfoxserver.v2.admin.analytics.queries;

public class BaseQuery
{
	// Common value types for time aggregated metric queries
	public static final String VAL_MAIN = "main";
	/**
	 * The _f variants carry the same metric with the user's filter applied, so a chart can plot
	 * main and compare series with and without it.
	 */
	public static final String VAL_MAIN_FILTERED = "main_f";
	public static final String VAL_COMPARE = "comp";
	public static final String VAL_COMPARE_FILTERED = "comp_f";
	
	// Filter object keys
	public static final String FILTERNAME = "name";
	/**
	 * Keys read from the filter object that callers pass to chart queries.
	 */
	public static final String FILTERVALUE = "value";

	// Common filters
	public static final String FILTER_COUNTRY = "country";
	public static final String FILTER_CLIENT = "client";
	public static final String FILTER_ZONE = "zone";
	public static final String FILTER_EXCEPTION = "exception";
	
	// Other constants
	protected static final String FILTER_SUB_SEPARATOR = ":";

}
