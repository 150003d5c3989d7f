package com.smartfoxserver.grid.config;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.service.GridZoneManager;
import com.smartfoxserver.grid.service.storage.rdbms.GridNodeConfig;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Stand-in for the host server's grid service: reads a node group's server and Zone settings from
 * the grid database (GridNodeConfig rows "server" and "zone" for the Lobby, "&lt;group&gt;_server"
 * and "&lt;group&gt;_zone" for an application group). A group with no row yet gets the node's own
 * server settings and a new "Grid" Zone.
 */
public class DistributedConfigLoader
{
	private final String prefix;
	
	public DistributedConfigLoader(int groupType, String groupName)
	{
		this.prefix = GridNodeConfig.prefix(groupType, groupName);
	}
	
	public ServerSettings loadServerSettings()
	{
		String xml = load(prefix + "server");
		SmartFoxServer sfs = SmartFoxServer.getInstance();
		return (ServerSettings) sfs.getConfigurator().fromXML(xml != null ? xml : sfs.getConfigurator().toXML(sfs.getConfigurator().getServerSettings()));
	}
	
	public List<ZoneSettings> loadZonesConfiguration() throws SFSException
	{
		String xml = load(prefix + "zone");
		List<ZoneSettings> zones = new ArrayList<ZoneSettings>();
		zones.add(xml != null ? (ZoneSettings) SmartFoxServer.getInstance().getConfigurator().fromXML(xml) : new ZoneSettings(GridZoneManager.GRID_ZONE));
		return zones;
	}
	
	private String load(String name)
	{
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		
		try
		{
			GridNodeConfig config = em.find(GridNodeConfig.class, name);
			return config == null ? null : config.data;
		}
		finally
		{
			em.close();
		}
	}
}
