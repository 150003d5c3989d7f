package com.smartfoxserver.cluster.core.server.stats;

import java.util.Map;

/**
 * Stand-in for the host server's cluster service: a node's samplers by id.
 */
public class NodeStatsManager
{
	private final Map<String, Sampler> samplers;
	
	public NodeStatsManager(Map<String, Sampler> samplers)
	{
		this.samplers = samplers;
	}
	
	public ISampler getSampler(String id)
	{
		return samplers.get(id);
	}
	
	public void sample()
	{
		for (Sampler sampler : samplers.values())
			sampler.sample();
	}
}
