/*
 * Holds one chart's metric id, value type and time-to-value points.
 */
package com.smartfoxserver.v2.admin.analytics.queries.charts;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class ChartData
{
	public String metricId;
	public String valueType;
	
	public Map<LocalDateTime, Double> data;
}
