package com.smartfoxserver.bitswarm.sessions;

/**
 * Stand-in for the host server: a client connection.
 */
public interface ISession
{
	int getId();
	String getHashId();
	SessionType getType();
	String getAddress();
	String getFullIpAddress();
	String getServerAddress();
	String getFullServerIpAddress();
	int getServerPort();
	Object getSystemProperty(String key);
	void setSystemProperty(String key, Object value);
	IPacketQueue getPacketQueue();
	long getWrittenBytes();
	long getReadBytes();
	int getDroppedMessages();
	long getLastActivityTime();
	boolean isConnected();
}
