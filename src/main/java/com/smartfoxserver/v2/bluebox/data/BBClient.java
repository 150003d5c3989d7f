/*
 * Holds per-connection state for a BlueBox HTTP client: its session, a random session id, activity
 * timestamps, byte counters and a bounded outgoing queue. Producers add messages with
 * enqueueMessage, which also resumes any suspended request. A handler drains the queue with
 * getMessagesInQueue(true). Both sides lock the queue object, so they can run on different
 * threads.
 */
package com.smartfoxserver.v2.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.bluebox.BBConnectionManager;
import com.smartfoxserver.v2.util.MD5;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mortbay.util.ajax.Continuation;

public class BBClient implements IBBClient
{
	/**
	 * enqueueMessage throws once 120 messages are waiting, so the 121st undelivered message fails
	 * until the queue is drained or cleared.
	 */
	private static final int MAX_QUEUE_SIZE = 120;
	private static final SecureRandom RANDOM = new SecureRandom();

	private ISession session;
	private String sessionId;
	/**
	 * Volatile so that a value set on one thread is seen by readers on another without taking the
	 * queue lock.
	 */
	private volatile long lastActivityTime;
	private volatile long lastRequestTime;
	private long creationTime;
	private LinkedList<byte[]> messageOutQueue;
	private String ipAddress;
	private Continuation suspendedRequest;
	private long readBytes;
	private long writtenBytes;
	private IBBConnectionManager connectionManager;
	
	public BBClient(ISession session, String remoteAddress)
	{
		this.session = session;
		this.connectionManager = BBConnectionManager.getInstance();
		this.ipAddress = remoteAddress;
		lastActivityTime = lastRequestTime = creationTime = System.currentTimeMillis();
		// Random part keeps the session id unguessable
		sessionId = MD5.getInstance().getHash(remoteAddress + String.valueOf(creationTime) + RANDOM.nextLong());
		
		// Create queue
		messageOutQueue = new LinkedList<byte[]>();
	}
	
	public void clearMessageQueue()
	{
		synchronized (messageOutQueue)
		{
			messageOutQueue.clear();
		}
	}
	
	public void enqueueMessage(byte[] data)
	{
		// The size check, the append and the counters share one lock with the drain in
		// getMessagesInQueue, so no message is added between that method's copy and its clear. The
		// resume happens only after the lock is released.
		synchronized(messageOutQueue)
		{
			if (messageOutQueue.size() >= MAX_QUEUE_SIZE)
				throw new IllegalStateException("Client HTTP queue limit was reached: " + this.toString() + "(limit=" + MAX_QUEUE_SIZE + ")");
			
			messageOutQueue.addLast(data);
			
			readBytes += data.length;				
			connectionManager.addWrittenPacket(data.length);
		}		

		// Resume suspended request
		if (suspendedRequest != null)
			suspendedRequest.resume();
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public long getLastActivityTime()
	{
		return lastActivityTime;
	}

	public long getLastRequestTime()
	{
		return lastRequestTime;
	}

	
	@Override
	public int getMessageQueueSize()
	{
		return messageOutQueue.size();
	}

	
	public List<byte[]> getMessagesInQueue()
	{
		return getMessagesInQueue(false);
	}

	@Override
	public List<byte[]> getMessagesInQueue(boolean getAndRemove)
	{
		List<byte[]> copyOfQueue = null;
		
		synchronized(messageOutQueue)
		{
			// Returns a new list that callers can iterate while producers keep adding. With
			// getAndRemove, the queue is emptied in the same locked step and the drained sizes are
			// added to writtenBytes; for example, two packets of 10 and 30 bytes add 40.
			copyOfQueue = new ArrayList<byte[]>(messageOutQueue);
			
			if (getAndRemove)
			{
				messageOutQueue.clear();
				
				for (byte[] packet : copyOfQueue)
					writtenBytes += packet.length;
			}	
		}
		
		return copyOfQueue;
	}

	public ISession getSession()
	{
		return session;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public Continuation getSuspendedRequest()
	{
		return suspendedRequest;
	}

	@Override
	public void setLastActivityTime(long value)
	{
		lastActivityTime = value;
	}

	@Override
	public void setLastRequestTime(long value)
	{
		lastRequestTime = value;		
	}

	public long getReadBytes()
	{
		return readBytes;
	}

	public long getWrittenBytes()
	{
		return writtenBytes;
	}
	
	public IPacketQueue getPacketQueue()
	{
		// Built from the queue size at the moment of the call and the 120-entry limit.
		return new BBPacketQueue( getMessageQueueSize(), MAX_QUEUE_SIZE );
	}

	public void setSession(ISession session)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setSuspendedRequest(Continuation cont)
	{
		// Resume the suspended request when a different incoming one replaces it, so that it is
		// answered instead of left to time out
		if (cont != null && suspendedRequest != null && (cont != suspendedRequest))
			suspendedRequest.resume();
		
		// Passing null clears the stored request without resuming it, and passing the same
		// continuation again does not resume it.
		suspendedRequest = cont;
	}

	@Override
	public String toString()
	{
		return String.format("{BBClient - %s, %s}", session, sessionId);
	}
}
