package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;

import org.mortbay.util.ajax.Continuation;

/**
 * Stand-in for the host server: a client connected through BlueBox (HTTP tunnelling); what the
 * server writes to its session waits in its queue until the client's next request.
 */
public interface IBBClient
{
	ISession getSession();
	String getSessionId();
	long getLastRequestTime();
	long getLastActivityTime();
	void setLastRequestTime(long value);
	void setLastActivityTime(long value);
	int getMessageQueueSize();
	IPacketQueue getPacketQueue();
	void enqueueMessage(byte[] data);
	List<byte[]> getMessagesInQueue(boolean getAndRemove);
	void setSuspendedRequest(Continuation continuation);
}
