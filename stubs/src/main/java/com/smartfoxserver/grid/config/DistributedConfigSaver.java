package com.smartfoxserver.grid.config;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.service.storage.rdbms.GridNodeConfig;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.config.ZoneSettings;

import java.io.IOException;

import javax.persistence.EntityManager;

/**
 * Stand-in for the host server's grid service: writes a node group's server and Zone settings to
 * the grid database (see DistributedConfigLoader). The database keeps no backups.
 */
public class DistributedConfigSaver
{
	private final String prefix;
	
	public DistributedConfigSaver(int groupType, String groupName)
	{
		this.prefix = GridNodeConfig.prefix(groupType, groupName);
	}
	
	public void saveServerSettings(ServerSettings settings, boolean backup) throws IOException
	{
		save(prefix + "server", SmartFoxServer.getInstance().getConfigurator().toXML(settings));
	}
	
	public void saveZoneSettings(ZoneSettings settings, boolean backup) throws IOException
	{
		save(prefix + "zone", SmartFoxServer.getInstance().getConfigurator().toXML(settings));
	}
	
	private void save(String name, String xml) throws IOException
	{
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		
		try
		{
			em.getTransaction().begin();
			em.merge(new GridNodeConfig(name, xml));
			em.getTransaction().commit();
		}
		catch (RuntimeException e)
		{
			throw new IOException("Unable to save " + name + ": " + e.getMessage(), e);
		}
		finally
		{
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}
}
