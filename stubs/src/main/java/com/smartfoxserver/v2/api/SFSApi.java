package com.smartfoxserver.v2.api;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.SFSRoom;
import com.smartfoxserver.v2.entities.SFSUser;
import com.smartfoxserver.v2.entities.SFSZone;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.BanMode;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.variables.UserVariable;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.exceptions.SFSErrorCode;
import com.smartfoxserver.v2.exceptions.SFSErrorData;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSLoginException;
import com.smartfoxserver.v2.exceptions.SFSRoomException;
import com.smartfoxserver.v2.game.SFSGame;
import com.smartfoxserver.v2.util.MD5;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: the server API, working on the Zones, Rooms, users and sessions the
 * stand-in holds in memory. What the server tells a client is written to the client's session.
 */
public class SFSApi implements ISFSApi, ISFSResponseApi
{
	private final Logger log = LoggerFactory.getLogger(SFSApi.class);
	
	private SmartFoxServer sfs()
	{
		return SmartFoxServer.getInstance();
	}
	
	// ---- Users --------------------------------------------------------------------------------
	
	@Override
	public User login(ISession session, String userName, String password, String zoneName, ISFSObject params) throws SFSLoginException
	{
		Zone zone = sfs().getZoneManager().getZoneByName(zoneName);
		
		if (zone == null)
			throw refusal("Zone '" + zoneName + "' does not exist", SFSErrorCode.LOGIN_BAD_ZONENAME);
		
		if (sfs().getBannedUserManager().isIpBanned(session.getAddress()))
			throw refusal("Login refused to '" + userName + "': banned IP address " + session.getAddress(), SFSErrorCode.LOGIN_BANNED_IP);
		
		if (sfs().getBannedUserManager().isNameBanned(userName, zoneName))
			throw refusal("Login refused to '" + userName + "': banned user name in Zone " + zoneName, SFSErrorCode.LOGIN_BANNED_USER);
		
		if (zone.getUserByName(userName) != null)
			throw refusal("Login refused to '" + userName + "': already logged in", SFSErrorCode.LOGIN_ALREADY_LOGGED);
		
		if (zone.getUserCount() >= zone.getMaxUsers())
			throw refusal("Login refused to '" + userName + "': Zone " + zoneName + " is full", SFSErrorCode.LOGIN_ZONE_FULL);
		
		ISFSObject outData = new SFSObject();
		
		try
		{
			sfs().getEventManager().dispatchEvent(new SFSEvent(SFSEventType.USER_LOGIN, SFSEventParam.ZONE, zone, SFSEventParam.SESSION, session,
				SFSEventParam.LOGIN_NAME, userName, SFSEventParam.LOGIN_PASSWORD, password,
				SFSEventParam.LOGIN_IN_DATA, params == null ? new SFSObject() : params, SFSEventParam.LOGIN_OUT_DATA, outData), zone);
		}
		catch (SFSLoginException e)
		{
			log.info("Login refused: " + e.getMessage());
			throw e;
		}
		catch (Exception e)
		{
			log.warn("Login failed: " + e, e);
			throw refusal("Login failed: " + e.getMessage(), SFSErrorCode.GENERIC_ERROR);
		}
		
		SFSUser user = new SFSUser(userName, session);
		((SFSZone) zone).addUser(user);
		sfs().getUserManager().addUser(user);
		log.info("User login: " + zone + ", " + user + ", Type: " + (session.getSystemProperty("ClientType") == null ? "unknown" : session.getSystemProperty("ClientType")));
		
		ISFSObject reply = new SFSObject();
		reply.putUtfString("zone", zoneName);
		reply.putUtfString("user", userName);
		reply.putInt("id", user.getId());
		reply.putSFSObject("data", outData);
		write(session, "login", reply);
		
		dispatch(new SFSEvent(SFSEventType.USER_JOIN_ZONE, SFSEventParam.ZONE, zone, SFSEventParam.USER, user), zone);
		return user;
	}
	
	private SFSLoginException refusal(String message, SFSErrorCode code)
	{
		SFSErrorData data = new SFSErrorData(code);
		return new SFSLoginException(message, data);
	}
	
