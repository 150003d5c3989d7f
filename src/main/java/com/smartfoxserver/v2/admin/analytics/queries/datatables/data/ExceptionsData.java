/*
 * Serializes one Exceptions report row as type, message and count. This class does not extend
 * BaseData, so none of the visit metrics are included.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

/**
 * Data class for 'Exceptions' report data table.
 * 
 */
public class ExceptionsData implements ITableData
{
	public String type;
	public String description;
	public long count;

	@Override
	public ISFSArray toSFSArray()
	{
		ISFSArray arr = new SFSArray();
		
		arr.addUtfString(type);
		arr.addUtfString(description);
		arr.addLong(count);
		
		return arr;
	}

}
