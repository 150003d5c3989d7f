package com.smartfoxserver.v2.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.buddylist.SFSBuddyListManager;
import com.smartfoxserver.v2.db.SFSDBManager;
import com.smartfoxserver.v2.extensions.ISFSExtension;
import com.smartfoxserver.v2.util.filters.SFSWordFilter;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host server: a Zone, with its Rooms, users and extension.
 */
public interface Zone
{
	int getId();
	String getName();
	boolean isActive();
	int getMaxUsers();
	boolean isEncrypted();
	void setEncrypted(boolean encrypted);
	Room getRoomByName(String name);
	List<Room> getRoomList();
	List<Room> getRoomListFromGroup(String groupId);
	List<String> getGroups();
	User getUserByName(String name);
	Collection<User> getUserList();
	Collection<User> getUsersInGroup(String groupId);
	int getUserCount();
	Collection<ISession> getSessionList();
	ISFSExtension getExtension();
	void setExtension(ISFSExtension extension);
	SFSBuddyListManager getBuddyListManager();
	SFSDBManager getDBManager();
	SFSWordFilter getWordFilter();
}
