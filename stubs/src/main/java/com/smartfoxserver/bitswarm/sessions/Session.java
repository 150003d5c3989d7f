package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.nio.charset.StandardCharsets;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: a client connection. There is no network protocol: what the
 * server writes to the client goes to the session's listener (the console prints it) or to the
 * queue of a BlueBox client.
 */
public class Session implements ISession
{
	private static final AtomicInteger idGenerator = new AtomicInteger();
	private static final SecureRandom random = new SecureRandom();
	
	private final int id = idGenerator.incrementAndGet();
	private final String hashId;
	private final SessionType type;
	private final String address;
	private final int clientPort;
	private final String serverAddress;
	private final int serverPort;
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<String, Object>();
	private volatile BiConsumer<String, ISFSObject> listener;
	private volatile long writtenBytes;
	private volatile long readBytes;
	private volatile long lastActivityTime = System.currentTimeMillis();
	private volatile boolean connected = true;
	
	/**
	 * @param address the client's IP address, "NO_IP" for an NPC
	 */
	public Session(SessionType type, String address, int clientPort, String serverAddress, int serverPort)
	{
		this.type = type;
		this.address = address;
		this.clientPort = clientPort;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.hashId = type == SessionType.VOID ? "---" : String.format("%032x", new java.math.BigInteger(128, random));
	}
	
	@Override public int getId() { return id; }
	@Override public String getHashId() { return hashId; }
	@Override public SessionType getType() { return type; }
	@Override public String getAddress() { return address; }
	@Override public String getFullIpAddress() { return address + ":" + clientPort; }
	@Override public String getServerAddress() { return serverAddress; }
	@Override public String getFullServerIpAddress() { return serverAddress + ":" + serverPort; }
	@Override public int getServerPort() { return serverPort; }
	@Override public Object getSystemProperty(String key) { return systemProperties.get(key); }
	@Override public void setSystemProperty(String key, Object value) { systemProperties.put(key, value); }
	
	/** A BlueBox client's queue; other sessions write at once. */
	@Override
	public IPacketQueue getPacketQueue()
	{
		Object client = getSystemProperty("bbClient");
		return client instanceof IBBClient ? ((IBBClient) client).getPacketQueue() : null;
	}
	@Override public long getWrittenBytes() { return writtenBytes; }
	@Override public long getReadBytes() { return readBytes; }
	/**
	 * A fixed 0 in this stub, which never drops a message, unlike SmartFoxServer, which counts the
	 * messages dropped for the client.
	 */
	@Override public int getDroppedMessages() { return 0; }
	@Override public long getLastActivityTime() { return lastActivityTime; }
	@Override public boolean isConnected() { return connected; }
	
	public void setListener(BiConsumer<String, ISFSObject> listener)
	{
		this.listener = listener;
	}
	
	/**
	 * A message from the client: counts its bytes and the activity time.
	 */
	public synchronized void addReadBytes(int bytes)
	{
		readBytes += bytes;
		lastActivityTime = System.currentTimeMillis();
	}
	
	/**
	 * A message from the server to the client.
	 */
	public synchronized int write(String cmd, ISFSObject params)
	{
		int size = params.toBinary().length + cmd.length();
		writtenBytes += size;
		
		BiConsumer<String, ISFSObject> l = listener;
		if (l != null)
			l.accept(cmd, params);
		else if (type == SessionType.BLUEBOX && getSystemProperty("bbClient") instanceof IBBClient)
		{
			ISFSObject message = new SFSObject();
			message.putUtfString("c", cmd);
			message.putSFSObject("p", params);
			
			try
			{
				((IBBClient) getSystemProperty("bbClient")).enqueueMessage(message.toJson().getBytes(StandardCharsets.UTF_8));
			}
			catch (IllegalStateException e)
			{
				LoggerFactory.getLogger(Session.class).warn("Message dropped: " + e.getMessage());
			}
		}

		
		return size;
	}
	
	public void close()
	{
		connected = false;
	}
}
