package com.smartfoxserver.v2.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.buddylist.BuddyProperties;
import com.smartfoxserver.v2.entities.variables.UserVariable;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server: a user logged into a Zone.
 */
public interface User
{
	int getId();
	String getName();
	ISession getSession();
	Zone getZone();
	boolean isNpc();
	boolean isConnected();
	long getLoginTime();
	long getLastRequestTime();
	short getPrivilegeId();
	void setPrivilegeId(short id);
	UserVariable getVariable(String name);
	List<Room> getJoinedRooms();
	Map<Room, Integer> getPlayerIds();
	BuddyProperties getBuddyProperties();
}
