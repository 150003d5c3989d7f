package com.smartfoxserver.v2.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.v2.bluebox.data.BBClient;
import com.smartfoxserver.v2.bluebox.data.BBMessage;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;
import com.smartfoxserver.v2.bluebox.protocol.IMessageCodec;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.ContinuationSupport;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Takes the messages of connected BlueBox clients from the SessionFilter (request attribute
 * "RequestMessage"). "data" carries a request for the server ({"c": command, "p": params}),
 * "poll" only asks for messages, "disconnect" ends the session. Each request is answered with the
 * messages queued for the client; when there are none, the request waits on the client's
 * continuation until one is queued or the poll time is over.
 */
public class BlueBoxServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final long POLL_TIMEOUT = 30000;
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		IBBMessage message = (IBBMessage) req.getAttribute("RequestMessage");
		IMessageCodec codec = (IMessageCodec) getServletContext().getAttribute("codec");
		BBClient client = (BBClient) BBConnectionManager.getInstance().getClient(message.getSessionId());
		PrintWriter out = res.getWriter();
		
		if (client == null)
		{
			BBLogger.getLogger().warning("Unknown BlueBox session: " + message);
			return;
		}
		
		long now = System.currentTimeMillis();
		client.setLastRequestTime(now);
		client.setLastActivityTime(now);
		
		Continuation continuation = ContinuationSupport.getContinuation(req, client);
		
		// A suspended request is run again when it resumes: what comes before the wait runs once
		if (!continuation.isPending())
		{
			if (message.getCommand().equals("disconnect"))
			{
				BBConnectionManager.getInstance().removeClient(client.getSessionId());
				BitSwarmEngine.getInstance().onSessionClosed(client.getSession());
				out.print(codec.encode(new BBMessage(client.getSessionId(), "disconnect", null)));
				return;
			}
			
			if (message.getCommand().equals("data"))
				BitSwarmEngine.getInstance().onDataRead(client.getSession(), SFSObject.newFromJsonData(message.getData().toString()));
		}
		
		if (client.getMessageQueueSize() == 0)
		{
			client.setSuspendedRequest(continuation);
			continuation.suspend(POLL_TIMEOUT);
		}
		
		client.setSuspendedRequest(null);
		client.setLastActivityTime(System.currentTimeMillis());
		
		JSONArray messages = new JSONArray();
		for (byte[] queued : client.getMessagesInQueue(true))
			messages.add(JSONObject.fromObject(new String(queued, StandardCharsets.UTF_8)));
		
		out.print(codec.encode(new BBMessage(client.getSessionId(), message.getCommand(), messages)));
	}
}
