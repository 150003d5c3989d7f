/*
 * Answers admin-tool requests for a live list of BlueBox HTTP clients. On "getData" it takes the
 * connection manager that the server's HTTP server holds as an attribute, matches each client's
 * session to a logged-in User, and replies under "data" with one row per user in a "clients"
 * array. If the server has no HTTP server, it replies with "noWS" instead. Any other request id
 * gets no reply.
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
	public static final String COMMANDS_PREFIX =  "bBoxMonitor";
	
	private final String REQ_GET_DATA = "getData";
	
	private final String RESP_DATA = "data";
	private final String RESP_WS_DISABLED = "noWS";
	
	public BlueBoxMonitorModuleReqHandler()
	{
		super(COMMANDS_PREFIX);
	}

	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		// The command name comes from this reserved key. Only "getData" is handled, and anything
		// else falls through silently.
		String reqId = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject resObj = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "BlueBoxMonitor module request received >> " + reqId);
		
		if (reqId.equals(REQ_GET_DATA))
		{
			if (sfs.getHttpServer() != null)
			{
				// The BlueBox connection manager is found by its attribute name on the HTTP
				// server, so it needs the HTTP server to have been started.
				IBBConnectionManager bbConnManager = (IBBConnectionManager)sfs.getHttpServer().getAttribute("connectionManagerInstance");
				List<IBBClient> clients = bbConnManager.getAllClients();
				
				ISFSArray clientsOut = new SFSArray();
				
				for (IBBClient client : clients)
				{
					ISFSArray clientOut = new SFSArray(); 
					
					// Get the corresponding User
					ISession session = client.getSession();
					User user = sfs.getUserManager().getUserBySession(session);
					
					// Skip BlueBox clients that have not logged in yet
					if (user == null)
						continue;
					
					// Each row's field order is zone name, user id, user name, session id, idle
					// seconds, then queue size. Readers of the response depend on this order.
					clientOut.addUtfString(user.getZone().getName());
					clientOut.addInt(user.getId());
					clientOut.addUtfString(user.getName());
					clientOut.addUtfString(client.getSessionId());
					
					// lastReq in seconds
					long lastReq = Math.round((System.currentTimeMillis() - client.getLastRequestTime())/1000);
					// The subtraction is divided as a long, so it truncates before Math.round. For
					// example, 2,999 ms idle gives 2, not 3.
					clientOut.addLong(lastReq);
					clientOut.addInt(client.getMessageQueueSize());
					
					// Add client
					clientsOut.addSFSArray(clientOut);
				}
				
				resObj.putSFSArray("clients", clientsOut);
				sendResponse(RESP_DATA, resObj, sender);
			}
			else // HTTP server disabled
			{
				// No payload is sent. The command name alone tells the client that the HTTP server
				// is off.
				sendResponse(RESP_WS_DISABLED, null, sender);
			}
		}
	}
}
