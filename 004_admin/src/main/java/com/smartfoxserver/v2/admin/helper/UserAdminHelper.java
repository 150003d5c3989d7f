/*
 * Presents a User's admin fields as display strings and lists, built on each call from the user's
 * session, zone and buddy list manager. NPC users are recognised by session markers (a "NO_IP"
 * address, a "---" hash id or the NPC flag) and are labelled "[npc]" instead of showing real data.
 * Buddy data falls back to an empty list or a placeholder object when the zone's buddy list
 * manager is inactive.
 */
package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.v2.buddylist.Buddy;
import com.smartfoxserver.v2.buddylist.BuddyList;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.util.IAdminHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Facade object for admin fields of a User that are built-up on the fly
 *
 */
public class UserAdminHelper implements IAdminHelper
{
	private User user;
	
	public UserAdminHelper(User user)
	{
		this.user = user;
	}
	
	public void setPrivilegeId(Object value)
	{
		// The value must be an Integer, and it is narrowed to a short, so values outside the short
		// range wrap around.
		Short id = ((Integer)value).shortValue();
		user.setPrivilegeId(id);
	}
	
	public String getIpAddress()
	{
		// NPC sessions carry the "NO_IP" address, so no client/server pair is shown for them.
		if (user.getSession().getAddress().equals("NO_IP"))
			return "--- [npc]";
		
		String clientIp = user.getSession().getFullIpAddress();
		String serverIp = user.getSession().getFullServerIpAddress();
		
		return clientIp + " <---> " + serverIp;
	}
	
	public String getSessionHashId()
	{
		String sessionHashId = user.getSession().getHashId();
		if (sessionHashId.equals("---"))
		{
			sessionHashId += " [npc]";
		}
		
		return sessionHashId;
	}
	
	public String getClientInfo()
	{
		Object info = user.getSession().getSystemProperty("ClientType");
		
		if (info != null)
		{
			String infoString = info.toString();
			return infoString;
		}
		else if (user.isNpc()) return "--- [npc]";
		else return "Unknown";
	}
	
	public String getLoginTime()
	{
		Long loginTime = user.getLoginTime();
		
		// Human readable date
		Date date = new Date(loginTime);
		// The pattern formats in the JVM's default time zone and appends its offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
		
		return sdf.format(date);
	}
	
	public String getLastRequestTime()
	{
		Long now = System.currentTimeMillis();
		Long last = user.getLastRequestTime();
		
		// Shows elapsed time as h:mm:ss, with partial seconds dropped by the long division. For
		// example, 3,725,000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, shown as "1:02:05";
		// hours are not padded.
		int secs = (int) Math.round((now - last) / 1000);
		
		int mins = (int) Math.floor(secs / 60);
		secs = secs - (mins * 60);
		
		int hours = (int) Math.floor(mins / 60);
		mins = mins - (hours * 60);
		
		return hours + ":" + (mins > 9 ? mins : "0" + mins) + ":" + (secs > 9 ? secs : "0" + secs);
	}

	public List<PlayerIdsByRoom> getPlayerIds()
	{
		// Flattens the per-room player id map into name/id pairs.
		Iterator<Map.Entry<Room, Integer>> it = user.getPlayerIds().entrySet().iterator();
		List<PlayerIdsByRoom> list = new ArrayList<PlayerIdsByRoom>();
		
		while (it.hasNext())
		{
			Map.Entry<Room, Integer> pairs = it.next();
			
			list.add(new UserAdminHelper.PlayerIdsByRoom(pairs.getKey().getName(), pairs.getValue()));
			
		}
		
		return list;
	}
	
	public Object getBuddyProperties()
	{
		
		return user.getZone().getBuddyListManager().isActive() ? user.getBuddyProperties() : new FakeNullBuddyProperties();
	}
	
	public List<Buddy> getBuddyList()
	{
		if (user.getZone().getBuddyListManager().isActive())
		{
			BuddyList list = user.getZone().getBuddyListManager().getBuddyList(user.getName());
			
			// A missing list and a list with null buddies both fall through to a new empty list.
			if (list != null && list.getBuddies() != null)
				return list.getBuddies();
		}
		
		return new ArrayList<Buddy>();
	}
	
	public static final class PlayerIdsByRoom
	{
		public String roomName;
		public int playerId;
		
		public PlayerIdsByRoom(String roomName, int playerId)
		{
			this.roomName = roomName;
			this.playerId = playerId;
		}
	}
}
