package com.smartfoxserver.v2.api;

import com.smartfoxserver.v2.entities.SFSRoomRemoveMode;
import com.smartfoxserver.v2.entities.SFSRoomSettings;

import java.util.Set;

/**
 * Stand-in for the host server: what a Room created at run time is like.
 */
public class CreateRoomSettings
{
	private String name;
	private String groupId = "default";
	private String password = "";
	private int maxUsers = 20;
	private int maxSpectators = 0;
	private int maxVariablesAllowed = 5;
	private boolean game;
	private SFSRoomRemoveMode autoRemoveMode = SFSRoomRemoveMode.DEFAULT;
	private Set<SFSRoomSettings> roomSettings;
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getGroupId() { return groupId; }
	public void setGroupId(String groupId) { this.groupId = groupId; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getMaxUsers() { return maxUsers; }
	public void setMaxUsers(int maxUsers) { this.maxUsers = maxUsers; }
	public int getMaxSpectators() { return maxSpectators; }
	public void setMaxSpectators(int maxSpectators) { this.maxSpectators = maxSpectators; }
	/**
	 * Without a getter here, createRoom never reads this value, so it has no effect; the library's
	 * CreateRoomSettings also has getMaxVariablesAllowed, and the server caps a Room's variables
	 * with it.
	 */
	public void setMaxVariablesAllowed(int maxVariablesAllowed) { this.maxVariablesAllowed = maxVariablesAllowed; }
	public boolean isGame() { return game; }
	public void setGame(boolean game) { this.game = game; }
	public SFSRoomRemoveMode getAutoRemoveMode() { return autoRemoveMode; }
	public void setAutoRemoveMode(SFSRoomRemoveMode autoRemoveMode) { this.autoRemoveMode = autoRemoveMode; }
	public Set<SFSRoomSettings> getRoomSettings() { return roomSettings; }
	public void setRoomSettings(Set<SFSRoomSettings> roomSettings) { this.roomSettings = roomSettings; }
}
