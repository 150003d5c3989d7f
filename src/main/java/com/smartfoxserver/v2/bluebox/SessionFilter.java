/*
 * Servlet filter that accepts BlueBox HTTP traffic: GET requests pass down the chain untouched,
 * while POST requests must carry an sfsHttp parameter that the codec decodes into a message. A
 * decoded message with a session id is handed on to the rest of the chain. A message without a
 * session id whose command is connect triggers a handshake that creates a session and client and
 * writes the encoded reply directly. init must run before doFilter, since it creates the codec and
 * starts the shared connection manager that later calls use.
 */
package com.smartfoxserver.v2.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.bluebox.data.BBClient;
import com.smartfoxserver.v2.bluebox.data.BBMessage;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;
import com.smartfoxserver.v2.bluebox.protocol.BBMessageCodec;
import com.smartfoxserver.v2.bluebox.protocol.BBProtocolException;
import com.smartfoxserver.v2.bluebox.protocol.IMessageCodec;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SessionFilter implements Filter
{
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	private FilterConfig config;
	/**
	 * Created in init and also published as the servlet context attribute codec; doFilter and the
	 * handshake use this one instance to decode requests and encode replies.
	 */
	private IMessageCodec codec;
	private BitSwarmEngine bitSwarm;
	private final IBBConnectionManager connectionManager = BBConnectionManager.getInstance();
	
    private void debugClassLoader()
    {
    	System.out.println("Thread: " + Thread.currentThread());
    	ClassLoader cl = Thread.currentThread().getContextClassLoader(); 
    	
    	System.out.println("Loader: " + cl);
    	
    	while (cl.getParent() != null)
    	{
    		cl = cl.getParent();
    		System.out.println("\t>> " +cl);
    	}
    	
    	try
    	{
    		System.out.println("LOGGER CLASS: " + Class.forName("org.slf4j.LoggerFactory"));
    	}
    	catch (ClassNotFoundException e)
    	{
    		System.out.println("THE CLASS DOESN'T EXIST-------------------------------------------");
    	}
    }    

	@Override
	public void init(FilterConfig cfg) throws ServletException
	{
		this.config = cfg;
		codec = new BBMessageCodec();
		
		bitSwarm = BitSwarmEngine.getInstance();
		
		ServletContext context = cfg.getServletContext();
		context.setAttribute("codec", codec);
		
		
		// Startup connection manager
		BBConnectionManager.getInstance().init();
		
		// Registration of BBConnectionManager
		SmartFoxServer.getInstance().getHttpServer().setAttribute("connectionManagerInstance", BBConnectionManager.getInstance());
		
		BBLogger.getLogger().info("BlueBox-2X Service started");
	}

	@Override
	public void destroy()
	{
		// Nothing to do
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException
	{
		// Must come before getParameter and getWriter below, because the servlet API ignores an
		// encoding set after the parameters are parsed or after the writer is obtained.
		req.setCharacterEncoding(DEFAULT_ENCODING);
		res.setCharacterEncoding(DEFAULT_ENCODING);
		
		// Extract data
		String rawData = req.getParameter("sfsHttp");
		PrintWriter out = res.getWriter();
		res.setContentType("text/html");
		HttpServletRequest request = (HttpServletRequest)req;
		
		// Handle GET requests
		if (request.getMethod().equalsIgnoreCase("get"))
		{
			// GET requests skip the sfsHttp check and decoding entirely.
			filterChain.doFilter(req, res);
			return;
		}
		
		// A POST without the sfsHttp parameter is rejected with an exception naming the remote
		// host.
		if (rawData == null)
			throw new ServletException(String.format("Invalid request: no data. From: %s", req.getRemoteHost() ));

		// Let's decode the packet
		try
		{
			IBBMessage message = codec.decode(rawData);			
			// Traffic is counted only after decoding succeeds; a payload that throws
			// BBProtocolException is logged below and never counted.
			connectionManager.addReadPacket(rawData.length());
			
			// Session already exists
			if (message.getSessionId() != null)
			{
				// Makes the decoded message available to the rest of the chain under the
				// RequestMessage attribute.
				req.setAttribute("RequestMessage", message);
				filterChain.doFilter(req, res);
				
			}
			// New connection attempt
			else if (message.getCommand().equals("connect"))
				handleConnectionHandshake(req, out);

			// Wrong request
			else
				BBLogger.getLogger().warning(String.format("Invalid request: %s, from: %s", message, req.getRemoteHost() ));
		}
		catch (BBProtocolException err)
		{
			// Protocol errors are only logged, and no response body is written for them.
			BBLogger.getLogger().warning("Unexpected protocol exception: " + err.getMessage());
		}
	}
	
	/**
	 * Registers a new BlueBox session with the session manager, and binds a BBClient to it as the
	 * session's bbClient property and in the connection manager under the client's generated id.
	 * It then replies with a connect message carrying that id, which later requests send back to
	 * take the session-id branch of doFilter.
	 */
	private void handleConnectionHandshake(ServletRequest req, PrintWriter out)
	{
		// Create session
		ISession session = bitSwarm.getSessionManager().createBlueBoxSession();
		bitSwarm.getSessionManager().addSession(session);
		
		// Create BBClient and register in manager
		IBBClient client = new BBClient(session, req.getRemoteHost());
		session.setSystemProperty("bbClient", client);
		BBConnectionManager.getInstance().addClient(client.getSessionId(), client);
		
		IBBMessage response = new BBMessage(client.getSessionId(), "connect", null);
		String bbString = codec.encode(response);
		
		out.print(bbString);
		out.flush();
	}
	
}
