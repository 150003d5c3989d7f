/*
 * Boots one grid node for the whole class and logs an administrator in before each test. The tests
 * drive the grid admin modules through console commands: the dashboard, the extension manager, and
 * the grid, server and zone configuration. Each test checks the reply text and the grid database,
 * which it reads through new entity managers. All tests share the node, so a restart or stored
 * rows carry over from one test to the next; count() supplies the database row counts.
 */
package com.smartfoxserver.grid.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.data.NodeStats;
import com.smartfoxserver.grid.service.storage.rdbms.ExtensionData;
import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testutil.TestConsole;

/**
 * The grid flavour of the admin extension on one grid node (of the application group "Arena"),
 * in this JVM, over the grid stand-in: embedded Hazelcast on 127.0.0.1 and the grid database.
 */
class GridAdminTest
{
	/**
	 * Shared by all tests: started once in startNode and halted once in halt.
	 */
	static TestConsole c;
	
	@BeforeAll
	static void startNode() throws Exception
	{
		// The node is in group "Arena", the group that every gName "Arena" in these tests refers
		// to.
		c = TestConsole.start(true, "Arena");
	}
	
	@AfterAll
	static void halt()
	{
		c.server().halt();
	}
	
	@BeforeEach
	void login() throws Exception
	{
		// Logs in only when no admin is connected, because a restart in another test drops the
		// session. Waiting for joinRoom means the login has finished.
		if (c.console.getAdmin() == null || !c.console.getAdmin().isConnected())
			c.send("login admin admin").next("joinRoom");
		c.clear();
	}
	
	/** COUNT(s) FROM the entity "s" and its condition. */
	static long count(String from)
	{
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		try
		{
			// The argument is pasted after FROM as JPQL. For example, count("NodeStats s WHERE
			// s.nodeName='old-node'") counts that node's rows. The entity manager is closed even
			// when the query throws.
			return (Long) em.createQuery("SELECT COUNT(s) FROM " + from).getSingleResult();
		}
		finally
		{
			em.close();
		}
	}
	
	@Test
	void statsAreCollectedEveryFiveSecondsAndOldOnesCleanedOnTheMaster() throws Exception
	{
		SFSGrid.manager().getExecutor();
		// Polls until the periodic collector has stored at least one row each of node, map and
		// executor stats.
		TestConsole.waitFor(() -> count("NodeStats s") >= 1 && count("MapStats s") >= 1 && count("ExecutorStats s") >= 1);
		
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		em.getTransaction().begin();
		// A row stamped 30 days back, in epoch seconds. That is older than the 7-day history
		// gridConfig shows by default, and older than the 3 days another test sets.
		em.persist(new NodeStats(System.currentTimeMillis() / 1000 - TimeUnit.DAYS.toSeconds(30), "old-node", 1, "Arena", true));
		em.getTransaction().commit();
		em.close();
		// Checked before the restart, so a later count of zero shows the row was deleted and not
		// that the insert failed.
		assertEquals(1, count("NodeStats s WHERE s.nodeName='old-node'"));
		
		// The test relies on this node being the master, and on the restart leading the master to
		// remove rows older than the history.
		assertTrue(SFSGrid.manager().isMaster());
		c.server().restart();
		TestConsole.waitFor(() -> count("NodeStats s WHERE s.nodeName='old-node'") == 0);
		assertTrue(count("NodeStats s") > 0, "newer rows stay");
	}
	
