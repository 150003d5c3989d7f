/*
 * Sets up the server side of the admin tool in its own zone. At init it creates a persistent chat
 * room for admin clients, registers login and zone-join handlers, and maps each request id to its
 * module handler. One listener watches for server readiness and trace messages. Once SERVER_READY
 * has arrived, each batch of trace messages from other zones is turned into SFSObjects and pushed
 * to the users in the admin room whose "mod" variable is "ZoneMonitor". The readiness flag is
 * cleared by init, set by the listener and read by it; destroy detaches the listener registered in
 * init.
 */
package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.admin.handlers.AdminReqHandler;
import com.smartfoxserver.v2.admin.handlers.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.BanManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.BlueBoxMonitorModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.DashboardModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.LicenseManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.LogViewerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.ServerConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.ZoneConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.ZoneMonitorModuleReqHandler;
import com.smartfoxserver.v2.api.CreateRoomSettings;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.ISFSEventListener;
import com.smartfoxserver.v2.core.SFSEventSysParam;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.SFSRoomRemoveMode;
import com.smartfoxserver.v2.entities.SFSRoomSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.extensions.SFSExtension;
import com.smartfoxserver.v2.util.monitor.TraceMessage;

import java.util.EnumSet;
import java.util.List;

/**
 * This Extension manages the Admin Tool
 */
public class AdminExtension extends SFSExtension
{
	/**
	 * Serves both as the command name and as the key of the text field in sendUnexpectedError, so
	 * the client sees "error" twice.
	 */
	public static final String	RESP_ERROR			=	"error";
	
	/**
	 * The listener looks the room up by this name to pick the recipients of log batches.
	 */
	public static final String ADMIN_ROOM_NAME	=	"AdminRoom";
	
	@SuppressWarnings("unused")
	private final String RESP_LOG_MESSAGES		=	"log";
	
	private ServerEventsListener 	serverEventListener;
	/**
	 * Stays false until SERVER_READY has been handled, and it gates the forwarding of trace
	 * messages.
	 */
	private boolean isServerReady;
	
	@Override
	public void init()
	{
		trace(ExtensionLogLevel.DEBUG, "Admin Extension started");
		
		// Reset on every init, so trace messages are dropped until a fresh SERVER_READY event
		// arrives.
		isServerReady = false;
		
		//-------------------------------------------
		// Create the Admin Room
		//-------------------------------------------
		
		CreateRoomSettings crs = new CreateRoomSettings();
		crs.setName(ADMIN_ROOM_NAME);
		crs.setMaxUsers(1000);
		// No Room Variables may be set on this room.
		crs.setMaxVariablesAllowed(0);
		crs.setGame(false);
		// NEVER_REMOVE keeps the room alive when the last admin leaves, so the listener's lookup
		// by name still finds it.
		crs.setAutoRemoveMode(SFSRoomRemoveMode.NEVER_REMOVE);
		// Enter, exit and user-variable events plus public messages let the room work as a chat
		// among admins who can see each other's variables.
		crs.setRoomSettings(EnumSet.of(SFSRoomSettings.USER_ENTER_EVENT, SFSRoomSettings.USER_EXIT_EVENT, SFSRoomSettings.USER_VARIABLES_UPDATE_EVENT, SFSRoomSettings.PUBLIC_MESSAGES));
		
		try
		{
			// A failure is only logged, and init goes on to register every handler, so the other
			// admin modules still work without the chat room.
			sfsApi.createRoom(getParentZone(), crs, null, false, null, false, false);
		}
		catch (SFSCreateRoomException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to create admin chat room due to this error: " + e.getMessage());
		}
		
		//-------------------------------------------
		// Event handlers
		//-------------------------------------------

		addEventHandler(SFSEventType.USER_LOGIN, AdminLoginHandler.class);
		// Login and zone-join handlers are registered as classes, not as instances.
		addEventHandler(SFSEventType.USER_JOIN_ZONE, AdminJoinZoneHandler.class);
		
		// Kept in a field so that destroy can remove the same instance it registered.
		serverEventListener = new ServerEventsListener();
		// One listener instance serves both event types and tells them apart by type.
		addEventListener(SFSEventType.SERVER_READY, serverEventListener);
		addEventListener(SFSEventType.__TRACE_MESSAGE, serverEventListener);

		//-------------------------------------------
		// Request handlers
		//-------------------------------------------

		addRequestHandler("admin", 			AdminReqHandler.class);
		// Each string id routes client requests sent under that name to the given handler class.
		addRequestHandler("serverConfig",		ServerConfigModuleReqHandler.class);
		addRequestHandler("zoneConfig", 		ZoneConfigModuleReqHandler.class);
		addRequestHandler("zoneMonitor", 		ZoneMonitorModuleReqHandler.class);
		addRequestHandler("dashboard", 			DashboardModuleReqHandler.class);
		addRequestHandler("banManager", 		BanManagerModuleReqHandler.class);
		addRequestHandler("licenseMan", 	LicenseManagerModuleReqHandler.class);
		addRequestHandler("bBoxMonitor", 	BlueBoxMonitorModuleReqHandler.class);
		addRequestHandler("logViewer", 		LogViewerModuleReqHandler.class);
		addRequestHandler("analytics", 			AnalyticsModuleReqHandler.class);
	}

