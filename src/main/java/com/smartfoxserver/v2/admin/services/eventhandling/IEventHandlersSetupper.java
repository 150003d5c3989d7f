package com.smartfoxserver.v2.admin.services.eventhandling;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;

import java.util.Map;

public interface IEventHandlersSetupper
{
	/**
	 * The server event handlers the admin extension registers, by event type.
	 */
	Map<SFSEventType, BaseServerEventHandler> initAdminServerEventListeners(AdminExtension adminExt);
}
