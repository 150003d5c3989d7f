/*
 * Answers the admin getData command with a snapshot of the clients held by the connection manager
 * stored on the HTTP server under "connectionManagerInstance". Each client is resolved to a User
 * through its session, and only resolved clients are reported. Each one is sent as a fixed-order
 * array of zone name, user id, user name, session id, seconds since its last request and message
 * queue size. When the server has no HTTP server, the reply is "noWS" with no payload.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.util.Iterator;
import java.util.List;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BlueBoxMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "BlueBoxMonitor";
	private static final String COMMANDS_PREFIX = "bBoxMonitor";
	
	private final String REQ_GET_DATA = "getData";
	
	private final String RESP_DATA = "data";
	private final String RESP_WS_DISABLED = "noWS";
	
	public BlueBoxMonitorModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// Any command other than getData falls through this method and gets no reply at all.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_DATA))
		{
			// Check if BlueBox is enabled
			if (sfs.getHttpServer() != null)
			{
				// Get BB connection manager
				IBBConnectionManager bbConnManager = (IBBConnectionManager)sfs.getHttpServer().getAttribute("connectionManagerInstance");
				List<IBBClient> clients = bbConnManager.getAllClients();
				
				// Prepare client list
				ISFSArray clientsOut = new SFSArray();
				
				for (Iterator<IBBClient> iterator = clients.iterator(); iterator.hasNext();)
				{
					IBBClient client = iterator.next();
					// The client reads these fields by position, so the order of the add calls
					// below is part of the reply format.
					ISFSArray clientOut = new SFSArray();
					
					// Xtract User object if possible
					ISession session = client.getSession();
					// Sessions with no logged-in user give null here and are left out of the
					// reply.
					User user = sfs.getUserManager().getUserBySession(session);
					
					// Only admit valid clients
					if (user != null)
					{
						clientOut.addUtfString(user.getZone().getName());
						clientOut.addInt(user.getId());
						clientOut.addUtfString(user.getName());
						clientOut.addUtfString(client.getSessionId());
						// The millisecond difference is divided by 1000 with integer division
						// before rounding, so 4500 ms since the last request gives 4 seconds.
						long time = Math.round((System.currentTimeMillis() - client.getLastRequestTime()) / 1000);
						clientOut.addLong(time);
						clientOut.addInt(client.getMessageQueueSize());
						
						clientsOut.addSFSArray(clientOut);
					}
				}
				
				outParams.putSFSArray("clients", clientsOut);
				
				// Send response
				sendResponse(RESP_DATA, outParams, sender);
			}
			else
				sendResponse(RESP_WS_DISABLED, null, sender);
		}
	}
}