	@Override
	public void disconnectUser(User user)
	{
		leaveZone(user);
		
		if (user.getSession() instanceof Session)
			((Session) user.getSession()).close();
		
		sfs().getSessionManager().removeSession(user.getSession());
	}
	
	private void leaveZone(User user)
	{
		if (!user.isConnected())
			return;
		
		Zone zone = user.getZone();
		List<Room> rooms = new ArrayList<Room>(user.getJoinedRooms());
		
		((SFSUser) user).setConnected(false);
		((SFSZone) zone).removeUser(user);
		user.getJoinedRooms().clear();
		sfs().getUserManager().removeUser(user);
		
		log.info("User disconnected: " + zone + ", " + user + ", SessionLen: " + (System.currentTimeMillis() - user.getLoginTime()) / 1000 + ", Type: " + (user.getSession().getSystemProperty("ClientType") == null ? "unknown" : user.getSession().getSystemProperty("ClientType")));
		
		for (Room room : rooms)
			removeWhenEmpty(room);
		
		dispatch(new SFSEvent(SFSEventType.USER_DISCONNECT, SFSEventParam.ZONE, zone, SFSEventParam.USER, user, SFSEventParam.SESSION, user.getSession()), zone);
	}
	
	@Override
	public void kickUser(User user, User moderator, String message, int delaySeconds)
	{
		if (message != null && !message.equals(""))
			sendModeratorMessage(moderator, message, user);
		
		log.info("User kicked: " + user + (moderator != null ? " by " + moderator.getName() : ""));
		sfs().getTaskScheduler().schedule(() -> disconnectUser(user), Math.max(0, delaySeconds), TimeUnit.SECONDS);
	}
	
	@Override
	public void banUser(User user, User moderator, String message, String reason, BanMode mode, int durationMinutes, int delaySeconds)
	{
		sfs().getBannedUserManager().banUser(user, moderator, durationMinutes, mode, reason, message, delaySeconds);
	}
	
	/**
	 * The client sends MD5(session hash id + password), so the clear password never travels.
	 */
	@Override
	public boolean checkSecurePassword(ISession session, String originalPass, String encryptedPass)
	{
		if (originalPass == null || encryptedPass == null)
			return false;
		
		return MD5.getInstance().getHash(session.getHashId() + originalPass).equalsIgnoreCase(encryptedPass);
	}
	
	public void sendModeratorMessage(User sender, String message, User recipient)
	{
		ISFSObject params = new SFSObject();
		params.putUtfString("message", message);
		params.putUtfString("sender", sender == null ? "" : sender.getName());
		write(recipient.getSession(), "moderatorMessage", params);
	}
	
	// ---- Rooms --------------------------------------------------------------------------------
	
