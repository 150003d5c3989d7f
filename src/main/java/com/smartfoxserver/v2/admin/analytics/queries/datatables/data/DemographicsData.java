/*
 * Serializes one Demographics report row as the country code and the country name, followed by the
 * five shared metrics from BaseData, in that order.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

/**
 * Data class for 'Demographics' report data table.
 * 
 */
public class DemographicsData extends BaseData implements ITableData
{
	public String country;
	public String countryName;


	@Override
	public ISFSArray toSFSArray()
	{
		ISFSArray arr = new SFSArray();
		
		arr.addUtfString(country);
		arr.addUtfString(countryName);
		
		addBaseDatatoSFSArray(arr);
		
		return arr;
	}

}
