package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.Zone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: makes, starts, stops and reloads the Zones' and Rooms' extensions. A
 * JAVA extension's file is its class name; a JAVASCRIPT extension's file is its script in
 * extensions/&lt;name&gt;/.
 */
public class SFSExtensionManager
{
	private final Logger log = LoggerFactory.getLogger(SFSExtensionManager.class);
	private final Map<ISFSExtension, ZoneSettings.ExtensionSettings> settingsByExtension = new ConcurrentHashMap<ISFSExtension, ZoneSettings.ExtensionSettings>();
	
	/**
	 * The Zone's extension, not yet started, or null when the Zone has none or it can't be made.
	 */
	public ISFSExtension createExtension(Zone zone, ZoneSettings.ExtensionSettings settings)
	{
		if (settings == null || settings.name == null || settings.name.equals(""))
			return null;
		
		try
		{
			BaseSFSExtension extension = settings.type.equals("JAVASCRIPT") ? new JavascriptExtension() : (BaseSFSExtension) Class.forName(settings.file).getDeclaredConstructor().newInstance();
			extension.setName(settings.name);
			extension.setExtensionFileName(settings.file);
			extension.setParentZone(zone);
			settingsByExtension.put(extension, settings);
			return extension;
		}
		catch (Exception e)
		{
			log.error("Unable to create extension '" + settings.name + "' of " + zone + ": " + e);
			return null;
		}
	}
	
	/**
	 * The Room's extension, not yet started, with the Room as its parent.
	 */
	public ISFSExtension createExtension(Room room, ZoneSettings.ExtensionSettings settings)
	{
		ISFSExtension extension = createExtension(room.getZone(), settings);
		
		if (extension != null)
			((BaseSFSExtension) extension).setParentRoom(room);
		
		return extension;
	}
	
	public void initExtension(ISFSExtension extension)
	{
		if (extension == null)
			return;
		
		try
		{
			extension.init();
			log.info("Extension started: " + extension.getName() + " in " + extension.getParentZone());
		}
		catch (Exception e)
		{
			log.error("Extension '" + extension.getName() + "' failed to start: " + e, e);
		}
	}
	
	/**
	 * Destroys the extension and starts a new instance of it in its Zone.
	 */
	public void reloadExtension(ISFSExtension extension)
	{
		if (extension == null)
			return;
		
		Zone zone = extension.getParentZone();
		ZoneSettings.ExtensionSettings settings = settingsByExtension.get(extension);
		destroyExtension(extension);
		
		ISFSExtension reloaded = createExtension(zone, settings);
		zone.setExtension(reloaded);
		initExtension(reloaded);
		log.info("Extension reloaded: " + (reloaded == null ? extension.getName() + " (failed)" : reloaded.getName()));
	}
	
	/**
	 * Stops the extension; an error it throws is logged, as for init, and the caller goes on.
	 */
	public void destroyExtension(ISFSExtension extension)
	{
		if (extension == null)
			return;
		
		settingsByExtension.remove(extension);
		
		try
		{
			extension.destroy();
		}
		catch (Exception e)
		{
			log.error("Extension '" + extension.getName() + "' failed to stop: " + e, e);
		}
	}
}
