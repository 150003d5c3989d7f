package com.smartfoxserver.v2.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server: one Zone's settings, as kept in config/zones/<name>.zone.xml.
 */
public class ZoneSettings
{
	public transient int id;
	public String name;
	public boolean isActive = true;
	public int maxUsers = 1000;
	public List<RoomSettings> rooms = new ArrayList<RoomSettings>();
	
	public ExtensionSettings extension = new ExtensionSettings();
	public WordFilterSettings wordsFilter = new WordFilterSettings();
	public FloodFilterSettings floodFilter = new FloodFilterSettings();
	public DBConfig databaseManager = new DBConfig();
	public BuddyListSettings buddyList = new BuddyListSettings();
	public PrivilegeManagerSettings privilegeManager = new PrivilegeManagerSettings();
	
	public ZoneSettings(String name)
	{
		this.name = name;
	}
	
	public RoomSettings getRoomSettings(int id)
	{
		for (RoomSettings room : rooms)
		{
			if (room.getId() == id)
				return room;
		}
		
		return null;
	}
	
	public RoomSettings getRoomSettings(String name)
	{
		for (RoomSettings room : rooms)
		{
			if (room.name.equals(name))
				return room;
		}
		
		return null;
	}
	
	/**
	 * A name that is empty or already taken in this Zone is refused with IllegalArgumentException.
	 */
	public void addRoomSettings(RoomSettings room)
	{
		for (RoomSettings other : rooms)
		{
			if (other.name.equals(room.name))
				throw new IllegalArgumentException("A Room called '" + room.name + "' already exists in Zone " + name);
		}
		
		if (room.name == null || room.name.trim().equals(""))
			throw new IllegalArgumentException("A Room needs a name");
		
		rooms.add(room);
	}
	
	public void removeRoomSetting(RoomSettings room)
	{
		rooms.remove(room);
	}
	
	public static class RoomSettings
	{
		private static int idGenerator = 0;
		
		private transient int id = ++idGenerator;
		public String name;
		public String groupId = "default";
		public String password = "";
		public int maxUsers = 20;
		public int maxSpectators = 0;
		public boolean isGame = false;
		public boolean autoRemove = false;
		
		public ExtensionSettings extension = new ExtensionSettings();
		public WordFilterSettings badWordsFilter = new WordFilterSettings();
		public RoomPermissions permissions = new RoomPermissions();
		public MMOSettings mmoSettings = new MMOSettings();
		
		public RoomSettings(String name)
		{
			this.name = name;
		}
		
		public int getId()
		{
			// XStream makes objects without running constructors or initializers
			if (id == 0)
				id = ++idGenerator;
			
			return id;
		}
	}
	
	public static class ExtensionSettings
	{
		public String name = "";
		public String type = "JAVA";
		public String file = "";
	}
	
	public static class WordFilterSettings
	{
	}
	
	public static class FloodFilterSettings
	{
	}
	
	public static class DBConfig
	{
	}
	
	public static class BuddyListSettings
	{
		public boolean active = false;
		public WordFilterSettings badWordsFilter = new WordFilterSettings();
	}
	
	public static class PrivilegeManagerSettings
	{
	}
	
	public static class RoomPermissions
	{
	}
	
	public static class MMOSettings
	{
	}
}
