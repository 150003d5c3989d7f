package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.List;

/**
 * Stand-in for the host server: the active Zones.
 */
public interface IZoneManager
{
	Zone getZoneByName(String name);
	Zone getZoneById(int id);
	List<Zone> getZoneList();
	Zone createZone(ZoneSettings settings) throws SFSException;
	void addZone(Zone zone);
	Room createRoom(Zone zone, ZoneSettings.RoomSettings settings) throws SFSCreateRoomException;
}
