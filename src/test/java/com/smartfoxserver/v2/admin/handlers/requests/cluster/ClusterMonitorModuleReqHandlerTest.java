/*
 * Checks the Cluster Monitor admin module with this server as the game node registered in
 * ClusterLobbyService. Before each test it reads the node's id, logs a user in and then sleeps so
 * that samples taken after the login exist. Replies are parsed from JSON into SFSObjects, and node
 * rows are SFSArrays read by position.
 */
package com.smartfoxserver.v2.admin.handlers.requests.cluster;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.cluster.core.server.ClusterLobbyService;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;

/**
 * The Cluster Monitor on the cluster stand-in: this JVM as one game node, sampled once a second.
 */
class ClusterMonitorModuleReqHandlerTest extends AdminConsoleTest
{
	/**
	 * Session id of the first node the game node manager returns.
	 */
	String nodeId;
	
	@BeforeEach
	void node() throws Exception
	{
		nodeId = ClusterLobbyService.getInstance().getGameNodeManager().getAllNodes().iterator().next().getSID();
		c.send("user BasicExamples bob").next("[bob] login");
		// Sleeping a little over two seconds leaves time for samples that include the logged-in
		// user.
		Thread.sleep(2200);
	}
	
	ISFSObject reply(String prefix) throws Exception
	{
		String line = c.next(prefix);
		// The JSON payload starts after the first space, which follows the command name.
		return SFSObject.newFromJsonData(line.substring(line.indexOf(' ') + 1));
	}
	
	@Test
	void getNodesListsTheNodeWithItsFigures() throws Exception
	{
		c.send("clusterMon.getNodes");
		ISFSObject nodes = reply("clusterMon.nodes");
		
		ISFSArray node = nodes.getSFSArray("nodes").getSFSArray(0);
		assertEquals(nodeId, node.getUtfString(0));
		assertEquals("127.0.0.1", node.getUtfString(2));
		// Positions 3 and 4 hold the room and user counts, while position 5 and the longs at 7 and
		// 8 are checked only against bounds.
		assertEquals(2, (int) node.getInt(3), "AdminRoom and The Lobby");
		assertEquals(2, (int) node.getInt(4), "admin and bob");
		assertTrue(node.getInt(5) > 5 && node.getLong(7) > 0 && node.getLong(8) >= node.getLong(7));
		assertEquals(2, (int) nodes.getInt("ccuLobby"));
		assertEquals(2, (int) nodes.getInt("ccuNodes"));
		assertEquals(2, (int) nodes.getInt("rooms"));
	}
	
	@Test
	void getDataNGivesEachSamplersSeries() throws Exception
	{
		// The unknown node id is dropped, so only one stats entry comes back.
		c.send("clusterMon.getDataN {\"nodes\":[{\"id\":\"" + nodeId + "\",\"int\":1000,\"pts\":3},{\"id\":\"unknown\",\"int\":1000,\"pts\":3}]}");
		ISFSArray stats = reply("clusterMon.dataN").getSFSArray("stats");
		
		assertEquals(1, stats.size());
		ISFSObject node = stats.getSFSObject(0);
		for (String series : new String[] { "ccu", "cpu", "thd", "mem", "netIn", "netOut" })
		{
			// Each of the six series has exactly pts values and a last timestamp within the past
			// two seconds.
			assertEquals(3, node.getSFSObject(series).getLongArray("data").size(), series);
			assertTrue(System.currentTimeMillis() - node.getSFSObject(series).getLong("last") < 2000, series);
		}
		// The newest ccu value, the third, equals 2 for the two logged-in users.
		assertEquals(2L, ((Number) node.getSFSObject("ccu").getLongArray("data").toArray()[2]).longValue());
	}
	
	@Test
	void getDataCGivesOneChart() throws Exception
	{
		c.send("clusterMon.getDataC {\"id\":\"" + nodeId + "\",\"type\":\"mem\",\"int\":1000,\"pts\":2}");
		ISFSObject chart = reply("clusterMon.dataC").getSFSObject("chart");
		assertEquals(2, chart.getSFSObject("mem").getLongArray("data").size());
		
		c.send("clusterMon.getDataC {\"id\":\"" + nodeId + "\",\"type\":\"net\",\"int\":1000,\"pts\":2}");
		chart = reply("clusterMon.dataC").getSFSObject("chart");
		// type net returns two series, netIn and netOut.
		assertTrue(chart.containsKey("netIn") && chart.containsKey("netOut"), chart.toJson());
	}
}
