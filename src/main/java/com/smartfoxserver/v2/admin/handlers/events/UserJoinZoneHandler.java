/*
 * Handles a user joining the admin zone by granting the administrator privilege and publishing the
 * current server time in milliseconds as the 'gmt' user variable. It then places the user in the
 * zone's admin room.
 */
package com.smartfoxserver.v2.admin.handlers.events;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.variables.SFSUserVariable;
import com.smartfoxserver.v2.entities.variables.UserVariable;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;
import com.smartfoxserver.v2.security.DefaultPermissionProfile;

import java.util.Arrays;
import java.util.List;

public class UserJoinZoneHandler extends BaseServerEventHandler 
{
	@Override
	public void handleServerEvent(ISFSEvent event) throws SFSException
	{
		User user = (User)event.getParameter(SFSEventParam.USER);
		
		// Assign 'administrator' privilege
		user.setPrivilegeId(DefaultPermissionProfile.ADMINISTRATOR.getId());
		
		// Expose the current server time (milliseconds) to the client
		UserVariable var = new SFSUserVariable("gmt", (double)System.currentTimeMillis());
		
		// The time is stored as a double and wrapped in a one-element list for setUserVariables.
		List<UserVariable> varsList = Arrays.asList
		(
			var
		);
		
		getApi().setUserVariables(user, varsList);
		
		Room adminRoom = getParentExtension().getParentZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME);
		// The variable is set before the join. The room is looked up by its fixed name in this
		// extension's parent zone.
		getApi().joinRoom(user, adminRoom, null, false, null);
	}

}
