package com.smartfoxserver.v2.grid;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.smartfoxserver.grid.config.GridSettings;
import com.smartfoxserver.grid.model.IGridNode;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Stand-in for the host server's grid service: the grid as a node sees it.
 */
public interface IGridManager
{
	GridSettings getGridSettings();
	EntityManager getNewEntityManager();
	HazelcastInstance getHC();
	IExecutorService getExecutor();
	boolean isMaster();
	IGridNode getLocalNode();
	IGridNode getNodeByName(String name);
	List<IGridNode> getLobbyNodes();
	Collection<Member> getLobbyMembers();
	Iterable<String> getAppNodeGroups();
	List<IGridNode> getAppNodesByGroup(String group);
}
