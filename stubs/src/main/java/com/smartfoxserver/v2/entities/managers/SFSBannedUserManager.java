package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.api.SFSApi;
import com.smartfoxserver.v2.entities.BannedUser;
import com.smartfoxserver.v2.entities.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: the bans, held in memory. A banned user who is online gets the
 * message, then is disconnected after the delay.
 */
public class SFSBannedUserManager implements IBannedUserManager
{
	/**
	 * The bans are lost when the server stops, unlike SmartFoxServer, which saves its ban list.
	 */
	private final List<BannedUser> bans = new CopyOnWriteArrayList<BannedUser>();
	
	@Override
	public void banUser(User user, User moderator, int durationMinutes, BanMode mode, String reason, String message, int delaySeconds)
	{
		String by = moderator == null ? "server" : moderator.getName();
		bans.add(new BannedUser(user.getName(), user.getSession().getAddress(), user.getZone().getName(), mode, durationMinutes, reason, by));
		LoggerFactory.getLogger(SFSBannedUserManager.class).info("User banned: " + user + ", mode: " + mode + ", by: " + by);
		
		SFSApi api = (SFSApi) SmartFoxServer.getInstance().getAPIManager().getSFSApi();
		
		if (message != null && !message.equals(""))
			api.sendModeratorMessage(moderator, message, user);
		
		SmartFoxServer.getInstance().getTaskScheduler().schedule(() -> api.disconnectUser(user), Math.max(0, delaySeconds), TimeUnit.SECONDS);
	}
	
	@Override
	public void banUser(String userName, String zoneName, int durationMinutes, BanMode mode, String reason, String adminName)
	{
		bans.add(new BannedUser(userName, null, zoneName, mode, durationMinutes, reason, adminName));
		LoggerFactory.getLogger(SFSBannedUserManager.class).info("User name banned: " + userName + " in Zone " + zoneName + ", by: " + adminName);
	}
	
	@Override
	public void removeBannedUser(String nameOrAddress, String zoneName, BanMode mode)
	{
		for (BannedUser ban : bans)
		{
			if (ban.getMode() != mode)
				continue;
			
			if (mode == BanMode.BY_NAME ? ban.getName().equals(nameOrAddress) && ban.getZone().equals(zoneName) : nameOrAddress.equals(ban.getIpAddress()))
				bans.remove(ban);
		}
	}
	
	@Override
	public List<BannedUser> getBannedUsersByName(String zoneName)
	{
		List<BannedUser> list = new ArrayList<BannedUser>();
		for (BannedUser ban : bans)
		{
			if (ban.getMode() == BanMode.BY_NAME && ban.getZone().equals(zoneName))
				list.add(ban);
		}
		return list;
	}
	
	@Override
	public List<BannedUser> getBannedUsersByIp()
	{
		List<BannedUser> list = new ArrayList<BannedUser>();
		for (BannedUser ban : bans)
		{
			if (ban.getMode() == BanMode.BY_ADDRESS)
				list.add(ban);
		}
		return list;
	}
	
	@Override
	public boolean isNameBanned(String userName, String zoneName)
	{
		for (BannedUser ban : getBannedUsersByName(zoneName))
		{
			if (ban.getName().equals(userName) && !ban.isExpired())
				return true;
		}
		return false;
	}
	
	@Override
	public boolean isIpBanned(String address)
	{
		for (BannedUser ban : getBannedUsersByIp())
		{
			if (address.equals(ban.getIpAddress()) && !ban.isExpired())
				return true;
		}
		return false;
	}
}
