/*
 * Loads the extension names for one grid group into the public extNames list, which stays null
 * until loadExtensionsData runs.
 */
package com.smartfoxserver.grid.admin.helper;

import com.smartfoxserver.grid.service.GridExtensionInitializer;
import com.smartfoxserver.grid.service.storage.rdbms.ExtensionData;

import java.util.ArrayList;
import java.util.List;

public class GridExtensionsHelper
{
	private final GridExtensionInitializer gridExtIniter;
	
	public List<String> extNames;
	
	public GridExtensionsHelper()
	{
		gridExtIniter = new GridExtensionInitializer();
	}
	
	public void loadExtensionsData(int groupType, String groupName)
	{
		extNames = new ArrayList<String>();
		// An empty first entry always precedes the names, so two stored extensions yield a list of
		// three items.
		extNames.add("");
		
		List<ExtensionData> extensions = gridExtIniter.getExtensions(groupType, groupName);
		
		for (ExtensionData extensionData : extensions)
			extNames.add(extensionData.extensionName);
	}
}