	@Test
	void dashboardShowsTheStoredSeries() throws Exception
	{
		String nodeId = SFSGrid.manager().getLocalNode().getMemberId();
		assertEquals("gridDashboard.nodeId {\"id\":\"" + nodeId + "\"}", c.send("gridDashboard.getNodeId").next("gridDashboard.nodeId"));
		
		SFSGrid.manager().getExecutor();
		TestConsole.waitFor(() -> count("NodeStats s") >= 1 && count("ExecutorStats s") >= 1);
		long now = System.currentTimeMillis() / 1000;
		// Query window in epoch seconds, from one hour back to one minute ahead: now = 1000000
		// gives from 996400 to 1000060, which covers the rows just awaited.
		String range = "\"from\":" + (now - 3600) + ",\"to\":" + (now + 60);
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		Statistics sessions = em.getEntityManagerFactory().unwrap(SessionFactory.class).getStatistics();
		em.close();
		// Statistics are turned on only after this test's own entity manager is closed, so the
		// open and close counts cover just the dashboard requests below.
		sessions.setStatisticsEnabled(true);
		
		String nodes = c.send("gridDashboard.getData {\"dataGroup\":\"nodes\"," + range + "}").next("gridDashboard.data");
		String nodeName = SFSGrid.manager().getLocalNode().getNodeName();
		assertTrue(nodes.contains("\"" + nodeName + "\":{\"name\":\"" + nodeName + "\",\"type\":1,\"group\":\"Arena\",\"id\":\"" + nodeId + "\",\"host\":\"127.0.0.1\""), nodes);
		// An array of arrays under "stats" shows that at least one stored sample came back.
		assertTrue(nodes.contains("\"stats\":[["), nodes);
		
		// Selecting the executor sfsgrid-exec lists it first and echoes the selection.
		String executors = c.send("gridDashboard.getData {\"dataGroup\":\"executors\",\"selected\":\"sfsgrid-exec\"," + range + "}").next("gridDashboard.data");
		assertTrue(executors.contains("\"list\":[[\"sfsgrid-exec\",") && executors.contains("\"selected\":\"sfsgrid-exec\""), executors);
		String maps = c.send("gridDashboard.getData {\"dataGroup\":\"maps\"," + range + "}").next("gridDashboard.data");
		// The map list includes __sfsgrid_nodes. The next request selects it and only waits for a
		// reply to arrive.
		assertTrue(maps.contains("[\"__sfsgrid_nodes\","), maps);
		c.send("gridDashboard.getData {\"dataGroup\":\"maps\",\"selected\":\"__sfsgrid_nodes\"," + range + "}").next("gridDashboard.data");
		// Every poll closes the entity managers it opens
		TestConsole.waitFor(() -> sessions.getSessionOpenCount() <= sessions.getSessionCloseCount());
	}
	
	@Test
	void extensionManagerListsGroupsAndFiles() throws Exception
	{
		// Gives the extension tree a file to list.
		FileUtils.writeStringToFile(new File("extensions/Chess/chess.js"), "//", "UTF-8");
		
		assertEquals("gridExtensionMan.init {\"httpPort\":8080,\"ext\":\"extensions\",\"lib\":\"__lib__\"}", c.send("gridExtensionMan.init").next("gridExtensionMan.init"));
		// Lobby (type 0) has no running node, and Arena (type 1) has this one.
		assertEquals("gridExtensionMan.groups {\"groups\":[{\"type\":0,\"name\":\"Lobby\",\"nodes\":0},{\"type\":1,\"name\":\"Arena\",\"nodes\":1}]}", c.send("gridExtensionMan.getGroups").next("gridExtensionMan.groups"));
		String tree = c.send("gridExtensionMan.getExtensions {\"gType\":1,\"gName\":\"Arena\"}").next("gridExtensionMan.extensions");
		// FileListUtil writes name before isDir, which is the order this substring match depends
		// on.
		assertTrue(tree.contains("{\"name\":\"chess.js\",\"isDir\":false"), tree);
	}
	
