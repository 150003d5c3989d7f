package com.smartfoxserver.grid.config;

import com.smartfoxserver.v2.config.AdminUser;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the host server's grid service: the grid settings in use, and their storage.
 */
public class GridSettingsManager
{
	private static final String SETTINGS_FILE = "config/grid/grid.xml";
	private static volatile GridSettings current;
	
	/** The settings in use, read from storage the first time. */
	public static GridSettings getSettings() throws IOException
	{
		if (current == null)
			current = new StorageManager().load();
		
		return current;
	}
	
	public static class StorageManager
	{
		private final XStream xstream = new XStream();
		
		public StorageManager()
		{
			xstream.allowTypesByWildcard(new String[] { "com.smartfoxserver.**" });
			xstream.alias("grid", GridSettings.class);
			xstream.alias("adminUser", AdminUser.class);
		}
		
		public GridSettings load() throws IOException
		{
			return (GridSettings) xstream.fromXML(FileUtils.readFileToString(new File(SETTINGS_FILE), "UTF-8"));
		}
		
		/** Saves the settings, which the grid then uses. */
		public void save(GridSettings settings) throws IOException
		{
			FileUtils.writeStringToFile(new File(SETTINGS_FILE), xstream.toXML(settings), "UTF-8");
			current = settings;
		}
	}
}
