/*
 * Builds a fresh map from three server event types (login, zone join and file upload) to a new
 * handler for each, for the admin extension to register.
 */
package com.smartfoxserver.v2.admin.services.eventhandling;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.handlers.events.FileUploadEvtHandler;
import com.smartfoxserver.v2.admin.handlers.events.LoginEvtHandler;
import com.smartfoxserver.v2.admin.handlers.events.UserJoinZoneHandler;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;

import java.util.HashMap;
import java.util.Map;

public class BaseEventHandlersSetupper implements IEventHandlersSetupper
{
	/**
	 * Returns a new, modifiable map, so subclasses can add or replace handlers.
	 */
	@Override
	public Map<SFSEventType, BaseServerEventHandler> initAdminServerEventListeners(AdminExtension adminExt)
	{
		// Keyed by event type, so each event gets one handler; a subclass putting the same key
		// again replaces the base handler.
		Map<SFSEventType, BaseServerEventHandler> handlers = new HashMap<SFSEventType, BaseServerEventHandler>();
		
		// The adminExt argument is not read here; each call creates new handler objects.
		handlers.put(SFSEventType.USER_LOGIN, new LoginEvtHandler());
		handlers.put(SFSEventType.USER_JOIN_ZONE, new UserJoinZoneHandler());
		handlers.put(SFSEventType.FILE_UPLOAD, new FileUploadEvtHandler());
		
		return handlers;
	}
}
