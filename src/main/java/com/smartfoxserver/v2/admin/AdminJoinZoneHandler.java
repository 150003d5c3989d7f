/*
 * On each zone join, gives the user a "gmt" user variable holding the current time in
 * milliseconds. It then joins them to the administration room, which it finds by the name
 * AdminExtension created it with.
 */
package com.smartfoxserver.v2.admin;

import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.variables.SFSUserVariable;
import com.smartfoxserver.v2.entities.variables.UserVariable;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AdminJoinZoneHandler extends BaseServerEventHandler
{

	@Override
	public void handleServerEvent(ISFSEvent event) throws SFSException
	{
		User user = (User)event.getParameter(SFSEventParam.USER);
		
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// The timestamp is stored as a raw millisecond count converted to a double, not as a
		// formatted date string.
		UserVariable gmtVar = new SFSUserVariable("gmt", (double)System.currentTimeMillis());
		
		List<UserVariable> varsList = Arrays.asList(gmtVar);
		getApi().setUserVariables(user, varsList);
		
		// AUto-join Administration Room
        Room adminRoom = getParentExtension().getParentZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME);
        // The variable is set before the join, so it is already on the user when they enter the
        // room.
        getApi().joinRoom(user, adminRoom, null, false, null);
	}

}