	/** The zip of an extension "Dice" with the script dice.js, stored uncompressed (its size is the script's). */
	static File diceZip(String script) throws Exception
	{
		File zip = new File("Dice.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.setLevel(Deflater.NO_COMPRESSION);
			// A folder entry, then the script inside it. The deploy is expected to produce
			// extensions/Dice/dice.js.
			out.putNextEntry(new ZipEntry("Dice/"));
			out.putNextEntry(new ZipEntry("Dice/dice.js"));
			out.write(script.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return zip;
	}
	
	static ExtensionData diceRow()
	{
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		List<ExtensionData> rows = em.createQuery("SELECT e FROM ExtensionData e WHERE e.extensionName='Dice'", ExtensionData.class).getResultList();
		em.close();
		// There is exactly one row per extension name: a second upload raises the version and adds
		// no new row.
		assertEquals(1, rows.size());
		return rows.get(0);
	}
	
	void setGridZoneExtension(String name) throws Exception
	{
		// Points the Arena group's Grid Zone at a JavaScript extension whose main file is dice.js;
		// an empty name is used later to clear it.
		c.send("gridZoneConfig.updZoneConfig {\"gType\":1,\"gName\":\"Arena\",\"settings\":[{\"name\":\"extension.name\",\"value\":\"" + name + "\"},"
			+ "{\"name\":\"extension.type\",\"value\":\"JAVASCRIPT\"},{\"name\":\"extension.file\",\"value\":\"dice.js\"}]}");
		c.next("gridZoneConfig.zoneConfigUpd");
	}
	
	@Test
	void deployReloadAndDeleteAnExtension() throws Exception
	{
		diceZip("function init() {}");
		c.send("gridExtensionMan.init").next("gridExtensionMan.init");
		// __gType and __gName, sent as strings, select the group the upload goes to.
		c.send("upload Dice.zip {\"__gType\":\"1\",\"__gName\":\"Arena\"}");
		// A single file, so progress goes straight to 1 of 1.
		assertEquals("gridExtensionMan.deployProgress {\"count\":1,\"total\":1}", c.next("gridExtensionMan.deployProgress"));
		assertTrue(c.next("gridExtensionMan.extAdded").contains("\"adminName\":\"admin\""));
		assertEquals("function init() {}", FileUtils.readFileToString(new File("extensions/Dice/dice.js"), "UTF-8"));
		// The database row records the group the extension was deployed to.
		assertEquals("Arena", diceRow().groupName);
		
		// The Grid Zone of the restarted node runs the extension
		setGridZoneExtension("Dice");
		// The restart makes the node load the new zone setting, and logging in again is needed
		// because the restart drops users.
		c.server().restart();
		c.send("login admin admin").next("joinRoom");
		// Kept so it can be compared with the instance after the reload.
		ISFSExtension before = c.server().getZoneManager().getZoneByName("Grid").getExtension();
		assertEquals("Dice", before.getName());
		
		// A new version, larger than a small column would hold, replaces the old one
		String version2 = "function init() {}\n" + "// version 2\n".repeat(50);
		diceZip(version2);
		c.send("upload Dice.zip {\"__gType\":\"1\",\"__gName\":\"Arena\"}");
		// Only the first gridExtensionMan reply is checked, and it must be a progress message.
		assertTrue(c.next("gridExtensionMan.").startsWith("gridExtensionMan.deployProgress"));
		assertEquals(version2, FileUtils.readFileToString(new File("extensions/Dice/dice.js"), "UTF-8"));
		// The second upload of the same name raises the row's version to 2.
		assertEquals(2, diceRow().version);
		
		// The Grid Zone's extension is reloaded: a new instance
		c.send("gridExtensionMan.reloadExt {\"gType\":1,\"gName\":\"Arena\",\"extName\":\"Dice\"}");
		assertTrue(c.next("gridExtensionMan.extReloaded").length() > 0);
		ISFSExtension after = c.server().getZoneManager().getZoneByName("Grid").getExtension();
		assertNotSame(before, after);
		assertEquals("Dice", after.getName());
		setGridZoneExtension("");
		
		c.send("gridExtensionMan.deleteExt {\"gType\":1,\"gName\":\"Arena\",\"extName\":\"Dice\"}");
		assertTrue(c.next("gridExtensionMan.extDeleted").contains("\"adminName\":\"admin\""));
		assertFalse(new File("extensions/Dice").exists());
		// No ExtensionData rows remain at all, not only none named Dice.
		assertEquals(0, count("ExtensionData s"));
	}
	
	@Test
	void gridConfigShowsAndSavesTheGridSettings() throws Exception
	{
		String config = c.send("gridConfig.getConfig").next("gridConfig.config");
		// 7 is the statsHistoryDays the configuration starts with.
		assertTrue(config.contains("{\"name\":\"statsHistoryDays\",\"value\":7}"), config);
		
		c.send("gridConfig.updConfig {\"settings\":[{\"name\":\"statsHistoryDays\",\"value\":3}]}");
		assertTrue(c.next("gridConfig.configUpd").contains("\"adminName\":\"admin\""));
		// The new value is applied to the running grid settings and also written to grid.xml.
		assertEquals(3, SFSGrid.manager().getGridSettings().statsHistoryDays);
		assertTrue(FileUtils.readFileToString(new File("config/grid/grid.xml"), "UTF-8").contains("<statsHistoryDays>3</statsHistoryDays>"));
	}
	
	@Test
	void groupServerAndZoneSettingsInTheGridDatabase() throws Exception
	{
		// Updating a group that has no settings yet creates it, so Other then appears with 0
		// nodes.
		c.send("gridServerConfig.updConfig {\"gType\":1,\"gName\":\"Other\",\"settings\":[{\"name\":\"serverName\",\"value\":\"Other node\"}]}");
		c.next("gridServerConfig.configUpd");
		String groups = c.send("gridServerConfig.getGroups").next("gridServerConfig.groups");
		assertTrue(groups.contains("{\"type\":1,\"name\":\"Other\",\"nodes\":0}"), groups);
		assertTrue(c.send("gridServerConfig.getConfig {\"gType\":1,\"gName\":\"Other\"}").next("gridServerConfig.config").contains("{\"name\":\"serverName\",\"value\":\"Other node\"}"));
		
		c.send("gridServerConfig.updConfig {\"gType\":1,\"gName\":\"Arena\",\"settings\":[{\"name\":\"serverName\",\"value\":\"Arena node\"}]}");
		c.next("gridServerConfig.configUpd");
		// Deleting the settings of a group that has a running node is refused with delError.
		assertTrue(c.send("gridServerConfig.delConfig {\"gType\":1,\"gName\":\"Arena\"}").next("gridServerConfig.delError").length() > 0, "Arena has an active node");
		c.send("gridServerConfig.delConfig {\"gType\":1,\"gName\":\"Other\"}");
		c.next("gridServerConfig.configDel");
		assertFalse(c.send("gridServerConfig.getGroups").next("gridServerConfig.groups").contains("Other"));
		
		c.send("gridZoneConfig.updZoneConfig {\"gType\":1,\"gName\":\"Arena\",\"settings\":[{\"name\":\"maxUsers\",\"value\":64}]}");
		c.next("gridZoneConfig.zoneConfigUpd");
		assertTrue(c.send("gridZoneConfig.getZoneConfig {\"gType\":1,\"gName\":\"Arena\"}").next("gridZoneConfig.zoneConfig").contains("{\"name\":\"maxUsers\",\"value\":64}"));
		
		// An empty rName adds a new room. Sending the same name a second time is refused.
		c.send("gridZoneConfig.updRoomConfig {\"gType\":1,\"gName\":\"Arena\",\"rName\":\"\",\"settings\":[{\"name\":\"name\",\"value\":\"Pit\"}]}");
		c.next("gridZoneConfig.roomAdded");
		c.send("gridZoneConfig.updRoomConfig {\"gType\":1,\"gName\":\"Arena\",\"rName\":\"\",\"settings\":[{\"name\":\"name\",\"value\":\"Pit\"}]}");
		c.next("gridZoneConfig.roomRefused");
		assertTrue(c.send("gridZoneConfig.getRoomList {\"gType\":1,\"gName\":\"Arena\"}").next("gridZoneConfig.roomList").contains("Pit"));
		c.send("gridZoneConfig.delRoomConfig {\"gType\":1,\"gName\":\"Arena\",\"rName\":\"Pit\"}");
		c.next("gridZoneConfig.roomDel");
		assertFalse(c.send("gridZoneConfig.getRoomList {\"gType\":1,\"gName\":\"Arena\"}").next("gridZoneConfig.roomList").contains("Pit"));
	}
}
