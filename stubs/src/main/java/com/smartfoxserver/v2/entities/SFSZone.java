package com.smartfoxserver.v2.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.buddylist.SFSBuddyListManager;
import com.smartfoxserver.v2.db.SFSDBManager;
import com.smartfoxserver.v2.extensions.ISFSExtension;
import com.smartfoxserver.v2.util.IAdminHelper;
import com.smartfoxserver.v2.util.filters.SFSWordFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host server: a Zone, holding its Rooms and logged-in users in memory.
 */
public class SFSZone implements Zone
{
	private final int id;
	private final String name;
	private volatile int maxUsers;
	private volatile boolean encrypted;
	private volatile ISFSExtension extension;
	private final List<Room> rooms = new CopyOnWriteArrayList<Room>();
	private final Map<String, User> usersByName = new ConcurrentHashMap<String, User>();
	private final SFSBuddyListManager buddyListManager;
	private final SFSDBManager dbManager = new SFSDBManager();
	private final SFSWordFilter wordFilter = new SFSWordFilter();
	private IAdminHelper adminHelper;
	
	public SFSZone(int id, String name, int maxUsers, boolean buddyListActive)
	{
		this.id = id;
		this.name = name;
		this.maxUsers = maxUsers;
		this.buddyListManager = new SFSBuddyListManager(buddyListActive);
	}
	
	@Override public int getId() { return id; }
	@Override public String getName() { return name; }
	/**
	 * Always true in this stub, whereas a SmartFoxServer Zone can be deactivated and then reports
	 * false.
	 */
	@Override public boolean isActive() { return true; }
	@Override public int getMaxUsers() { return maxUsers; }
	public void setMaxUsers(int maxUsers) { this.maxUsers = maxUsers; }
	@Override public boolean isEncrypted() { return encrypted; }
	@Override public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
	@Override public ISFSExtension getExtension() { return extension; }
	@Override public void setExtension(ISFSExtension extension) { this.extension = extension; }
	@Override public SFSBuddyListManager getBuddyListManager() { return buddyListManager; }
	@Override public SFSDBManager getDBManager() { return dbManager; }
	@Override public SFSWordFilter getWordFilter() { return wordFilter; }
	
	@Override
	public Room getRoomByName(String name)
	{
		for (Room room : rooms)
		{
			if (room.getName().equals(name))
				return room;
		}
		
		return null;
	}
	
	@Override
	public List<Room> getRoomList()
	{
		return new ArrayList<Room>(rooms);
	}
	
	@Override
	public List<Room> getRoomListFromGroup(String groupId)
	{
		List<Room> list = new ArrayList<Room>();
		for (Room room : rooms)
		{
			if (room.getGroupId().equals(groupId))
				list.add(room);
		}
		return list;
	}
	
	@Override
	public List<String> getGroups()
	{
		Set<String> groups = new LinkedHashSet<String>();
		for (Room room : rooms)
			groups.add(room.getGroupId());
		return new ArrayList<String>(groups);
	}
	
	@Override public User getUserByName(String name) { return usersByName.get(name); }
	@Override public Collection<User> getUserList() { return new ArrayList<User>(usersByName.values()); }
	@Override public int getUserCount() { return usersByName.size(); }
	
	@Override
	public Collection<User> getUsersInGroup(String groupId)
	{
		Set<User> users = new LinkedHashSet<User>();
		for (Room room : getRoomListFromGroup(groupId))
			users.addAll(room.getUserList());
		return users;
	}
	
	@Override
	public Collection<ISession> getSessionList()
	{
		List<ISession> sessions = new ArrayList<ISession>();
		for (User user : usersByName.values())
			sessions.add(user.getSession());
		return sessions;
	}
	
	public void addRoom(Room room)
	{
		if (getRoomByName(room.getName()) != null)
			throw new IllegalArgumentException("A Room called '" + room.getName() + "' already exists in Zone " + name);
		
		((SFSRoom) room).setZone(this);
		rooms.add(room);
	}
	
	public void removeRoom(Room room)
	{
		rooms.remove(room);
	}
	
	/**
	 * The user is added without comparing the user count to maxUsers, unlike SmartFoxServer, which
	 * refuses a login once the Zone already holds its maximum of users.
	 */
	public void addUser(User user)
	{
		((SFSUser) user).setZone(this);
		usersByName.put(user.getName(), user);
	}
	
	public void removeUser(User user)
	{
		usersByName.remove(user.getName(), user);
		
		for (Room room : rooms)
			((SFSRoom) room).removeUser(user);
	}
	
	public IAdminHelper getAdminHelper()
	{
		return adminHelper;
	}
	
	public void setAdminHelper(IAdminHelper adminHelper)
	{
		this.adminHelper = adminHelper;
	}
	
	@Override
	public String toString()
	{
		return "{ Zone: " + name + " }";
	}
}
