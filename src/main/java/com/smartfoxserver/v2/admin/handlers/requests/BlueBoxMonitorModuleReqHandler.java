/*
 * Answers the BlueBox monitor's data request. It lists each logged-in BlueBox client as a row of
 * values: zone, user id, user name, session id, seconds since the last request, seconds since the
 * last activity, and message queue size. The connection manager is read from an attribute of the
 * HTTP server. When there is no HTTP server, a "noWS" response with null params is sent instead.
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

/**
 * Handles the commands related to the BlueBox Monitor module
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BlueBoxMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "BlueBoxMonitor";
	private static final String COMMANDS_PREFIX = "bBoxMonitor";
	
	private final String REQ_GET_DATA       = "getData";
	private final String RESP_DATA          = "data";
	private final String RESP_WS_DISABLED   = "noWS";
	
	public BlueBoxMonitorModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params) 
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG,  "Request received >> "+cmd);
		
		if (cmd.equals(REQ_GET_DATA))
		{
			// Without an HTTP server there is no connection manager to query, so the client only
			// gets the "noWS" signal.
			if (sfs.getHttpServer() == null)
			{
				sendResponse(RESP_WS_DISABLED, null, sender);
			}
			else
			{
				// The attribute is cast directly, so it must hold an IBBConnectionManager.
				IBBConnectionManager bbConnManager = (IBBConnectionManager)sfs.getHttpServer().getAttribute("connectionManagerInstance");
				List<IBBClient> clients = bbConnManager.getAllClients();
				ISFSArray clientsOut = new SFSArray();
				
				for (Iterator<IBBClient> iterator = clients.iterator(); iterator.hasNext();)
				{
					IBBClient client = iterator.next();
					ISFSArray clientOut = new SFSArray();
					
					ISession session = client.getSession();
					// The session is mapped to a server user. Sessions with no user are skipped
					// below.
					User user = sfs.getUserManager().getUserBySession(session);
					
					// Skip BBox clients that have not yet logged-in
					if (user == null)
						continue;
					
					// Values are added by position, so the reading side must expect this exact
					// order.
					clientOut.addUtfString(user.getZone().getName());
					clientOut.addInt(user.getId());
					clientOut.addUtfString(user.getName());
					clientOut.addUtfString(client.getSessionId());

                    // The elapsed milliseconds are divided by 1000 in integer arithmetic before
                    // rounding, so the fraction is dropped. For example, 2999 ms becomes 2
                    // seconds.
                    long timeReq = Math.round((System.currentTimeMillis() - client.getLastRequestTime()) / 1000);
                    clientOut.addLong(timeReq);

                    // The same truncating conversion is applied to the time since the last
                    // activity.
                    long timePoll = Math.round((System.currentTimeMillis() - client.getLastActivityTime()) / 1000);
					clientOut.addLong(timePoll);
					
					clientOut.addInt(client.getMessageQueueSize());
					
					clientsOut.addSFSArray(clientOut);
				}
				
				outParams.putSFSArray("clients", clientsOut);
				sendResponse(RESP_DATA, outParams, sender);
			}
		}
	}

}
