package com.smartfoxserver.v2.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.buddylist.BuddyProperties;
import com.smartfoxserver.v2.entities.variables.UserVariable;
import com.smartfoxserver.v2.util.IAdminHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host server: a user logged into a Zone through a session.
 */
public class SFSUser implements User
{
	private static final AtomicInteger idGenerator = new AtomicInteger();
	
	private final int id = idGenerator.incrementAndGet();
	private final String name;
	private final ISession session;
	private final long loginTime = System.currentTimeMillis();
	private Zone zone;
	private volatile short privilegeId = 0;
	private volatile boolean connected = true;
	private final Map<String, UserVariable> variables = new HashMap<String, UserVariable>();
	private final List<Room> joinedRooms = new CopyOnWriteArrayList<Room>();
	private final Map<Room, Integer> playerIds = new HashMap<Room, Integer>();
	private final BuddyProperties buddyProperties = new BuddyProperties();
	private IAdminHelper adminHelper;
	
	public SFSUser(String name, ISession session)
	{
		this.name = name;
		this.session = session;
	}
	
	@Override public int getId() { return id; }
	@Override public String getName() { return name; }
	@Override public ISession getSession() { return session; }
	@Override public Zone getZone() { return zone; }
	public void setZone(Zone zone) { this.zone = zone; }
	@Override public boolean isNpc() { return session.getAddress().equals("NO_IP"); }
	@Override public boolean isConnected() { return connected; }
	public void setConnected(boolean connected) { this.connected = connected; }
	@Override public long getLoginTime() { return loginTime; }
	@Override public long getLastRequestTime() { return session.getLastActivityTime(); }
	@Override public short getPrivilegeId() { return privilegeId; }
	@Override public void setPrivilegeId(short id) { this.privilegeId = id; }
	@Override public BuddyProperties getBuddyProperties() { return buddyProperties; }
	@Override public List<Room> getJoinedRooms() { return joinedRooms; }
	
	@Override
	public synchronized UserVariable getVariable(String name)
	{
		return variables.get(name);
	}
	
	public synchronized void setVariable(UserVariable var)
	{
		if (var.isNull())
			variables.remove(var.getName());
		else
			variables.put(var.getName(), var);
	}
	
	@Override
	public synchronized Map<Room, Integer> getPlayerIds()
	{
		return new HashMap<Room, Integer>(playerIds);
	}
	
	synchronized void setPlayerId(Room room, Integer playerId)
	{
		if (playerId == null)
			playerIds.remove(room);
		else
			playerIds.put(room, playerId);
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
		return "( User Name: " + name + ", Id: " + id + ", Sess: " + session.getFullIpAddress() + " )";
	}
}
