package com.smartfoxserver.v2.config;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the host server: loads and saves the server settings (config/server.xml) and the
 * Zones' settings (config/zones/*.zone.xml). Zones get their ids in load order, from 0.
 */
public class SFSConfigurator
{
	private static final String SERVER_CONFIG = "config/server.xml";
	private static final String ZONES_FOLDER = "config/zones/";
	private static final String ZONE_EXT = ".zone.xml";
	private static final String BACKUP_EXT = ".bak";
	
	private final XStream xstream = new XStream();
	private ServerSettings serverSettings;
	private final List<ZoneSettings> zoneSettings = new ArrayList<ZoneSettings>();
	private int zoneIds = 0;
	
	public SFSConfigurator()
	{
		xstream.allowTypesByWildcard(new String[] { "com.smartfoxserver.**" });
		xstream.alias("server", ServerSettings.class);
		xstream.alias("zone", ZoneSettings.class);
		xstream.alias("room", ZoneSettings.RoomSettings.class);
		xstream.alias("adminUser", AdminUser.class);
	}
	
	public void loadConfiguration() throws IOException
	{
		serverSettings = (ServerSettings) xstream.fromXML(FileUtils.readFileToString(new File(SERVER_CONFIG), "UTF-8"));
		
		zoneSettings.clear();
		File[] files = new File(ZONES_FOLDER).listFiles((dir, name) -> name.endsWith(ZONE_EXT));
		
		if (files != null)
		{
			java.util.Arrays.sort(files);
			
			for (File file : files)
			{
				ZoneSettings zs = (ZoneSettings) xstream.fromXML(FileUtils.readFileToString(file, "UTF-8"));
				zs.id = zoneIds++;
				zoneSettings.add(zs);
			}
		}
	}
	
	public ServerSettings getServerSettings()
	{
		return serverSettings;
	}
	
	public List<ZoneSettings> getZoneSettings()
	{
		return zoneSettings;
	}
	
	public ZoneSettings getZoneSetting(int id)
	{
		for (ZoneSettings zs : zoneSettings)
		{
			if (zs.id == id)
				return zs;
		}
		
		return null;
	}
	
	public ZoneSettings getZoneSetting(String name)
	{
		for (ZoneSettings zs : zoneSettings)
		{
			if (zs.name.equals(name))
				return zs;
		}
		
		return null;
	}
	
	public synchronized void saveServerSettings(boolean backup) throws IOException
	{
		save(new File(SERVER_CONFIG), serverSettings, backup);
	}
	
	public synchronized void saveZoneSettings(ZoneSettings settings, boolean backup) throws IOException
	{
		save(zoneFile(settings.name), settings, backup);
	}
	
	/**
	 * Saves a renamed Zone under its new name and removes the file of the old one.
	 */
	public synchronized void saveZoneSettings(ZoneSettings settings, boolean backup, String oldName) throws IOException
	{
		File oldFile = zoneFile(oldName);
		
		if (backup && oldFile.exists())
			FileUtils.copyFile(oldFile, new File(oldFile.getPath() + BACKUP_EXT));
		
		save(zoneFile(settings.name), settings, false);
		
		if (!oldName.equals(settings.name))
			oldFile.delete();
	}
	
	/**
	 * Adds a new Zone to the configuration; a name that is empty or already taken is refused with
	 * IllegalArgumentException.
	 */
	public synchronized void saveNewZoneSettings(ZoneSettings settings) throws IOException
	{
		if (settings.name == null || settings.name.trim().equals("") || getZoneSetting(settings.name) != null || zoneFile(settings.name).exists())
			throw new IllegalArgumentException("A Zone called '" + settings.name + "' already exists or the name is not valid");
		
		save(zoneFile(settings.name), settings, false);
		settings.id = zoneIds++;
		zoneSettings.add(settings);
	}
	
	public synchronized void removeZoneSetting(String name) throws IOException
	{
		ZoneSettings settings = getZoneSetting(name);
		
		if (settings == null)
			throw new IOException("Zone '" + name + "' is not in the configuration");
		
		File file = zoneFile(name);
		FileUtils.copyFile(file, new File(file.getPath() + BACKUP_EXT));
		
		if (!file.delete())
			throw new IOException("Unable to delete " + file);
		
		zoneSettings.remove(settings);
	}
	
	/** The XML form of server or Zone settings, as in the files. */
	public String toXML(Object settings)
	{
		return xstream.toXML(settings);
	}
	
	public Object fromXML(String xml)
	{
		return xstream.fromXML(xml);
	}
	
	private File zoneFile(String zoneName)
	{
		return new File(ZONES_FOLDER + zoneName + ZONE_EXT);
	}
	
	private void save(File file, Object settings, boolean backup) throws IOException
	{
		if (backup && file.exists())
			FileUtils.copyFile(file, new File(file.getPath() + BACKUP_EXT));
		
		FileUtils.writeStringToFile(file, xstream.toXML(settings), "UTF-8");
	}
}
