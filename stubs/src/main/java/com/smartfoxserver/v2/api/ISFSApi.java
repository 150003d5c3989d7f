/*
 * Declares only part of the server's API: the library's ISFSApi also has calls such as leaveRoom
 * and sendPublicMessage, so extensions built against it may use methods this stub lacks.
 */
package com.smartfoxserver.v2.api;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.managers.BanMode;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.variables.UserVariable;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSLoginException;
import com.smartfoxserver.v2.exceptions.SFSRoomException;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host server: what extensions may ask of the server.
 */
public interface ISFSApi
{
	User login(ISession session, String userName, String password, String zoneName, ISFSObject params) throws SFSLoginException;
	void disconnectUser(User user);
	void kickUser(User user, User moderator, String message, int delaySeconds);
	void banUser(User user, User moderator, String message, String reason, BanMode mode, int durationMinutes, int delaySeconds);
	boolean checkSecurePassword(ISession session, String originalPass, String encryptedPass);
	
	Room createRoom(Zone zone, CreateRoomSettings settings, User owner, boolean joinIt, Room roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws SFSCreateRoomException;
	void joinRoom(User user, Room room, String password, boolean asSpectator, Room roomToLeave) throws SFSException;
	void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent);
	void changeRoomName(User owner, Room room, String name) throws SFSRoomException;
	void changeRoomPassword(User owner, Room room, String password) throws SFSRoomException;
	void changeRoomCapacity(User owner, Room room, int maxUsers, int maxSpectators) throws SFSRoomException;
	
	void setUserVariables(User user, List<UserVariable> variables);
	List<User> findUsers(Collection<User> users, MatchExpression expression, int limit);
	List<Room> findRooms(Collection<Room> rooms, MatchExpression expression, int limit);
	
	void sendAdminMessage(User sender, String message, ISFSObject params, Collection<ISession> recipients);
	void sendExtensionResponse(String cmd, ISFSObject params, List<User> recipients);
	void sendExtensionResponse(String cmd, ISFSObject params, List<User> recipients, Room room, boolean useUDP);
	ISFSResponseApi getResponseAPI();
}