	@Override
	public Room createRoom(Zone zone, CreateRoomSettings settings, User owner, boolean joinIt, Room roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws SFSCreateRoomException
	{
		if (settings.getName() == null || settings.getName().trim().equals(""))
			throw new SFSCreateRoomException("Room name can't be empty", new SFSErrorData(SFSErrorCode.ROOM_NAME_BAD_SIZE));
		
		if (zone.getRoomByName(settings.getName()) != null)
			throw new SFSCreateRoomException("A Room called '" + settings.getName() + "' already exists in " + zone, new SFSErrorData(SFSErrorCode.ROOM_DUPLICATE_NAME));
		
		SFSRoom room = settings.isGame() ? new SFSGame(settings.getName()) : new SFSRoom(settings.getName());
		room.setGroupId(settings.getGroupId());
		room.setPassword(settings.getPassword());
		room.setMaxUsers(settings.getMaxUsers());
		room.setMaxSpectators(settings.getMaxSpectators());
		room.setAutoRemoveMode(settings.getAutoRemoveMode());
		room.setFlags(settings.getRoomSettings());
		room.setOwner(owner);
		((SFSZone) zone).addRoom(room);
		
		log.info("Room created: " + zone + ", " + room);
		
		if (fireClientEvent)
			notifyRoomAdded(room);
		
		if (fireServerEvent)
			dispatch(new SFSEvent(SFSEventType.ROOM_ADDED, SFSEventParam.ZONE, zone, SFSEventParam.ROOM, room), zone);
		
		if (joinIt && owner != null)
		{
			try
			{
				joinRoom(owner, room, settings.getPassword(), false, roomToLeave);
			}
			catch (SFSException e)
			{
				log.warn("Room creator could not join: " + e.getMessage());
			}
		}
		
		return room;
	}
	
	@Override
	public void joinRoom(User user, Room room, String password, boolean asSpectator, Room roomToLeave) throws SFSException
	{
		if (room == null)
			throw new SFSException("Room join failed for " + user.getName() + ": the Room does not exist");
		
		if (room.isPasswordProtected() && !room.getPassword().equals(password))
			throw new SFSException("Room join failed for " + user.getName() + ": wrong password for " + room.getName());
		
		// Spectators skip the capacity check entirely, so any number can join; the server refuses
		// a spectator once the Room's spectator slots are full.
		if (!asSpectator && room.isFull())
			throw new SFSException("Room join failed for " + user.getName() + ": " + room.getName() + " is full");
		
		if (roomToLeave != null)
			leaveRoom(user, roomToLeave);
		
		((SFSRoom) room).addUser(user, asSpectator);
		user.getJoinedRooms().add(room);
		
		log.info("Room joined: " + room.getZone() + ", " + room + ", " + user);
		
		ISFSObject params = new SFSObject();
		params.putUtfString("room", room.getName());
		write(user.getSession(), "joinRoom", params);
		
		dispatch(new SFSEvent(SFSEventType.USER_JOIN_ROOM, SFSEventParam.ZONE, room.getZone(), SFSEventParam.ROOM, room, SFSEventParam.USER, user), room.getZone());
	}
	
	public void leaveRoom(User user, Room room)
	{
		((SFSRoom) room).removeUser(user);
		user.getJoinedRooms().remove(room);
		dispatch(new SFSEvent(SFSEventType.USER_LEAVE_ROOM, SFSEventParam.ZONE, room.getZone(), SFSEventParam.ROOM, room, SFSEventParam.USER, user), room.getZone());
		removeWhenEmpty(room);
	}
	
	/**
	 * Only Rooms with an owner are removed, and each such Room goes once it is empty unless its
	 * mode is NEVER_REMOVE, whether or not the creator is still connected; the server tells the
	 * modes apart and, in DEFAULT mode, keeps a non-game Room until its creator has left as well.
	 */
	private void removeWhenEmpty(Room room)
	{
		if (room.isEmpty() && room.getOwner() != null && room.getAutoRemoveMode() != com.smartfoxserver.v2.entities.SFSRoomRemoveMode.NEVER_REMOVE)
			removeRoom(room, true, true);
	}
	
	@Override
	public void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent)
	{
		Zone zone = room.getZone();
		((SFSZone) zone).removeRoom(room);
		SmartFoxServer.getInstance().getExtensionManager().destroyExtension(room.getExtension());
		
		for (User user : room.getUserList())
		{
			((SFSRoom) room).removeUser(user);
			user.getJoinedRooms().remove(room);
		}
		
		log.info("Room removed: " + zone + ", " + room + ", Duration: " + room.getLifeTime() / 1000);
		
		if (fireClientEvent)
		{
			ISFSObject params = new SFSObject();
			params.putUtfString("room", room.getName());
			for (ISession session : zone.getSessionList())
				write(session, "roomRemove", params);
		}
		
		if (fireServerEvent)
			dispatch(new SFSEvent(SFSEventType.ROOM_REMOVED, SFSEventParam.ZONE, zone, SFSEventParam.ROOM, room), zone);
	}
	
	/**
	 * The owner argument is ignored here and in changeRoomPassword and changeRoomCapacity, so any
	 * caller can change any Room, and no client is told of the change; the server checks that a
	 * non-null owner really owns the Room and notifies the Room's clients.
	 */
	@Override
	public void changeRoomName(User owner, Room room, String name) throws SFSRoomException
	{
		if (name == null || name.trim().equals(""))
			throw new SFSRoomException("Room name can't be empty", new SFSErrorData(SFSErrorCode.ROOM_NAME_BAD_SIZE));
		
		Room other = room.getZone().getRoomByName(name);
		if (other != null && other != room)
			throw new SFSRoomException("A Room called '" + name + "' already exists", new SFSErrorData(SFSErrorCode.ROOM_DUPLICATE_NAME));
		
		((SFSRoom) room).setName(name);
	}
	
