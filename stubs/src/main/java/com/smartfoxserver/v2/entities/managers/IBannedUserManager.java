package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.entities.BannedUser;
import com.smartfoxserver.v2.entities.User;

import java.util.List;

/**
 * Stand-in for the host server: the bans of the server.
 */
public interface IBannedUserManager
{
	void banUser(User user, User moderator, int durationMinutes, BanMode mode, String reason, String message, int delaySeconds);
	void banUser(String userName, String zoneName, int durationMinutes, BanMode mode, String reason, String adminName);
	void removeBannedUser(String nameOrAddress, String zoneName, BanMode mode);
	List<BannedUser> getBannedUsersByName(String zoneName);
	List<BannedUser> getBannedUsersByIp();
	boolean isNameBanned(String userName, String zoneName);
	boolean isIpBanned(String address);
}
