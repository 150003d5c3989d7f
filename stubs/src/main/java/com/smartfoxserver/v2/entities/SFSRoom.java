package com.smartfoxserver.v2.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.extensions.ISFSExtension;
import com.smartfoxserver.v2.util.IAdminHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host server: a Room and the users in it (players and spectators).
 */
public class SFSRoom implements Room
{
	private static final AtomicInteger idGenerator = new AtomicInteger();
	
	private final int id = idGenerator.incrementAndGet();
	private final long createdTime = System.currentTimeMillis();
	private volatile String name;
	private String groupId = "default";
	private Zone zone;
	private User owner;
	private volatile String password = "";
	private volatile int maxUsers = 20;
	private volatile int maxSpectators = 0;
	private boolean game;
	private SFSRoomRemoveMode autoRemoveMode = SFSRoomRemoveMode.DEFAULT;
	private Set<SFSRoomSettings> flags = EnumSet.noneOf(SFSRoomSettings.class);
	private ISFSExtension extension;
	private final List<User> players = new CopyOnWriteArrayList<User>();
	private final List<User> spectators = new CopyOnWriteArrayList<User>();
	private IAdminHelper adminHelper;
	
	public SFSRoom(String name)
	{
		this.name = name;
	}
	
	@Override public int getId() { return id; }
	@Override public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@Override public String getGroupId() { return groupId; }
	public void setGroupId(String groupId) { this.groupId = groupId; }
	@Override public Zone getZone() { return zone; }
	public void setZone(Zone zone) { this.zone = zone; }
	@Override public User getOwner() { return owner; }
	public void setOwner(User owner) { this.owner = owner; }
	@Override public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password == null ? "" : password; }
	@Override public boolean isPasswordProtected() { return !password.equals(""); }
	@Override public int getMaxUsers() { return maxUsers; }
	public void setMaxUsers(int maxUsers) { this.maxUsers = maxUsers; }
	@Override public int getMaxSpectators() { return maxSpectators; }
	public void setMaxSpectators(int maxSpectators) { this.maxSpectators = maxSpectators; }
	@Override public boolean isGame() { return game; }
	public void setGame(boolean game) { this.game = game; }
	/** Rooms here have no words filter of their own. */
	@Override public boolean isUseWordsFilter() { return false; }
	@Override public SFSRoomRemoveMode getAutoRemoveMode() { return autoRemoveMode; }
	public void setAutoRemoveMode(SFSRoomRemoveMode mode) { this.autoRemoveMode = mode; }
	@Override public boolean isFlagSet(SFSRoomSettings flag) { return flags.contains(flag); }
	public void setFlags(Set<SFSRoomSettings> flags) { this.flags = flags == null ? EnumSet.noneOf(SFSRoomSettings.class) : EnumSet.copyOf(flags); }
	@Override public ISFSExtension getExtension() { return extension; }
	public void setExtension(ISFSExtension extension) { this.extension = extension; }
	@Override public long getLifeTime() { return System.currentTimeMillis() - createdTime; }
	
	@Override public boolean isEmpty() { return players.isEmpty() && spectators.isEmpty(); }
	@Override public boolean isFull() { return players.size() >= maxUsers; }
	@Override public boolean containsUser(User user) { return players.contains(user) || spectators.contains(user); }
	@Override public RoomSize getSize() { return new RoomSize(players.size(), spectators.size()); }
	
	@Override
	public List<User> getUserList()
	{
		List<User> users = new ArrayList<User>(players);
		users.addAll(spectators);
		return users;
	}
	
	@Override
	public Collection<ISession> getSessionList()
	{
		List<ISession> sessions = new ArrayList<ISession>();
		for (User user : getUserList())
			sessions.add(user.getSession());
		return sessions;
	}
	
	public void addUser(User user, boolean asSpectator)
	{
		if (asSpectator)
			spectators.add(user);
		else
		{
			players.add(user);
			
			// The player id here is the player count after adding. With players 1 and 2, if 1
			// leaves, the next player also gets 2. The real server gives the lowest free id
			// instead.
			if (game)
				((SFSUser) user).setPlayerId(this, players.size());
		}
	}
	
	public void removeUser(User user)
	{
		players.remove(user);
		spectators.remove(user);
		((SFSUser) user).setPlayerId(this, null);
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
		return "[ Room: " + name + ", Id: " + id + ", Group: " + groupId + ", isGame: " + game + " ]";
	}
}
