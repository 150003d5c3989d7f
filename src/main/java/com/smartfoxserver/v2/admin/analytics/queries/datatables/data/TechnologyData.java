/*
 * Serializes one Technology report row as client platform and client version, followed by the five
 * shared metrics from BaseData, in that order.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

/**
 * Data class for 'Technology' report data table.
 * 
 */
public class TechnologyData extends BaseData implements ITableData
{
	public String clientPlatform;
	public String clientVersion;

	@Override
	public ISFSArray toSFSArray()
	{
		ISFSArray arr = new SFSArray();
		
		arr.addUtfString(clientPlatform);
		arr.addUtfString(clientVersion);
		
		addBaseDatatoSFSArray(arr);
		
		return arr;
	}

}
