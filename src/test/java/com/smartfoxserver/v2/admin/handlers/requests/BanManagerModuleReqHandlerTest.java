/*
 * Exercises the ban manager module through the test console: the zone list, user-name bans and IP
 * bans, listing and removing them, and the login refusals they cause. Users log in with "user
 * <zone> <name> [address]" commands, and each answer is matched by prefix with c.next.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;
import testutil.TestConsole;

class BanManagerModuleReqHandlerTest extends AdminConsoleTest
{
	
	@Test
	void listsZonesAndBans() throws Exception
	{
		// BasicExamples is the only zone, and it starts with no bans.
		assertEquals("banManager.zones {\"zones\":[\"BasicExamples\"]}", c.send("banManager.getZones").next("banManager.zones"));
		assertEquals("banManager.uNames {\"uNames\":[]}", c.send("banManager.getUNames {\"zone\":\"BasicExamples\"}").next("banManager.uNames"));
		assertEquals("banManager.IPs {\"IPs\":[]}", c.send("banManager.getIPs").next("banManager.IPs"));
		
		// A ban of 0 minutes has expired at once and is not listed
		c.send("banManager.ban {\"zone\":\"BasicExamples\",\"name\":\"old\",\"msg\":\"\",\"delay\":0,\"reason\":\"r\",\"durMins\":0}");
		// Gives the 0-minute ban time to lie in the past before the list is read.
		Thread.sleep(5);
		assertEquals("banManager.uNames {\"uNames\":[]}", c.send("banManager.getUNames {\"zone\":\"BasicExamples\"}").next("banManager.uNames"));
	}
	
	@Test
	void banOnlineAndOfflineUsers() throws Exception
	{
		c.send("user BasicExamples bob 10.0.0.5").next("[bob] login");
		// durMins -1 bans bob with no end. msg reaches bob as a moderator message from admin,
		// after which bob is disconnected.
		c.send("banManager.ban {\"zone\":\"BasicExamples\",\"name\":\"bob\",\"msg\":\"bye\",\"delay\":0,\"reason\":\"spam\",\"durMins\":-1}");
		assertEquals("[bob] moderatorMessage {\"message\":\"bye\",\"sender\":\"admin\"}", c.next("[bob] moderatorMessage"));
		// Polls until bob has left the zone.
		TestConsole.waitFor(() -> c.server().getZoneManager().getZoneByName("BasicExamples").getUserByName("bob") == null);
		
		c.send("banManager.ban {\"zone\":\"BasicExamples\",\"name\":\"carl\",\"msg\":\"\",\"delay\":0,\"reason\":\"cheat\",\"durMins\":30}");
		String list = c.send("banManager.getUNames {\"zone\":\"BasicExamples\"}").next("banManager.uNames");
		// Rows hold name, zone, a number, duration in minutes, reason and banner. The endless ban
		// shows 2147483647, the largest int.
		assertTrue(list.matches(".*\\[\"bob\",\"BasicExamples\",\\d+,2147483647,\"spam\",\"admin\"\\].*"), list);
		assertTrue(list.matches(".*\\[\"carl\",\"BasicExamples\",\\d+,30,\"cheat\",\"admin\"\\].*"), list);
		
		assertTrue(c.send("user BasicExamples bob").next("[bob] loginError").contains("banned user name"));
		// carl was offline when banned, yet the ban still refuses his login.
		assertTrue(c.send("user BasicExamples carl").next("[carl] loginError").contains("banned user name"));
	}
	
	@Test
	void removeListedOrAllBans() throws Exception
	{
		for (String name : new String[] { "a", "b", "c" })
			c.send("banManager.ban {\"zone\":\"BasicExamples\",\"name\":\"" + name + "\",\"msg\":\"\",\"delay\":0,\"reason\":\"r\",\"durMins\":10}");
		
		// A uNames list removes only those names. Without the list, every ban of the zone is
		// removed.
		String list = c.send("banManager.removeUNames {\"zone\":\"BasicExamples\",\"uNames\":[\"a\"]}").next("banManager.uNames");
		assertFalse(list.contains("\"a\""), list);
		assertTrue(list.contains("\"b\"") && list.contains("\"c\""), list);
		assertEquals("banManager.uNames {\"uNames\":[]}", c.send("banManager.removeUNames {\"zone\":\"BasicExamples\"}").next("banManager.uNames"));
		assertTrue(c.send("user BasicExamples a").next("[a] login").startsWith("[a] login {"));
		
		// IP bans, made from the Zone Monitor
		c.send("user BasicExamples eve 10.9.9.9").next("[eve] login");
		c.send("user BasicExamples mal 10.8.8.8").next("[mal] login");
		c.send("zoneMonitor.banUser {\"zone\":\"BasicExamples\",\"user\":\"eve\",\"msg\":\"\",\"rsn\":\"r\",\"mode\":\"BY_ADDRESS\",\"duration\":10,\"delay\":0}");
		c.send("zoneMonitor.banUser {\"zone\":\"BasicExamples\",\"user\":\"mal\",\"msg\":\"\",\"rsn\":\"r\",\"mode\":\"BY_ADDRESS\",\"duration\":10,\"delay\":0}");
		list = c.send("banManager.getIPs").next("banManager.IPs");
		assertTrue(list.contains("10.9.9.9") && list.contains("10.8.8.8"), list);
		// Waits until both users banned by address are disconnected, leaving 2 users.
		TestConsole.waitFor(() -> c.server().getUserManager().getUserCount() == 2);
		assertTrue(c.send("user BasicExamples other 10.9.9.9").next("[other] loginError").contains("banned IP address"));
		
		list = c.send("banManager.removeIPs {\"IPs\":[\"10.9.9.9\"]}").next("banManager.IPs");
		assertFalse(list.contains("10.9.9.9"), list);
		// Without an IPs list, every IP ban is removed.
		assertEquals("banManager.IPs {\"IPs\":[]}", c.send("banManager.removeIPs").next("banManager.IPs"));
		assertTrue(c.send("user BasicExamples other 10.9.9.9").next("[other] login").startsWith("[other] login {"));
	}
}
