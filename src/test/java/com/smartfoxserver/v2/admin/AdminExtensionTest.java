/*
 * Starts a fresh server before each test and halts it afterwards, unless the test already halted
 * it. Each test drives the admin extension through console commands. remoteAdmin is the server's
 * own settings object, so tests change the administrators, allowed addresses, hashing and
 * encryption in place, and addAdmin appends one more administrator. Assertions check the reply
 * text and the server state.
 */
package com.smartfoxserver.v2.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.ServerConsole;
import com.smartfoxserver.v2.config.AdminUser;
import com.smartfoxserver.v2.config.RemoteAdminSettings;
import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.SFSRoomRemoveMode;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.extensions.SFSExtension;
import com.smartfoxserver.v2.security.DefaultPermissionProfile;
import com.smartfoxserver.v2.util.SHA256;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testutil.TestConsole;

/**
 * The admin extension as the stand-in host loads it, driven from the console.
 */
class AdminExtensionTest
{
	TestConsole c;
	RemoteAdminSettings remoteAdmin;
	
	@BeforeEach
	void start() throws Exception
	{
		c = TestConsole.start();
		remoteAdmin = c.server().getConfigurator().getServerSettings().remoteAdmin;
	}
	
	@AfterEach
	void stop()
	{
		// Only a running server is halted, because a test may already have halted it.
		if (c.server().isRunning())
			c.server().halt();
	}
	
	AdminUser addAdmin(String login, String password, boolean allowHalt, String... disabledModules)
	{
		AdminUser admin = new AdminUser();
		admin.login = login;
		admin.password = password;
		admin.allowHalt = allowHalt;
		// The module ids given here, such as BanManager, are left out of this admin's login and
		// refused.
		admin.disabledModules.addAll(Arrays.asList(disabledModules));
		remoteAdmin.administrators.add(admin);
		return admin;
	}
	
	@Test
	void startRegistersAdminRoomAndModuleHandlers()
	{
		Zone adminZone = c.server().getZoneManager().getZoneByName(ServerConsole.ADMIN_ZONE);
		SFSExtension ext = (SFSExtension) adminZone.getExtension();
		
		assertTrue(ext instanceof AdminExtension);
		Room adminRoom = adminZone.getRoomByName("AdminRoom");
		assertEquals(1000, adminRoom.getMaxUsers());
		assertEquals(SFSRoomRemoveMode.NEVER_REMOVE, adminRoom.getAutoRemoveMode());
		assertFalse(adminRoom.isGame());
		assertNotNull(ext.getRequestHandler("admin"));
		// 15 module ids, one for each request handler prefix the loop checks.
		assertEquals(15, ((AdminExtension) ext).getModuleIDs().size());
		for (String prefix : new String[] { "dashboard", "serverConfig", "zoneConfig", "zoneMonitor", "banManager", "logViewer", "analytics",
			"extensionMan", "bBoxMonitor", "licenseMan", "console", "servletMan", "clusterMon", "clusterConfig", "extDeployer" })
			assertNotNull(ext.getRequestHandler(prefix), prefix);
		assertFalse(adminZone.isEncrypted());
	}
	
	@Test
	void encryptionFollowsTheRemoteAdminSettings() throws Exception
	{
		remoteAdmin.useEncryption = true;
		// Saved before the restart, so the admin zone is rebuilt with encryption on.
		c.server().getConfigurator().saveServerSettings(false);
		c.server().restart();
		assertTrue(c.server().getZoneManager().getZoneByName(ServerConsole.ADMIN_ZONE).isEncrypted());
	}
	
	@Test
	void adminLoginAnswersServerDataAndModules() throws Exception
	{
		String reply = c.send("login admin admin").next("login");
		
		assertTrue(reply.contains("\"serverVer\":\"2.20.0\""), reply);
		assertTrue(reply.contains("\"serverName\":\"WELVEDOR\""), reply);
		// The first three uptime fields are 0 right after start.
		assertTrue(reply.contains("\"uptime\":[0,0,0,"), reply);
		assertTrue(reply.contains("\"procCtrl\":true") && reply.contains("\"allowHalt\":true"), reply);
		assertTrue(reply.contains("{\"id\":\"BanManager\",\"name\":\"Ban Manager\""), reply);
		assertTrue(reply.contains("\"iconSvg\":\"<svg"), reply);
	}
	