	@Override
	public void changeRoomPassword(User owner, Room room, String password) throws SFSRoomException
	{
		((SFSRoom) room).setPassword(password);
	}
	
	@Override
	public void changeRoomCapacity(User owner, Room room, int maxUsers, int maxSpectators) throws SFSRoomException
	{
		if (maxUsers < 1 || maxSpectators < 0)
			throw new SFSRoomException("Invalid Room capacity: " + maxUsers + " users, " + maxSpectators + " spectators");
		
		if (maxUsers < room.getSize().getUserCount())
			throw new SFSRoomException("Room " + room.getName() + " has more users than " + maxUsers);
		
		((SFSRoom) room).setMaxUsers(maxUsers);
		((SFSRoom) room).setMaxSpectators(maxSpectators);
	}
	
	// ---- Variables and searches ---------------------------------------------------------------
	
	@Override
	public void setUserVariables(User user, List<UserVariable> variables)
	{
		// The variables are only stored and announced to server-side handlers; nothing is written
		// to any client, while the server also sends the update to the users who can see this
		// user.
		for (UserVariable var : variables)
			((SFSUser) user).setVariable(var);
		
		dispatch(new SFSEvent(SFSEventType.USER_VARIABLES_UPDATE, SFSEventParam.ZONE, user.getZone(), SFSEventParam.USER, user, SFSEventParam.VARIABLES, variables), user.getZone());
	}
	
	@Override
	public List<User> findUsers(Collection<User> users, MatchExpression expression, int limit)
	{
		List<User> found = new ArrayList<User>();
		
		for (User user : users)
		{
			if (limit > 0 && found.size() >= limit)
				break;
			
			if (expression.matches(user))
				found.add(user);
		}
		
		return found;
	}
	
	@Override
	public List<Room> findRooms(Collection<Room> rooms, MatchExpression expression, int limit)
	{
		List<Room> found = new ArrayList<Room>();
		
		for (Room room : rooms)
		{
			if (limit > 0 && found.size() >= limit)
				break;
			
			if (expression.matches(room))
				found.add(room);
		}
		
		return found;
	}
	
	// ---- Messages -----------------------------------------------------------------------------
	
	@Override
	public void sendAdminMessage(User sender, String message, ISFSObject params, Collection<ISession> recipients)
	{
		ISFSObject msg = new SFSObject();
		msg.putUtfString("message", message);
		
		if (params != null)
			msg.putSFSObject("params", params);
		
		for (ISession session : recipients)
			write(session, "adminMessage", msg);
	}
	
	@Override
	public void sendExtensionResponse(String cmd, ISFSObject params, List<User> recipients)
	{
		for (User user : recipients)
			write(user.getSession(), cmd, params == null ? new SFSObject() : params);
	}
	
	/** No UDP and no Room scope here: the same as the plain form. */
	@Override
	public void sendExtensionResponse(String cmd, ISFSObject params, List<User> recipients, Room room, boolean useUDP)
	{
		sendExtensionResponse(cmd, params, recipients);
	}
	
	@Override
	public ISFSResponseApi getResponseAPI()
	{
		return this;
	}
	
	@Override
	public void notifyRoomAdded(Room room)
	{
		ISFSObject params = new SFSObject();
		params.putUtfString("room", room.getName());
		
		for (ISession session : room.getZone().getSessionList())
			write(session, "roomAdd", params);
	}
	
	/**
	 * Writes a message to a client and counts it in the server's traffic.
	 */
	public void write(ISession session, String cmd, ISFSObject params)
	{
		if (session instanceof Session && session.isConnected())
			sfs().getStatsManager().addOutgoing(((Session) session).write(cmd, params));
	}
	
	private void dispatch(SFSEvent event, Zone zone)
	{
		try
		{
			sfs().getEventManager().dispatchEvent(event, zone);
		}
		catch (Exception e)
		{
			log.warn("Error in " + event.getType() + " event handler: " + e, e);
		}
	}
}
