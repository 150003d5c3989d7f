/*
 * Extends the base admin event handler map with handlers for the server ready and file upload
 * events. Because put replaces existing entries, these two handlers take the place of any the base
 * class registered for the same event types.
 */
package com.smartfoxserver.grid.admin.services.eventhandling;

import com.smartfoxserver.grid.admin.handlers.events.ServerReadyEvtHandler;
import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.handlers.events.FileUploadEvtHandler;
import com.smartfoxserver.v2.admin.services.eventhandling.BaseEventHandlersSetupper;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;

import java.util.Map;

public class GridEventHandlersSetupper extends BaseEventHandlersSetupper
{
	@Override
	public Map<SFSEventType, BaseServerEventHandler> initAdminServerEventListeners(AdminExtension adminExt)
	{
		Map<SFSEventType, BaseServerEventHandler> handlers = super.initAdminServerEventListeners(adminExt);
		
		handlers.put(SFSEventType.SERVER_READY, new ServerReadyEvtHandler());
		handlers.put(SFSEventType.FILE_UPLOAD, new FileUploadEvtHandler());
		
		return handlers;
	}
}
