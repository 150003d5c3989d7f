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
	
	public void addRoomSettings(RoomSettings room)
	{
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
