package com.smartfoxserver.grid;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MembershipAdapter;
import com.hazelcast.core.MembershipEvent;
import com.smartfoxserver.grid.config.GridSettings;
import com.smartfoxserver.grid.config.GridSettingsManager;
import com.smartfoxserver.grid.model.GridNode;
import com.smartfoxserver.grid.model.IGridNode;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.grid.IGridManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's grid service. The node is a member of an embedded Hazelcast 3.12
 * cluster on 127.0.0.1 (ports from 5701, multicast off); the nodes register themselves in a
 * distributed map. The grid database is HSQLDB (data/grid/gridDB) through JPA. The master is the
 * oldest member.
 */
public class GridManager implements IGridManager
{
	private static final String NODES_MAP = "__sfsgrid_nodes";
	
	private final HazelcastInstance hc;
	private final EntityManagerFactory emf;
	private final GridNode localNode;
	private volatile boolean master;
	
	GridManager(String nodeName, String group) throws IOException
	{
		Config config = new Config("welvedor-" + nodeName);
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.setProperty("hazelcast.wait.seconds.before.join", "0");
		config.getGroupConfig().setName("welvedor-grid");
		
		NetworkConfig network = config.getNetworkConfig();
		network.setPort(5701).setPortAutoIncrement(true);
		network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		JoinConfig join = network.getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
		
		Map<String, String> db = new HashMap<String, String>();
		db.put("javax.persistence.jdbc.url", "jdbc:hsqldb:file:data/grid/gridDB");
		emf = Persistence.createEntityManagerFactory("grid", db);
		
		hc = Hazelcast.newHazelcastInstance(config);
		localNode = new GridNode(nodeName, group == null ? 0 : 1, group, hc.getCluster().getLocalMember().getUuid(),
			new GridNode.ClientSettings("127.0.0.1", 9933, SmartFoxServer.getInstance().getConfigurator().getServerSettings().webServer.httpsPort));
		nodes().put(nodeName, localNode);
		master = isMaster();
		
		hc.getCluster().addMembershipListener(new MembershipAdapter()
		{
			@Override
			public void memberRemoved(MembershipEvent event)
			{
				if (!master && isMaster())
				{
					master = true;
					try
					{
						SmartFoxServer.getInstance().getEventManager().dispatchEvent(new SFSEvent(SFSEventType.__GRID_NODE_BECOMES_MASTER), null);
					}
					catch (Exception e)
					{
						LoggerFactory.getLogger(GridManager.class).warn("Master change handler failed: " + e);
					}
				}
			}
		});
		
		GridSettingsManager.getSettings();
		LoggerFactory.getLogger(GridManager.class).info("Grid node " + localNode + " joined the grid" + (master ? " as master" : ""));
	}
	
	void shutdown()
	{
		nodes().remove(localNode.getNodeName());
		hc.shutdown();
		emf.close();
	}
	
	private IMap<String, GridNode> nodes()
	{
		return hc.getMap(NODES_MAP);
	}
	
	/** The registered nodes whose member is still in the cluster. */
	private List<IGridNode> liveNodes()
	{
		Set<String> members = new TreeSet<String>();
		for (Member member : hc.getCluster().getMembers())
			members.add(member.getUuid());
		
		List<IGridNode> live = new ArrayList<IGridNode>();
		for (GridNode node : nodes().values())
		{
			if (members.contains(node.getMemberId()))
				live.add(node);
		}
		
		return live;
	}
	
	@Override
	public GridSettings getGridSettings()
	{
		try
		{
			return GridSettingsManager.getSettings();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	@Override public EntityManager getNewEntityManager() { return emf.createEntityManager(); }
	@Override public HazelcastInstance getHC() { return hc; }
	@Override public IExecutorService getExecutor() { return hc.getExecutorService("sfsgrid-exec"); }
	@Override public IGridNode getLocalNode() { return localNode; }
	
	@Override
	public boolean isMaster()
	{
		return hc.getCluster().getMembers().iterator().next().localMember();
	}
	
	@Override
	public IGridNode getNodeByName(String name)
	{
		for (IGridNode node : liveNodes())
		{
			if (node.getNodeName().equals(name))
				return node;
		}
		
		return null;
	}
	
	@Override
	public List<IGridNode> getLobbyNodes()
	{
		return getNodes(0, null);
	}
	
	@Override
	public Collection<Member> getLobbyMembers()
	{
		List<Member> members = new ArrayList<Member>();
		for (IGridNode node : getLobbyNodes())
			members.add(node.getMember());
		return members;
	}
	
	@Override
	public Iterable<String> getAppNodeGroups()
	{
		Set<String> groups = new TreeSet<String>();
		for (IGridNode node : liveNodes())
		{
			if (node.getType() == 1)
				groups.add(node.getGroup());
		}
		return groups;
	}
	
	@Override
	public List<IGridNode> getAppNodesByGroup(String group)
	{
		return getNodes(1, group);
	}
	
	private List<IGridNode> getNodes(int type, String group)
	{
		List<IGridNode> list = new ArrayList<IGridNode>();
		for (IGridNode node : liveNodes())
		{
			if (node.getType() == type && (type == 0 || node.getGroup().equals(group)))
				list.add(node);
		}
		return list;
	}
}
