/*
 * Wraps one Zone for the admin tool. Its only getter returns the zone's extension object as-is, or
 * a fresh FakeNullExtension when the zone has none, so readers always find name, type and file
 * fields.
 */
package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.util.IAdminHelper;

public class ZoneAdminHelper implements IAdminHelper
{
    private Zone zone;
    
    
    public ZoneAdminHelper(Zone zone)
    {
        this.zone = zone;
    }
    
    
    // ================================================================================
    // Public methods
    // ================================================================================
    
	public Object getExtension()
	{
		// Return a placeholder with empty fields when no extension is attached
		if (zone.getExtension() != null)
		{
			return zone.getExtension();
		}
		else
		{
			return new FakeNullExtension();
		}
	}
}
