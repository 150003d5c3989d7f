/*
 * Exposes one User's session and buddy data to the admin tool as display-ready values, and lets
 * the tool change the user's privilege. Most getters read the user's session and tag NPC users,
 * whose sessions carry sentinel values, with an [npc] label. The buddy getters fall back to an
 * empty placeholder or an empty list when the zone's buddy list manager is inactive.
 */
package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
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

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class UserAdminHelper implements IAdminHelper
{
    private User user;
    
    
    public UserAdminHelper(User user)
    {
        this.user = user;
    }
    
    
    // ================================================================================
    // Property setters
    // ================================================================================
    
    
    public void setPrivilegeId(Object value)
    {
        // The value must be an Integer; narrowing to short keeps the low 16 bits, so 65537 becomes
        // 1.
        Short id = ((Integer)value).shortValue();
        user.setPrivilegeId(id);
    }
    
    
    
    // ================================================================================
    // Public methods
    // ================================================================================
    
    public String getIpAddress()
	{
		// Support NPC IP address
		if (user.getSession().getAddress().equals("NO_IP"))
		{
			return "--- [npc]";
		}
		else
		{
			String clientIp = user.getSession().getFullIpAddress();
			
			// When the session records a server-side endpoint, both ends are shown as client <--->
			// server.
			if (user.getSession().getServerAddress() != null)
			{
				String serverIp = user.getSession().getFullServerIpAddress();
				return clientIp + " <---> " + serverIp;
			}
			else
			{
				return clientIp;
			}
		
		}
	}
	
	
	public String getBlueBox()
	{
		if (user.getSession().getType() == SessionType.BLUEBOX)
		{
			// The client is read from the session's bbClient property. The text reads 1 message
			// for a count of one, or N messages for any other count, including 0.
			IBBClient bbClient = (IBBClient)user.getSession().getSystemProperty("bbClient");
            return "Active, " + bbClient.getMessageQueueSize() + " message" + (bbClient.getMessageQueueSize() != 1 ? "s" : "") + " in queue";
		}
		else
		{
			return "Inactive";
		}
	}
	

    public String getSessionHashId()
	{
		String sessionHashId = user.getSession().getHashId();
		
		// A hash id of --- marks an NPC session and gets an [npc] suffix.
		if (sessionHashId.equals("---"))
		{
			sessionHashId += " [npc]";
		}
		
		return sessionHashId;
	}
	
	
	public String getClientInfo()
	{
		Object info = user.getSession().getSystemProperty("ClientType");
		
		// A reported client type wins even for NPCs; the NPC label and Unknown are only fallbacks.
		if (info != null)
		{
			String infoString = info.toString();
			return infoString;
		}
		else if (user.isNpc())
		{
			return "--- [npc]";
		}
		else
		{
			return "Unknown";
		}
	}
	
	
	public String getLoginTime()
	{
		Long loginTime = user.getLoginTime();
		Date date = new Date(loginTime);
	
		// Year.month.day hour:minute:second followed by the numeric zone offset, in the JVM
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss Z");
	    return sdf.format(date);
	}
	
	
	public String getLastRequestTime()
	{
		Long now = System.currentTimeMillis();
		Long last = user.getLastRequestTime();
		
		// Idle time since the last request, formatted like the room uptime: 90,000 ms gives 00h
		// 01m 30s with a trailing space.
		Period period = new Period(now.longValue() - last.longValue());
		PeriodFormatter formatter = new PeriodFormatterBuilder()
			 .minimumPrintedDigits(2)
			 .printZeroAlways()
			 .appendHours()
			 .appendSuffix("h ")
			 .appendMinutes()
			 .appendSuffix("m ")
			 .appendSeconds()
			 .appendSuffix("s ")
			 .toFormatter();
			 
		return formatter.print(period);		
	}
	
	
	public List<PlayerIdsByRoom> getPlayerIds()
	{
		// Flattens the room-to-player-id map into pairs keyed by room name, in the map's iteration
		// order.
		Iterator<Map.Entry<Room, Integer>> it = user.getPlayerIds().entrySet().iterator();
		List<PlayerIdsByRoom> list = new ArrayList<>();
		
	    while (it.hasNext())
	    {
	        Map.Entry<Room, Integer> pairs = it.next();
	        list.add(new PlayerIdsByRoom(pairs.getKey().getName(), pairs.getValue()));
	    }
	    
		return list;
	}
	
	
	public Object getBuddyProperties()
	{
		// When the manager is inactive, a placeholder stands in so callers always get the same
		// fields.
		if (user.getZone().getBuddyListManager().isActive())
		{
			return user.getBuddyProperties();
		}
		else
		{
			return new FakeNullBuddyProperties();
		}
	}
	
	
	public List<Buddy> getBuddyList()
	{
		if (user.getZone().getBuddyListManager().isActive())
		{
			BuddyList list = user.getZone().getBuddyListManager().getBuddyList(user.getName());
			
			// A missing list or buddy collection yields an empty list, never null.
			if (list!=null && list.getBuddies()!=null)
			{
				return list.getBuddies();
			}
		}
		
		return new ArrayList<Buddy>();
	}
	

    // Nested class
    
    public static final class PlayerIdsByRoom
    {
        /**
         * Name of the room in which the user holds playerId.
         */
        public String roomName;
        public int playerId;
        
        public PlayerIdsByRoom(String roomName, int playerId)
        {
            this.roomName = roomName;
            this.playerId = playerId;
        }
    }
    
}
