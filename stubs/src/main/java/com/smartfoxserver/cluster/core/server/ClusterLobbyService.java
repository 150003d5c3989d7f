package com.smartfoxserver.cluster.core.server;

import com.smartfoxserver.cluster.data.SFSGameNode;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host server's cluster service. No other machine is commanded: the cluster is
 * this JVM, reported as one game node whose samplers run once a second from start().
 */
public class ClusterLobbyService
{
	private static final ClusterLobbyService _instance = new ClusterLobbyService();
	
	private final SFSGameNode localNode = new SFSGameNode("node-" + ManagementFactory.getRuntimeMXBean().getPid());
	private final GameNodeManager gameNodeManager = new GameNodeManager();
	private final ClusterSettings settings = new ClusterSettings();
	private ScheduledExecutorService sampler;
	
	public static ClusterLobbyService getInstance()
	{
		return _instance;
	}
	
	public synchronized void start()
	{
		if (sampler != null)
			return;
		
		sampler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ClusterSampler");
			t.setDaemon(true);
			return t;
		});
		sampler.scheduleAtFixedRate(localNode::sample, 0, 1, TimeUnit.SECONDS);
	}
	
	public GameNodeManager getGameNodeManager()
	{
		return gameNodeManager;
	}
	
	public ClusterSettings getSettings()
	{
		return settings;
	}
	
	public class GameNodeManager
	{
		public Collection<SFSGameNode> getAllNodes()
		{
			return Collections.singletonList(localNode);
		}
		
		public SFSGameNode getNodeById(String id)
		{
			return localNode.getSID().equals(id) ? localNode : null;
		}
	}
	
	public static class ClusterSettings
	{
		/** Minutes a node may be idle before it is recycled. */
		public int instanceRecyclingInterval = 10;
		
		public int getInstanceRecyclingInterval()
		{
			return instanceRecyclingInterval;
		}
	}
}
