package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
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
 * Handles Ban Manager module requests.
 */
@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class BanManagerModuleReqHandler extends BaseAdminModuleReqHandler
{    
    public static final String MODULE_ID = "BanManager";
    public static final String COMMANDS_PREFIX = "banManager";
    
    // Requests
    private final String REQ_GET_ZONES = "getZones";
    private final String REQ_GET_USERNAMES = "getUNames";
    private final String REQ_GET_IPADDRESSES = "getIPs";
    private final String REQ_REMOVE_USERNAMES = "removeUNames";
    private final String REQ_REMOVE_IPADDRESSES = "removeIPs";
	private final String REQ_BAN = "ban";

    // Responses
    private final String RESP_ZONES = "zones";
    private final String RESP_USERNAMES = "uNames";
    private final String RESP_IPADDRESSES = "IPs";
    
    public BanManagerModuleReqHandler()
    {
        super(COMMANDS_PREFIX);
    }

	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        ISFSObject outParams = new SFSObject();
        
        trace(ExtensionLogLevel.DEBUG, "BanManager module request received >> " + cmd);
        
        if (cmd.equals(REQ_GET_ZONES))
        {
            // Build list of all the server Zones. Exclude Admin zone
            ArrayList<String> zones = new ArrayList<String>();
            for (Zone zone : sfs.getZoneManager().getZoneList())
            {
                if (zone != this.getParentExtension().getParentZone())
                    zones.add(zone.getName());
            }
            
            outParams.putUtfStringArray("zones", zones);
            this.sendResponse(RESP_ZONES, outParams, sender);
        }
        
        // Retrieves a list of banned usernames
        else if (cmd.equals(REQ_GET_USERNAMES))
        {
            String zoneName = params.getUtfString("zone");
            sendBannedUsernames(zoneName, sender);
        }
        
        // Retrieves a list of banned IP addresses
        else if (cmd.equals(REQ_GET_IPADDRESSES))
        {
            sendBannedIPs(sender);
        }
        
        // Remove banned usernames
        else if (cmd.equals(REQ_REMOVE_USERNAMES))
        {
			IBannedUserManager banManager = sfs.getBannedUserManager();

            String zoneName = params.getUtfString("zone");
            String paramName = "uNames";
            List<String> toBeRemoved;
            
            // If list is null, it means that we have to remove ALL banned usernames for the specified Zone
            if (params.isNull(paramName))
            {
                for (BannedUser u : banManager.getBannedUsersByName(zoneName))
					banManager.removeBannedUser(u.getName(), zoneName, BanMode.BY_NAME);
            }
            else
            {
                // Usernames to be unbanned, as sent by the client
                toBeRemoved = (List<String>) params.getUtfStringArray(paramName);
                
                // Lift the ban for each listed username
                for (int i = 0; i < toBeRemoved.size(); i++)
                {
					banManager.removeBannedUser(toBeRemoved.get(i), zoneName, BanMode.BY_NAME);
                }
            }
            
            // Send back updated list of banned usernames
            sendBannedUsernames(zoneName, sender);
        }
        
        // Remove banned IP addresses
        else if (cmd.equals(REQ_REMOVE_IPADDRESSES))
        {
			IBannedUserManager banManager = sfs.getBannedUserManager();
            
            // Get optional IP addresses list
            String paramName = "IPs";
            List<String> toBeRemoved;
            
            // If list is null we clear the entire IP ban list
            if (params.isNull(paramName))
            {
                for (BannedUser u : banManager.getBannedUsersByIp())
                    banManager.removeBannedUser(u.getIpAddress(), null, BanMode.BY_ADDRESS);
            }
            else
            {
                // IP addresses to be unbanned, as sent by the client
                toBeRemoved = (List<String>) params.getUtfStringArray(paramName);
                
                // Lift the ban for each listed IP address
                for (int i = 0; i < toBeRemoved.size(); i++)
                {
					banManager.removeBannedUser(toBeRemoved.get(i), null, BanMode.BY_ADDRESS);
                }
            }
            
            // Send response
            sendBannedIPs(sender);
        }
        
        // Ban a user by name
        else if (cmd.equals(REQ_BAN))
        {
            String zone = params.getUtfString("zone");
            String name = params.getUtfString("name");
			String message = params.getUtfString("msg");

			int delay = params.getInt("delay");
			String reason = params.getUtfString("reason");
            // durMins: a negative value means the maximum possible duration
            int duration = params.getInt("durMins") > -1 ? params.getInt("durMins") : Integer.MAX_VALUE;

            User user = sfs.getZoneManager().getZoneByName(zone).getUserByName(name);
			if (user != null)
				sfs.getBannedUserManager().banUser(user, sender, duration, BanMode.BY_NAME, reason, message, delay);
			else
				sfs.getBannedUserManager().banUser(name, zone, duration, BanMode.BY_NAME, reason, sender.getName());
        }
	}

	private void sendBannedUsernames(String zoneName, User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();
		IBannedUserManager banManager = sfs.getBannedUserManager();
		for (BannedUser u : banManager.getBannedUsersByName(zoneName))
		{
			// Make sure all entries are still valid!
			if (!u.isExpired()) bannedUsers.addSFSArray(u.toSFSArray());
		}

		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray(RESP_USERNAMES, bannedUsers);
		this.sendResponse(RESP_USERNAMES, outParams, recipient);
	}

	private void sendBannedIPs(User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();
		IBannedUserManager banManager = sfs.getBannedUserManager();
        for (BannedUser u : banManager.getBannedUsersByIp())
        {
			// Make sure all entries are still valid!
            if (!u.isExpired()) bannedUsers.addSFSArray(u.toSFSArray());
        }
        
        ISFSObject outParams = new SFSObject();
        outParams.putSFSArray(RESP_IPADDRESSES, bannedUsers);
        this.sendResponse(RESP_IPADDRESSES, outParams, recipient);
	}
}
