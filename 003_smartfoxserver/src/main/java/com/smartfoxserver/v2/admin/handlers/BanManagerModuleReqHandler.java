/*
 * Serves the admin tool's ban-management commands: it lists zones, lists active name and IP bans,
 * lifts bans and bans users by name. handleAdminRequest reads the command id from the request,
 * branches on it, and answers through sendResponse, which prefixes each reply with "banManager.".
 * Both removal branches end by calling sendBannedUsernames or sendBannedIPs, so the client gets
 * the refreshed list after every change. All ban data is read and written through the server's
 * shared IBannedUserManager.
 */
package com.smartfoxserver.v2.admin.handlers;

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

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BanManagerModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "BanManager";
	public static final String COMMANDS_PREFIX = "banManager";
	
	
	// [ Requests ]
	
	private final String REQ_GET_ZONES = "getZones";
	private final String REQ_GET_USERNAMES = "getUNames";
	private final String REQ_GET_IPADDRESSES = "getIPs";
	private final String REQ_REMOVE_USERNAMES = "removeUNames";
	private final String REQ_REMOVE_IPADDRESSES = "removeIPs";
	private final String REQ_BAN = "ban";
	
	// [ Responses ]
	
	private final String RESP_ZONES = "zones";
	private final String RESP_USERNAMES = "uNames";
	private final String RESP_IPADDRESSES = "IPs";
	
	
	public BanManagerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// The command id travels inside the params object under a reserved key, and its value is
		// matched against the REQ_ constants below.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_ZONES))
		{
			// Build the zone name list
			ArrayList<String> zones = new ArrayList<String>();
			// The zone hosting this admin extension is compared by identity and left out, so it
			// does not appear in the list of zones offered for banning.
			for (Zone zone : sfs.getZoneManager().getZoneList())
				if (zone != getParentExtension().getParentZone())
					zones.add(zone.getName());
			
			// Send the list of zones
			outParams.putUtfStringArray("zones", zones);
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
			IBannedUserManager banManager = sfs.getBannedUserManager();
			String zoneName = params.getUtfString("zone"); 
			String paramName = "uNames";
			
			// Remove all bans for this zone
			if (params.isNull(paramName))
			{
				// A null "uNames" entry means the whole zone is cleared: each ban the manager
				// returns for the zone is removed by the name it stores, in BY_NAME mode.
				for (BannedUser u : banManager.getBannedUsersByName(zoneName))
					banManager.removeBannedUser(u.getName(), zoneName, BanMode.BY_NAME);
			}
			
			// Remove bans by list
			else
			{
				// Otherwise the array holds exact usernames, and each one is passed to the
				// manager, whether or not it is currently banned.
				List<String> toBeRemoved = (List<String>) params.getUtfStringArray(paramName);
				for (int i = 0; i < toBeRemoved.size(); i++)
					banManager.removeBannedUser(toBeRemoved.get(i), zoneName, BanMode.BY_NAME);
			}
			
			// Update client
			sendBannedUsernames(zoneName, sender);
		}
		
		else if (cmd.equals(REQ_REMOVE_IPADDRESSES))
		{
			IBannedUserManager banManager = sfs.getBannedUserManager();
			String paramName = "IPs";
			
			// Remove all IP bans
			if (params.isNull(paramName))
			{
				// IP bans are fetched without a zone, so each is removed by its stored address
				// with a null zone in BY_ADDRESS mode.
				for (BannedUser u : banManager.getBannedUsersByIp())
					banManager.removeBannedUser(u.getIpAddress(), null, BanMode.BY_ADDRESS);
			}
			
			// Remove bans
			else
			{
				List<String> toBeRemoved = (List<String>) params.getUtfStringArray(paramName);
				for (int i = 0; i < toBeRemoved.size(); i++)
					banManager.removeBannedUser(toBeRemoved.get(i), null, BanMode.BY_ADDRESS);
			}
			
			// Update client
			sendBannedIPs(sender);
		}
		
		else if (cmd.equals(REQ_BAN))
		{
			// Get params
			String zone = params.getUtfString("zone");
			String name = params.getUtfString("name");
			String message = params.getUtfString("msg");
			// The delay and message are only used in the branch below where the target is online.
			int delay = params.getInt("delay");
			String reason = params.getUtfString("reason");
			// Any value of -1 or lower becomes Integer.MAX_VALUE: durMins -1 fails the > -1 test
			// and yields Integer.MAX_VALUE, while 30 stays 30.
			int duration = (params.getInt("durMins") > -1 ? params.getInt("durMins") : Integer.MAX_VALUE);
			
			// The online lookup picks the branch: a connected user is banned through its User
			// object, which also takes the message and delay, while a name with no connected user
			// is banned by name and zone, with the sender's name recorded as the banner.
			User user = sfs.getZoneManager().getZoneByName(zone).getUserByName(name);
			
			// Kick and ban
			if (user != null)
				sfs.getBannedUserManager().banUser(user, sender, duration, BanMode.BY_NAME, reason, message, delay);
			
			// Just ban
			else
				sfs.getBannedUserManager().banUser(name, zone, duration, BanMode.BY_NAME, reason, sender.getName());
		}
	}

	
	/**
	 * Replies with the zone's name bans, skipping expired entries that the manager still holds;
	 * each ban is added under "uNames" as the nested array built by toSFSArray.
	 */
	private void sendBannedUsernames(String zoneName, User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();
		IBannedUserManager banManager = sfs.getBannedUserManager();
		
		// Get all ban names in this zone
		for (BannedUser u : banManager.getBannedUsersByName(zoneName))
			if (!u.isExpired())
				bannedUsers.addSFSArray(u.toSFSArray());
		
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("uNames", bannedUsers);
		sendResponse(RESP_USERNAMES, outParams, recipient);
	}
	
	
	/**
	 * Works like sendBannedUsernames but for address bans, which are listed without a zone and
	 * sent under "IPs".
	 */
	private void sendBannedIPs(User recipient)
	{
		// Get banned IP addresses
		ISFSArray bannedUsers = new SFSArray();
		IBannedUserManager banManager = sfs.getBannedUserManager();
		
		for (BannedUser u : banManager.getBannedUsersByIp())
			if (u.isExpired() == false)
				bannedUsers.addSFSArray(u.toSFSArray());	
	
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("IPs", bannedUsers);
		sendResponse(RESP_IPADDRESSES, outParams, recipient);
	}
}
