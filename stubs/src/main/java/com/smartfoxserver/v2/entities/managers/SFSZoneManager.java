package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.api.CreateRoomSettings;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.SFSRoom;
import com.smartfoxserver.v2.entities.SFSRoomRemoveMode;
import com.smartfoxserver.v2.entities.SFSZone;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.exceptions.SFSCreateRoomException;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.exceptions.SFSRuntimeException;
import com.smartfoxserver.v2.extensions.SFSExtensionManager;
import com.smartfoxserver.v2.util.stats.TrafficMeter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: makes Zones from their settings (Rooms and extensions included) and
 * keeps the active ones, each with a meter of its user count.
 */
public class SFSZoneManager implements IZoneManager
{
	private final List<Zone> zones = new CopyOnWriteArrayList<Zone>();
	private final Map<String, TrafficMeter<Integer>> trafficMeters = new ConcurrentHashMap<String, TrafficMeter<Integer>>();
	
	@Override
	public Zone getZoneByName(String name)
	{
		for (Zone zone : zones)
		{
			if (zone.getName().equals(name))
				return zone;
		}
		return null;
	}
	
	@Override
	public Zone getZoneById(int id)
	{
		for (Zone zone : zones)
		{
			if (zone.getId() == id)
				return zone;
		}
		return null;
	}
	
	@Override
	public List<Zone> getZoneList()
	{
		return new ArrayList<Zone>(zones);
	}
	
	/**
	 * The Zone with its Rooms and its extension, not yet started: addZone starts it.
	 */
	@Override
	public Zone createZone(ZoneSettings settings) throws SFSException
	{
		if (getZoneByName(settings.name) != null)
			throw new SFSException("Zone '" + settings.name + "' is already active");
		
		SFSZone zone = new SFSZone(settings.id, settings.name, settings.maxUsers, settings.buddyList.active);
		
		for (ZoneSettings.RoomSettings roomSettings : settings.rooms)
			createRoom(zone, roomSettings);
		
		zone.setExtension(SmartFoxServer.getInstance().getExtensionManager().createExtension(zone, settings.extension));
		return zone;
	}
	
	@Override
	public void addZone(Zone zone)
	{
		if (getZoneByName(zone.getName()) != null)
			throw new SFSRuntimeException("Zone '" + zone.getName() + "' is already active");
		
		zones.add(zone);
		trafficMeters.put(zone.getName(), new TrafficMeter<Integer>(zone::getUserCount, SFSStatsManager.SAMPLING_RATE_MINUTES));
		LoggerFactory.getLogger(SFSZoneManager.class).info("Zone created: " + zone + ", rooms: " + zone.getRoomList().size());
		
		SmartFoxServer.getInstance().getExtensionManager().initExtension(zone.getExtension());
	}
	
	public void removeAllZones()
	{
		SFSExtensionManager extensionManager = SmartFoxServer.getInstance().getExtensionManager();
		
		for (Zone zone : zones)
		{
			for (Room room : zone.getRoomList())
				extensionManager.destroyExtension(room.getExtension());
			
			extensionManager.destroyExtension(zone.getExtension());
		}
		
		zones.clear();
		trafficMeters.clear();
	}
	
	@Override
	public Room createRoom(Zone zone, ZoneSettings.RoomSettings settings) throws SFSCreateRoomException
	{
		CreateRoomSettings crs = new CreateRoomSettings();
		crs.setName(settings.name);
		crs.setGroupId(settings.groupId);
		crs.setPassword(settings.password);
		crs.setMaxUsers(settings.maxUsers);
		crs.setMaxSpectators(settings.maxSpectators);
		crs.setGame(settings.isGame);
		crs.setAutoRemoveMode(settings.autoRemove ? SFSRoomRemoveMode.WHEN_EMPTY : SFSRoomRemoveMode.NEVER_REMOVE);
		
		Room room = SmartFoxServer.getInstance().getAPIManager().getSFSApi().createRoom(zone, crs, null, false, null, false, true);
		
		// The Room's extension starts with the Room; removing the Room stops it
		SFSExtensionManager extensionManager = SmartFoxServer.getInstance().getExtensionManager();
		((SFSRoom) room).setExtension(extensionManager.createExtension(room, settings.extension));
		extensionManager.initExtension(room.getExtension());
		return room;
	}
	
	public TrafficMeter<Integer> getZoneTrafficMeter(String zoneName)
	{
		return trafficMeters.get(zoneName);
	}
	
	/** Called by the server's scheduler every sampling interval. */
	public void sample()
	{
		for (TrafficMeter<Integer> meter : trafficMeters.values())
			meter.sample();
	}
}
