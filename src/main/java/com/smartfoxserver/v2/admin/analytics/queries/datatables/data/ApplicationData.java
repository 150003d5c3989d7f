/*
 * Serializes one Application report row as the zone name, followed by the five shared metrics that
 * BaseData appends.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

/**
 * Data class for 'Application' report data table.
 * 
 */
public class ApplicationData extends BaseData implements ITableData
{
	public String zone;


	@Override
	public ISFSArray toSFSArray()
	{
		ISFSArray arr = new SFSArray();
		
		arr.addUtfString(zone);
		
		addBaseDatatoSFSArray(arr);
		
		return arr;
	}

}
