/*
 * Adapts one Room for the admin tool. Setters take untyped values, cast them, and route each
 * change through the server API acting as the room's owner. Getters turn room state into display
 * strings. The API is looked up through the server singleton on each call rather than cached.
 * Capacity changes always send both limits, pairing the new value with the room's current other
 * limit.
 */
package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.SFSRoomSettings;
import com.smartfoxserver.v2.exceptions.SFSRoomException;
import com.smartfoxserver.v2.util.IAdminHelper;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class RoomAdminHelper implements IAdminHelper
{
    private Room room;
    
    
    public RoomAdminHelper(Room room)
    {
        this.room = room;
    }
    
    
    // Shortcut to the server API
    private ISFSApi sfsAPI()
    {
        return SmartFoxServer.getInstance().getAPIManager().getSFSApi();
    }
    
    
    
    // ================================================================================
    // Property setters
    // ================================================================================
    
    public void setName(Object value) throws SFSRoomException
    {
        // A non-String value throws ClassCastException here before any API call is made.
        String roomName = (String)value;    
        sfsAPI().changeRoomName(room.getOwner(), room, roomName);
    }
    
    public void setPassword(Object value) throws SFSRoomException
    {
        String password = (String)value;    
        sfsAPI().changeRoomPassword(room.getOwner(), room, password);
    }
    
    public void setMaxUsers(Object value) throws SFSRoomException
    {
        int maxUsers = (Integer)value; 
        
        // The spectator limit is resent unchanged so only the user limit moves; e.g. with 20
        // spectators, setting 50 sends 50 and 20.
        sfsAPI().changeRoomCapacity(room.getOwner(), room, maxUsers, room.getMaxSpectators());
    }
    
    public void setMaxSpectators(Object value) throws SFSRoomException
    {
        int maxSpectators = (Integer)value; 
        
        // Mirror of setMaxUsers: the current user limit is resent alongside the new spectator
        // limit.
        sfsAPI().changeRoomCapacity(room.getOwner(), room, room.getMaxUsers(), maxSpectators);
    }
    
    
    
    
    
    // ================================================================================
    // Public methods
    // ================================================================================
    
    public String getOwnerName()
	{
		if (room.getOwner() != null)
		{
			return room.getOwner().getName();
		}
		else
		{
			// A room with no owning user is reported under this label.
			return "[server]";
		}
	}
	
	public String getUptime()
	{
		// Period reads the lifetime as milliseconds and splits it into hours, minutes and seconds.
		// For example, 3,725,000 ms prints as 01h 02m 05s with a trailing space, and leftover
		// milliseconds are not printed.
		Period period = new Period(room.getLifeTime());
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
	
	
	public boolean getUseWordsFilter()
	{
		return room.isUseWordsFilter();
	}

	
	public Object getExtension()
	{
		// Return a placeholder with empty fields when no extension is attached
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
		
		// Collects the name of every SFSRoomSettings value set on this room, each followed by a
		// comma.
		for (int i=0; i < SFSRoomSettings.values().length; i++)
		{
			if (room.isFlagSet(SFSRoomSettings.values()[i]))
			{
				flags.append( SFSRoomSettings.values()[i].toString() );
				flags.append(",");
			}
		}
		
		// Drops the final comma, so two set flags X and Y give X,Y; with none set the result is an
		// empty string.
		if (flags.length() == 0)
			return "";
		else
			return flags.substring(0, flags.length()-1);
	}
	
	public String getAvailableFlags()
	{
		StringBuffer flags = new StringBuffer();
		
		for (int i=0; i < SFSRoomSettings.values().length; i++)
		{
			flags.append( SFSRoomSettings.values()[i].toString() );
			
			// A comma goes only between names, so the list has no trailing separator.
			if (i < SFSRoomSettings.values().length - 1)
			{
				flags.append(",");
			}
		}

		return flags.toString();
	}
}
