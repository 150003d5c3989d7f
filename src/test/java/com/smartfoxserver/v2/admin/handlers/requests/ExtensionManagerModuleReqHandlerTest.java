/*
 * Tests the extension manager module: its init settings, the extensions folder as a nested JSON
 * tree, and folder creation and deletion kept inside extensions. It also covers uploads to a
 * __target folder, the uploads lock file, reloading zone extensions by name, and modules that are
 * listed at login but answer no command. Paths are relative to the working directory the server
 * uses.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;

class ExtensionManagerModuleReqHandlerTest extends AdminConsoleTest
{
	@Test
	void initAndExtensionTree() throws Exception
	{
		FileUtils.writeStringToFile(new File("extensions/Chess/chess.js"), "function init() {}", "UTF-8");
		
		assertEquals("extensionMan.init {\"httpPort\":8080,\"ext\":\"extensions\",\"lib\":\"__lib__\",\"sep\":\"/\"}", c.send("extensionMan.init").next("extensionMan.init"));
		String tree = c.send("extensionMan.getExtensions").next("extensionMan.extensions");
		// size 18 is the length of "function init() {}". The parent values use the "/" that init
		// reports as sep.
		assertTrue(tree.matches("extensionMan.extensions \\{\"extensions\":\\{\"name\":\"extensions\",\"isDir\":true,\"lastMod\":\\d+,\"files\":\\[\\{\"name\":\"Chess\",\"isDir\":true,\"lastMod\":\\d+,\"parent\":\"extensions\","
			+ "\"files\":\\[\\{\"name\":\"chess.js\",\"isDir\":false,\"lastMod\":\\d+,\"parent\":\"extensions/Chess\",\"size\":18\\}\\]\\}\\]\\}\\}"), tree);
	}
	
	@Test
	void createFolderAndDeleteFilesInsideExtensionsOnly() throws Exception
	{
		c.send("extensionMan.createFolder {\"folder\":\"extensions/Poker\"}");
		assertTrue(c.next("extensionMan.fileAdded").contains("\"parent\":\"extensions\",\"isUpload\":false,\"user\":\"admin\""));
		assertTrue(new File("extensions/Poker").isDirectory());
		
		c.send("extensionMan.createFolder {\"folder\":\"extensions/../config/evil\"}");
		// A path that climbs out of extensions is refused, and the folder is not created.
		assertEquals("error {\"error\":\"Unable to create target folder: invalid name or path\"}", c.next("error"));
		assertFalse(new File("config/evil").exists());
		
		c.send("extensionMan.deleteExtFiles {\"files\":[\"extensions/Poker\",\"extensions/../config/server.xml\"]}");
		// Both names are echoed back, yet only the one inside extensions is removed.
		assertEquals("extensionMan.filesDeleted {\"files\":[\"extensions/Poker\",\"extensions/../config/server.xml\"],\"user\":\"admin\"}", c.next("extensionMan.filesDeleted"));
		assertFalse(new File("extensions/Poker").exists());
		assertTrue(new File("config/server.xml").exists());
	}
	
	@Test
	void reloadsZoneExtensionsByName() throws Exception
	{
		ISFSExtension admin = c.console.getAdmin().getZone().getExtension();
		// Other does not match the Admin zone's extension, so the same instance stays in place.
		c.send("extensionMan.reloadExt {\"extensions\":[\"Other\"]}");
		assertSame(admin, c.console.getAdmin().getZone().getExtension());
		c.send("extensionMan.reloadExt {\"extensions\":[\"Admin\"]}");
		assertNotSame(admin, c.console.getAdmin().getZone().getExtension());
	}
	
	@Test
	void uploadsLandInTheTargetFolderUnlessLocked() throws Exception
	{
		new File("extensions/Chess").mkdirs();
		FileUtils.writeStringToFile(new File("ChessExtension.jar"), "jar", "UTF-8");
		
		c.send("extensionMan.init").next("extensionMan.init");
		c.send("upload ChessExtension.jar {\"__target\":\"extensions/Chess\"}");
		assertTrue(c.next("extensionMan.fileAdded").contains("\"parent\":\"extensions/Chess\",\"isUpload\":true,\"user\":\"admin\""));
		assertEquals("jar", FileUtils.readFileToString(new File("extensions/Chess/ChessExtension.jar"), "UTF-8"));
		
		// config is outside extensions, so the upload is dropped.
		c.send("upload ChessExtension.jar {\"__target\":\"config\"}");
		assertFalse(new File("config/ChessExtension.jar").exists());
		
		// While config/UploadsLock.txt exists, getExtensions answers with lock and uploads are
		// dropped.
		FileUtils.writeStringToFile(new File("config/UploadsLock.txt"), "", "UTF-8");
		assertEquals("extensionMan.lock {}", c.send("extensionMan.getExtensions").next("extensionMan."));
		FileUtils.writeStringToFile(new File("Other.jar"), "jar", "UTF-8");
		c.send("upload Other.jar {\"__target\":\"extensions/Chess\"}");
		assertFalse(new File("extensions/Chess/Other.jar").exists());
	}
	
	@Test
	void modulesWithoutCommandsAreListedAndTakeNone() throws Exception
	{
		// Disconnects the admin so the next login reply, which carries the module list, can be
		// read.
		c.server().getAPIManager().getSFSApi().disconnectUser(c.console.getAdmin());
		String login = c.send("login admin admin").next("login");
		for (String id : new String[] { "Console", "ServletManager", "ClusterConfigurator", "ExtensionDeployer" })
			assertTrue(login.contains("{\"id\":\"" + id + "\""), id);
		
		c.clear();
		for (String cmd : new String[] { "console.run", "servletMan.list", "clusterConfig.getConfig", "extDeployer.deploy" })
			c.send(cmd + " {}");
		c.send("dashboard.getData {}").next("dashboard.data");
		// The four module commands produce no reply, so the dashboard reply is the only line
		// received.
		assertEquals(1, c.received().length, "only the dashboard answered");
	}
}
