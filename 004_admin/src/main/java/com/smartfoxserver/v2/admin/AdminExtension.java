/*
 * Sets up the admin zone extension. On init it creates a permanent chat room for administrators.
 * It then registers the login and zone-join event handlers and six request handlers, each keyed by
 * a command name. The login handler checks each administrator, and the join handler puts them into
 * the room created here, found by its shared name. sendUnexpectedError gives the handlers one
 * common way to report a failure back to a client.
 */
package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.admin.handlers.BanManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.LicenseManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.RuntimeStatisticsModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.ServerConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.ZoneConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.ZoneMonitorModuleReqHandler;
import com.smartfoxserver.v2.api.CreateRoomSettings;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.SFSRoomRemoveMode;
import com.smartfoxserver.v2.entities.SFSRoomSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.extensions.SFSExtension;

import java.util.EnumSet;

public class AdminExtension extends SFSExtension
{
	/**
	 * AdminJoinZoneHandler looks the room up by this name, so room creation and lookup must use
	 * the same constant.
	 */
	public static final String ADMIN_ROOM_NAME = "AdminRoom";
	public static final String RESP_ERROR = "error";
	
	@Override
	public void init()
	{
		trace(ExtensionLogLevel.DEBUG, "Admin Extension started");
		
		// Administration chat room
		CreateRoomSettings crs = new CreateRoomSettings();
		crs.setName(ADMIN_ROOM_NAME);
		crs.setMaxUsers(1000);
		// Zero room variables are allowed in this room.
		crs.setMaxVariablesAllowed(0);
		crs.setGame(false);
		// NEVER_REMOVE keeps the room even when it is empty, so administrators who arrive later
		// can still find and join it by name.
		crs.setAutoRemoveMode(SFSRoomRemoveMode.NEVER_REMOVE);
		crs.setRoomSettings(EnumSet.of(
			SFSRoomSettings.USER_ENTER_EVENT,
			SFSRoomSettings.USER_EXIT_EVENT,
			SFSRoomSettings.USER_VARIABLES_UPDATE_EVENT,
			SFSRoomSettings.PUBLIC_MESSAGES
		));
		
		// A failed creation is only logged and not rethrown, so init carries on and still
		// registers the handlers below.
		try
		{
			sfsApi.createRoom(getParentZone(), crs, null, false, null, false, false);
		}
		catch (SFSCreateRoomException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to create admin chat room due to this error: " + e.getMessage());
		}
		
		// Event handlers
        addEventHandler(SFSEventType.USER_LOGIN, AdminLoginHandler.class);
        addEventHandler(SFSEventType.USER_JOIN_ZONE, AdminJoinZoneHandler.class);
        
        // Request handlers
        addRequestHandler("serverConfig", ServerConfigModuleReqHandler.class);
        addRequestHandler("zoneConfig", ZoneConfigModuleReqHandler.class);
        addRequestHandler("zoneMonitor", ZoneMonitorModuleReqHandler.class);
        addRequestHandler("runtimeStats", RuntimeStatisticsModuleReqHandler.class);
        addRequestHandler("banManager", BanManagerModuleReqHandler.class);
        addRequestHandler("licenseMan", LicenseManagerModuleReqHandler.class);
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		trace(ExtensionLogLevel.DEBUG, "Admin Extension shutted down");
	}
	
	/**
	 * The message goes to the one given recipient, stored under the key "error" and sent under a
	 * command that is also named "error".
	 */
	public void sendUnexpectedError(String message, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putUtfString(RESP_ERROR, message);
		send(RESP_ERROR, params, recipient);
	}
}
