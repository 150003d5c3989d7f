/*
 * Builds the group summaries shown in the grid admin and removes stored group configurations. Each
 * summary holds a type (0 for the Lobby, 1 for an app node group), a name, and a node count taken
 * from the grid manager. Configured groups come from GridNodeConfig names in the database, while
 * active groups come from the grid manager. Each database call opens its own EntityManager and
 * closes it in a finally block.
 */
package com.smartfoxserver.grid.admin.helper;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.service.storage.rdbms.GridNodeConfig;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.grid.IGridManager;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupHelper
{
	private final IGridManager gridManager;
	private final Logger logger;
	
	public GroupHelper()
	{
		gridManager = SFSGrid.manager();
		logger = LoggerFactory.getLogger("Extensions");
	}

	public ISFSArray getConfigGroupsList()
	{
		ISFSArray groups = new SFSArray();
		
		// The Lobby entry always comes first, and getConfigGroupObj reduces its id to Lobby.
		groups.addSFSObject(getConfigGroupObj("Lobby_server", 0));
		
		// Find the configured groups from the DB
		EntityManager em = gridManager.getNewEntityManager();
		
		try
		{
			// Expands to SELECT DISTINCT gnc.name FROM GridNodeConfig gnc WHERE gnc.name LIKE
			// '%\_server' ESCAPE '\' ORDER BY gnc.name ASC. The escaped underscore matches a
			// literal underscore, so only names ending in _server are returned, in alphabetical
			// order.
			String qStr = String.format("SELECT DISTINCT gnc.%1$s FROM %2$s gnc WHERE gnc.%1$s LIKE '%%\\_%3$s' ESCAPE '\\' ORDER BY gnc.%1$s ASC",
					"name", "GridNodeConfig", "server");
			
			Query q = em.createQuery(qStr);
			List<String> data = q.getResultList();
			
			for (String groupId : data)
				groups.addSFSObject(getConfigGroupObj(groupId, 1));
		}
		finally
		{
			em.close();
		}
		
		return groups;
	}
	
	/**
	 * @return List of groups and associated nodes running on the grid
	 */
	public ISFSArray getActiveGroupsList()
	{
		ISFSArray groups = new SFSArray();
		groups.addSFSObject(getGroupObj("Lobby", 0));
		
		for (String groupName : gridManager.getAppNodeGroups())
			groups.addSFSObject(getGroupObj(groupName, 1));
		
		return groups;
	}
	
	private ISFSObject getConfigGroupObj(String id, int type)
	{
		// For example, Game_server becomes Game, while an id without the suffix is kept unchanged.
		String name = StringUtils.removeEnd(id, "_server");
		return getGroupObj(name, type);
	}
	
	/**
	 * @param type 0 = Lobby, 1 = app nodes group
	 */
	private ISFSObject getGroupObj(String name, int type)
	{
		ISFSObject group = new SFSObject();
		
		group.putInt("type", type);
		group.putUtfString("name", name);
		
		Collection<?> nodes = null;
		
		if (type == 0)
			nodes = gridManager.getLobbyMembers();
		else
			nodes = gridManager.getAppNodesByGroup(name);
		
		// A null collection from the grid manager counts as zero nodes.
		group.putInt("nodes", nodes != null ? nodes.size() : 0);
		
		return group;
	}
	
	/**
	 * Deletes from the DB all configurations associated with the specified group.
	 * 
	 * @param type 1=app nodes group, 0=Lobby
	 * @param groupName Name of the configuration group to delete
	 */
	public void deleteGroupConfigs(int type, String groupName)
	{
		EntityManager em = gridManager.getNewEntityManager();
		
		try
		{
			// For type 1 and group Game the keys are Game_core, Game_server and Game_zone; any
			// other type uses core, server and zone.
			String name = (type == 1) ? groupName + "_" : "";
			
			GridNodeConfig coreCfg = em.find(GridNodeConfig.class, name + "core");
			GridNodeConfig serverCfg = em.find(GridNodeConfig.class, name + "server");
			GridNodeConfig zoneCfg = em.find(GridNodeConfig.class, name + "zone");
			
			em.getTransaction().begin();
			
			if (coreCfg != null)
				em.remove(coreCfg);
			
			if (serverCfg != null)
				em.remove(serverCfg);
			
			if (zoneCfg != null)
				em.remove(zoneCfg);
				
			logger.info("Configuration for group '" + groupName + "' deleted");
			em.getTransaction().commit();
		}
		finally
		{
			// The transaction is still active only when something failed after begin and before
			// commit, so it is rolled back before the manager is closed.
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				logger.error("Transaction rollback due to error while deleting configuration for group '" + groupName + "'");
			}
			
			em.close();
		}
	}
}