	@Override
	public void destroy() 
	{
		super.destroy();
		// Both registrations made in init are undone here, so no listener stays attached after
		// shutdown.
		removeEventListener(SFSEventType.SERVER_READY, serverEventListener);
		removeEventListener(SFSEventType.__TRACE_MESSAGE, serverEventListener);
		trace(ExtensionLogLevel.DEBUG, "Admin Extension shutted down");
	}
	
	/**
	 * Sends an unexpected error message to the client
	 * @param msg - message to be sent
	 * @param recipient the user to whom the error message will be sent
	 */
	public void sendUnexpectedError(String msg, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putUtfString(RESP_ERROR, msg);
		
		// Only the given recipient receives the message.
		send(RESP_ERROR, params, recipient);
	}

	
	/**
	 * Handle the internal logs coming from the different SFS Zones
	 */
	private class ServerEventsListener implements ISFSEventListener
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleServerEvent(ISFSEvent event) throws Exception 
		{
			// SERVER_READY only flips the flag and sends nothing.
			if (event.getType().equals(SFSEventType.SERVER_READY))
			{
				isServerReady = true;
			}
			else if (event.getType().equals(SFSEventType.__TRACE_MESSAGE) && isServerReady)
			{
				// Trace messages are ignored until the server is ready

				List<TraceMessage> msgList = (List<TraceMessage>)event.getParameter(SFSEventSysParam.TRACE_MESSAGE_LIST);
				
				ISFSArray logEntries = new SFSArray();
				
				// Builds one array entry per message that passes the zone filter.
				for (TraceMessage msg : msgList)
				{
					// Exclude the Admin Zone from the log messages 
					if(msg.getZone() == getParentZone())
						continue;
					
					ISFSObject logEntry = new SFSObject();
					
					logEntry.putUtfString("zone", msg.getZone().getName());
					// Messages with no room get an empty string, so the "room" key is always
					// present.
					logEntry.putUtfString("room", msg.getRoom() != null ? msg.getRoom().getName(): "");
					// The timestamp is sent as a long, exactly as the message holds it.
					logEntry.putLong("time", msg.getTimestamp());
					logEntry.putUtfString("level", msg.getLevel().toString());
					logEntry.putUtfString("msg", msg.getMessage());
					
					logEntries.addSFSObject(logEntry);
				}
				
				// Dispatch messages to the admins that are currently monitoring the zones
				if (logEntries.size() > 0)
				{
					// Send this request only to users with ZoneMonitor interface open
					MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, "ZoneMonitor");
					// Only users currently inside the admin room are checked, and of those only
					// the ones whose "mod" variable equals "ZoneMonitor" receive the batch.
					List<User> recipients = getApi().findUsers(getParentZone().getRoomByName(ADMIN_ROOM_NAME).getUserList(), expr, 0);
					
					ISFSObject params = new SFSObject();
					params.putSFSArray("entries", logEntries);
					
					send("zoneMonitor.log", params, recipients);
				}
			}
		}
	}
}
