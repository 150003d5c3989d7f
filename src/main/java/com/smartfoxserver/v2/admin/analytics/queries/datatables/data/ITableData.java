/*
 * Common contract that lets report rows of any kind become an SFSArray.
 */
package com.smartfoxserver.v2.admin.analytics.queries.datatables.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;

public interface ITableData {

	public ISFSArray toSFSArray();
}
