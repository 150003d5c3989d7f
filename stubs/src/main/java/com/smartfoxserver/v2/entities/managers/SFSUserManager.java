package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.entities.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host server: the users logged in, in any Zone.
 */
public class SFSUserManager
{
	private final List<User> users = new CopyOnWriteArrayList<User>();
	
	public void addUser(User user) { users.add(user); }
	public void removeUser(User user) { users.remove(user); }
	public List<User> getAllUsers() { return new ArrayList<User>(users); }
	public int getUserCount() { return users.size(); }
	
	public int getNPCCount()
	{
		int count = 0;
		for (User user : users)
		{
			if (user.isNpc())
				count++;
		}
		return count;
	}
	
	public User getUserBySession(ISession session)
	{
		for (User user : users)
		{
			if (user.getSession() == session)
				return user;
		}
		return null;
	}
}