	@Test
	void adminLoginRefusals() throws Exception
	{
		// A wrong password for a known admin and an unknown login give different error texts.
		assertTrue(c.send("login admin wrong").next("loginError").contains("Invalid administrator username or password"));
		assertTrue(c.send("login nobody admin").next("loginError").contains("invalid credentials"));
		
		remoteAdmin.allowedRemoteAddresses.add("10.0.0.0/8");
		assertTrue(c.send("login admin admin").next("loginError").contains("invalid remote IP address"));
		
		remoteAdmin.allowedRemoteAddresses.set(0, "127.0.0.0/8");
		assertTrue(c.send("login admin admin").next("login").startsWith("login {"));
	}
	
	@Test
	void hashedPasswordsAreCheckedBySha256() throws Exception
	{
		remoteAdmin.hashPasswords = true;
		// With hashing on, the stored value is the uppercase SHA-256 hash of "admin". The plain
		// "admin" still logs in, while "wrong" is refused.
		remoteAdmin.administrators.get(0).password = SHA256.newInstance().getHash("admin").toUpperCase();
		
		assertTrue(c.send("login admin wrong").next("loginError").contains("invalid credentials"));
		assertTrue(c.send("login admin admin").next("login").startsWith("login {"));
	}
	
	@Test
	void disabledModulesAreLeftOutOfTheLoginAndRefused() throws Exception
	{
		addAdmin("helper", "pwd", false, "BanManager");
		String reply = c.send("login helper pwd").next("login");
		assertFalse(reply.contains("\"BanManager\""), reply);
		assertTrue(reply.contains("\"LogViewer\""), reply);
		
		// A disabled module's request is refused with an error that names the admin and the
		// module; other modules, such as licenseMan, still answer.
		assertTrue(c.send("banManager.getZones").next("error").contains("Administrator 'helper' is not allowed to send requests to AdminTool's BanManager module"));
		assertTrue(c.send("licenseMan.getData").next("licenseMan.data").contains("\"code\":\"\""));
	}
	
	@Test
	void joinGivesAdministratorPrivilegeGmtAndAdminRoom() throws Exception
	{
		c.send("login admin admin").next("joinRoom {\"room\":\"AdminRoom\"}");
		User admin = c.console.getAdmin();
		
		assertEquals(DefaultPermissionProfile.ADMINISTRATOR.getId(), admin.getPrivilegeId());
		// gmt holds a time in milliseconds within one minute of the test's clock.
		assertTrue(Math.abs((Double) admin.getVariable("gmt").getValue() - System.currentTimeMillis()) < 60000);
		assertTrue(admin.getZone().getRoomByName("AdminRoom").containsUser(admin));
	}
	
	@Test
	void haltAndRestartNeedAllowHalt() throws Exception
	{
		addAdmin("viewer", "pwd", false);
		c.send("login viewer pwd").next("login");
		assertTrue(c.send("admin.restart").next("error").contains("is not allowed to halt or restart"));
		
		c.send("login admin admin").next("login");
		// Taken before the restart: the uptime afterwards may be at most the seconds elapsed since
		// this point, plus one for rounding.
		long restartedBefore = System.currentTimeMillis();
		c.send("admin.restart");
		assertTrue(c.server().isRunning());
		assertNull(c.server().getUserManager().getUserBySession(c.console.getAdmin().getSession()), "users are gone after a restart");
		assertTrue(c.server().getUptime().getSeconds() <= (System.currentTimeMillis() - restartedBefore) / 1000 + 1);
		
		c.send("login admin admin").next("login");
		// Halting stops the server, so stop() does not halt it again.
		c.send("admin.halt");
		assertFalse(c.server().isRunning());
	}
	
	@Test
	void plainUserLogsIntoAZone() throws Exception
	{
		// "user <zone> <name> <ip>" logs in a plain user. Replies are prefixed with the user's
		// name in brackets, and the address given becomes the session's address.
		assertTrue(c.send("user BasicExamples bob 10.1.2.3").next("[bob] login").contains("\"zone\":\"BasicExamples\""));
		User bob = c.server().getZoneManager().getZoneByName("BasicExamples").getUserByName("bob");
		assertEquals("10.1.2.3", bob.getSession().getAddress());
		
		// A zone that doesn't exist is refused; the address may be left out.
		assertTrue(c.send("user NoSuchZone ann").next("[ann] loginError").contains("does not exist"));
	}
}
