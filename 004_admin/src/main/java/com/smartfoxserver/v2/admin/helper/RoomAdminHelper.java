/*
 * Exposes a Room's editable and derived admin fields through setters that take untyped values and
 * getters that format room state. Each setter casts its value and forwards the change to the
 * server-wide SFS API, acting as the room's owner. Capacity changes resend whichever limit is not
 * being edited. Getters substitute placeholders when the room has no owner or extension, and build
 * comma-joined lists of the room settings flags.
 */
package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.SFSRoomSettings;
import com.smartfoxserver.v2.exceptions.SFSRoomException;
import com.smartfoxserver.v2.util.IAdminHelper;

public class RoomAdminHelper implements IAdminHelper
{
	private Room room;
	
	public RoomAdminHelper(Room room)
	{
		this.room = room;
	}
	
	/**
	 * Looked up from the server singleton on every call, not cached in a field.
	 */
	private ISFSApi sfsAPI()
	{
		return SmartFoxServer.getInstance().getAPIManager().getSFSApi();
	}
	
	public void setName(Object value) throws SFSRoomException
	{
		String roomName = (String) value;
		sfsAPI().changeRoomName(room.getOwner(), room, roomName);		
	}
	
	public void setPassword(Object value) throws SFSRoomException
	{
		String password = (String) value;
		sfsAPI().changeRoomPassword(room.getOwner(), room, password);		
	}
	
	public void setMaxUsers(Object value) throws SFSRoomException
	{
		// The value must be an Integer, and the current spectator limit is passed unchanged so
		// that only the user limit moves.
		int maxUsers = (Integer) value;
		sfsAPI().changeRoomCapacity(room.getOwner(), room, maxUsers, room.getMaxSpectators());
	}
	
	public void setMaxSpectators(Object value) throws SFSRoomException
	{
		int maxSpectators = (Integer) value;
		sfsAPI().changeRoomCapacity(room.getOwner(), room, room.getMaxUsers(), maxSpectators);
	}
	
	public String getOwnerName()
	{
		if (room.getOwner() != null)
		{
			return room.getOwner().getName();
		}
		else
		{
			// A room with no owner is reported as owned by the server.
			return "[server]";
		}
	}
	
	public Object getExtension()
	{
		if (room.getExtension() != null)
		{
			return room.getExtension();
		}
		else
		{
			return new FakeNullExtension();
		}
	}
	
	public String getFlags()
	{
		StringBuffer flags = new StringBuffer();

		// Set flags appear in the enum's declaration order, and the trailing comma is cut below,
		// so two set flags A and B give "A,B".
		for (int i = 0; i < SFSRoomSettings.values().length; i++)
		{
			if (room.isFlagSet(SFSRoomSettings.values()[i]))
			{
				flags.append(SFSRoomSettings.values()[i].toString());
				flags.append(",");
			}
		}
		
		// Drop the trailing separator
		return flags.length() > 0 ? flags.substring(0, flags.length() - 1) : "";
	}

	public String getAvailableFlags()
	{
		StringBuffer flags = new StringBuffer();
		
		for (int i = 0; i < SFSRoomSettings.values().length; i++)
		{
			flags.append(SFSRoomSettings.values()[i].toString());
			if (i < SFSRoomSettings.values().length-1) flags.append(",");
		}
		
		return flags.toString();
	}
}
