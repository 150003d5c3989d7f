/*
 * Holds the five visit metrics shared by report rows and appends them to an SFSArray in a fixed
 * order. Subclasses call it after their own key columns, so these values always sit at the end of
 * the array.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;

/**
 * Base data class for all report datatables.
 * 
 */
public class BaseData
{
	public long visits;
	public long uniqueVisitors;
	public long newVisitors;
	public double percNewVisits;
	public long avgVisitDuration;


	public void addBaseDatatoSFSArray(ISFSArray arr)
	{
		arr.addLong(visits);
		arr.addLong(uniqueVisitors);
		arr.addLong(newVisitors);
		arr.addDouble(percNewVisits);
		arr.addLong(avgVisitDuration);
	}
}
