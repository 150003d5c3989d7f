/*
 * Serves ban-manager admin requests. The request id in params picks one branch: list the zones,
 * list the banned names of a zone, list the banned IPs, remove bans, or ban a user. Each removal
 * branch ends by calling the same private sender as the matching list request, so the client gets
 * the updated list after every change. Both senders leave out expired bans and reply with one
 * nested array per ban under the response key.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.BannedUser;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.BanMode;
import com.smartfoxserver.v2.entities.managers.IBannedUserManager;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the commands related to the Ban Manager module
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BanManagerModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "BanManager";
	private static final String COMMANDS_PREFIX = "banManager";
	
	private final String REQ_GET_ZONES       = "getZones";
	private final String REQ_GET_USERNAMES   = "getUNames";
	private final String REQ_GET_IPADDRESSES = "getIPs";
	private final String REQ_REMOVE_USERNAMES = "removeUNames";
	private final String REQ_REMOVE_IPADDRESSES = "removeIPs";
	private final String REQ_BAN             = "ban";
	
	private final String RESP_ZONES          = "zones";
	private final String RESP_USERNAMES      = "uNames";
	private final String RESP_IPADDRESSES    = "IPs";
	
	public BanManagerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params) 
	{
		// The command id sits under a fixed reserved key. An id that matches no branch below gets
		// no reply at all.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG,  "Request received >> "+cmd);
		
		if (cmd.equals(REQ_GET_ZONES))
		{
			ArrayList<String> zones = new ArrayList<String>();
			
			for (Zone zone : sfs.getZoneManager().getZoneList())
			{
				// This is a reference comparison. It leaves out only the zone that hosts this
				// admin extension, so that zone never shows up in the ban tool.
				if (zone != getParentExtension().getParentZone())
				{
					zones.add(zone.getName());
				}
			}
			
			outParams.putUtfStringArray(RESP_ZONES, zones);
			sendResponse(RESP_ZONES, outParams, sender);
		}
		
		else if (cmd.equals(REQ_GET_USERNAMES))
		{
			String zoneName = params.getUtfString("zone");
			sendBannedUsernames(zoneName, sender);
		}
		
		else if (cmd.equals(REQ_GET_IPADDRESSES))
		{
			sendBannedIPs(sender);
		}
		
		else if (cmd.equals(REQ_REMOVE_USERNAMES))
		{
			// Name bans are scoped by zone, so every removal here passes the zone taken from the
			// request.
			IBannedUserManager banManager = sfs.getBannedUserManager();
			String zoneName = params.getUtfString("zone");
			String paramName = RESP_USERNAMES;
			
			// Remove all usernames
			if (params.isNull(paramName))
			{
				// The bans to remove come from the manager's own list for that zone, so all name
				// bans in the zone are lifted.
				for (BannedUser u : banManager.getBannedUsersByName(zoneName))
				{
					banManager.removeBannedUser(u.getName(), zoneName, BanMode.BY_NAME);
				}
			}
			else
			{
				// Remove single usernames
				List<String> toBeRemoved = (List<String>) params.getUtfStringArray(paramName);
				
				for (int i = 0; i < toBeRemoved.size(); i++)
				{
					banManager.removeBannedUser(toBeRemoved.get(i), zoneName, BanMode.BY_NAME);
				}
			}
			
			sendBannedUsernames(zoneName, sender);
		}
		
		else if (cmd.equals(REQ_REMOVE_IPADDRESSES))
		{
			IBannedUserManager banManager = sfs.getBannedUserManager();
			String paramName = RESP_IPADDRESSES;
			
			// Remove all IP addresses
			if (params.isNull(paramName))
			{
				for (BannedUser u : banManager.getBannedUsersByIp())
				{
					// IP bans are not tied to a zone, so the zone argument is null.
					banManager.removeBannedUser(u.getIpAddress(), null, BanMode.BY_ADDRESS);
				}
			}
			else
			{
				// Remove single IP addresses
				List<String> toBeRemoved = (List<String>) params.getUtfStringArray(paramName);
				
				// The entries are passed to the manager in the order received. Duplicates simply
				// trigger repeated removal calls.
				for (int i = 0; i < toBeRemoved.size(); i++)
				{
					banManager.removeBannedUser(toBeRemoved.get(i), null, BanMode.BY_ADDRESS);
				}
			}
			
			sendBannedIPs(sender);
		}
		
		else if (cmd.equals(REQ_BAN))
		{
			String zone = params.getUtfString("zone");
			String name = params.getUtfString("name");
			String message = params.getUtfString("msg");
			int delay = params.getInt("delay");
			String reason = params.getUtfString("reason");
			
			// A value of zero or more is used as the length in minutes. Any negative value maps to
			// Integer.MAX_VALUE. For example, durMins -1 gives 2147483647 minutes, and durMins 30
			// stays 30.
			int duration = params.getInt("durMins") > -1 ? params.getInt("durMins") : Integer.MAX_VALUE;
			
			User user = this.sfs.getZoneManager().getZoneByName(zone).getUserByName(name);
			
			// An online user is banned through their User object, which also takes the message and
			// the delay. An offline name is banned by name and zone with the sender's name, so msg
			// and delay are not used in that case.
			if (user != null)
				this.sfs.getBannedUserManager().banUser(user, sender, duration, BanMode.BY_NAME, reason, message, delay);
			else
				this.sfs.getBannedUserManager().banUser(name, zone, duration, BanMode.BY_NAME, reason, sender.getName());
		}
	}

	
	
	private void sendBannedUsernames(String zoneName, User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();
		
		IBannedUserManager banManager = sfs.getBannedUserManager();
		
		for (BannedUser u : banManager.getBannedUsersByName(zoneName))
		{
			// Expired bans stay in the manager but are left out of the reply.
			if (!u.isExpired()) bannedUsers.addSFSArray(u.toSFSArray());
		}
		
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray(RESP_USERNAMES, bannedUsers);
		
		sendResponse(RESP_USERNAMES, outParams, recipient);
	}
	
	private void sendBannedIPs(User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();
		
		IBannedUserManager banManager = sfs.getBannedUserManager();
		
		// This works like the name list but reads the IP bans, which are global, so it takes no
		// zone.
		for (BannedUser u : banManager.getBannedUsersByIp())
		{
			if (!u.isExpired()) bannedUsers.addSFSArray(u.toSFSArray());
		}
		
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray(RESP_IPADDRESSES, bannedUsers);
		
		sendResponse(RESP_IPADDRESSES, outParams, recipient);
	}

}
