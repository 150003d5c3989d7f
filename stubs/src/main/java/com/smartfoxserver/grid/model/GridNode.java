package com.smartfoxserver.grid.model;

import com.hazelcast.core.Member;
import com.smartfoxserver.grid.SFSGrid;

import java.io.Serializable;

/**
 * Stand-in for the host server's grid service: a node as the grid's node registry keeps it.
 */
public class GridNode implements IGridNode, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final String nodeName;
	private final int type;
	private final String group;
	private final String memberId;
	private final ClientSettings clientSettings;
	
	public GridNode(String nodeName, int type, String group, String memberId, ClientSettings clientSettings)
	{
		this.nodeName = nodeName;
		this.type = type;
		this.group = group;
		this.memberId = memberId;
		this.clientSettings = clientSettings;
	}
	
	@Override public String getNodeName() { return nodeName; }
	@Override public int getType() { return type; }
	@Override public String getGroup() { return group; }
	@Override public String getMemberId() { return memberId; }
	@Override public ClientSettings getClientSettings() { return clientSettings; }
	
	/** The cluster member of the node, or null when it has left. */
	@Override
	public Member getMember()
	{
		for (Member member : SFSGrid.manager().getHC().getCluster().getMembers())
		{
			if (member.getUuid().equals(memberId))
				return member;
		}
		
		return null;
	}
	
	@Override
	public String toString()
	{
		return "[GridNode " + nodeName + ", type " + type + (type == 1 ? ", group " + group : "") + "]";
	}
	
	/** Where clients connect to the node. */
	public static class ClientSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private final String ip;
		private final int tcpPort;
		private final int httpsPort;
		
		public ClientSettings(String ip, int tcpPort, int httpsPort)
		{
			this.ip = ip;
			this.tcpPort = tcpPort;
			this.httpsPort = httpsPort;
		}
		
		public String getIp() { return ip; }
		public int getTCPPort() { return tcpPort; }
		public int getHTTPSPort() { return httpsPort; }
	}
}
