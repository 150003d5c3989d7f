/*
 * The stub declares only these getters, while the real Room interface also covers Room variables
 * and user lookups by name.
 */
package com.smartfoxserver.v2.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host server: a Room of a Zone.
 */
public interface Room
{
	int getId();
	String getName();
	String getGroupId();
	Zone getZone();
	User getOwner();
	String getPassword();
	boolean isPasswordProtected();
	int getMaxUsers();
	int getMaxSpectators();
	boolean isGame();
	boolean isEmpty();
	boolean isFull();
	boolean containsUser(User user);
	List<User> getUserList();
	Collection<ISession> getSessionList();
	RoomSize getSize();
	boolean isFlagSet(SFSRoomSettings flag);
	boolean isUseWordsFilter();
	SFSRoomRemoveMode getAutoRemoveMode();
	ISFSExtension getExtension();
	long getLifeTime();
}
