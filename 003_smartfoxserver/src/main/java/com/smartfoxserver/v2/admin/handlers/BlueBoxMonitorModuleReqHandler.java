/*
 * Answers the admin tool's BlueBox monitor query with one row for each HTTP-tunnelled client that
 * belongs to a logged-in user. It gets the BlueBox connection manager from an attribute of the
 * server's HTTP server and maps each client's session to a user. The rows are then sent as
 * "bBoxMonitor.data", or "bBoxMonitor.noWS" is sent when there is no HTTP server.
 */
package com.smartfoxserver.v2.admin.handlers;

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

import java.util.List;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BlueBoxMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "BlueBoxMonitor";
	public static final String COMMANDS_PREFIX = "bBoxMonitor";
	
	
	// [Request]
	
	private final String REQ_GET_DATA = "getData";
	
	// [Responses]
	
	private final String RESP_DATA = "data";
	private final String RESP_WS_DISABLED = "noWS";
	
	
	public BlueBoxMonitorModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_DATA))
		{
			// A null HTTP server means there is no connection manager to read from, which leads to
			// the "noWS" reply below.
			if (sfs.getHttpServer() != null)
			{
				IBBConnectionManager bbConnManager = (IBBConnectionManager)sfs.getHttpServer().getAttribute("connectionManagerInstance");
				List<IBBClient> clients = bbConnManager.getAllClients();
				ISFSArray clientsOut = new SFSArray();
				
				for (IBBClient client : clients)
				{
					ISFSArray clientOut = new SFSArray();
					ISession session = client.getSession();
					// Clients whose session maps to no user are skipped by the null check below,
					// so the reply can hold fewer rows than getAllClients() returns.
					User user = sfs.getUserManager().getUserBySession(session);
					
					if (user != null)
					{
						clientOut.addUtfString(user.getZone().getName());			// 0: Zone name
						clientOut.addInt(user.getId());								// 1: UserId
						clientOut.addUtfString(user.getName());						// 2: Username									
						clientOut.addUtfString(client.getSessionId());				// 3: BlueBox SessionId
						
						// The gap is divided as whole numbers before rounding, so it is truncated
						// to full seconds: a request 2999 ms ago gives 2.
						long time = Math.round((System.currentTimeMillis() - client.getLastRequestTime()) / 1000);
						
						clientOut.addLong(time);									// 4: Last request time (seconds ago)
						clientOut.addInt(client.getMessageQueueSize());				// 5: Message Queue size
						
						clientsOut.addSFSArray(clientOut);
					}
				}
				
				outParams.putSFSArray("clients", clientsOut);
				sendResponse(RESP_DATA, outParams, sender);
			}
			else
				sendResponse(RESP_WS_DISABLED, null, sender);
		}	
	}
}
