/*
 * Covers the Zone Monitor admin module against a live BasicExamples zone where two users with
 * fixed IP addresses log in before each test. The tests check listing with a name filter and a
 * user cap, the detail data of a monitored zone, room or user including geo-location, live
 * settings changes, extension and word-filter reloads, room creation and removal with a JavaScript
 * extension, and disconnect, kick, ban and admin messages. Geo-location lookups go to a
 * GeoServicesStandIn HTTP server that is started once for the whole class and whose URL is handed
 * over through a system property. Assertions read both the module replies and the server's live
 * Zone, Room and User objects.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.extensions.ISFSExtension;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.GeoServicesStandIn;
import testutil.AdminConsoleTest;
import testutil.TestConsole;

class ZoneMonitorModuleReqHandlerTest extends AdminConsoleTest
{
	/**
	 * Shared by all tests, started in BeforeAll on the port start(0) picks and stopped in
	 * AfterAll.
	 */
	static GeoServicesStandIn geoServices = new GeoServicesStandIn();
	Zone zone;
	
	@BeforeAll
	static void geoServices() throws Exception
	{
		// The URL ends with ip= so that the looked-up address can be appended to it.
		System.setProperty("welvedor.geoLocationUrl", "http://127.0.0.1:" + geoServices.start(0) + "/json.gp?ip=");
	}
	
	@AfterAll
	static void stopGeoServices()
	{
		geoServices.stop();
	}
	
	@BeforeEach
	void start() throws Exception
	{
		// Both logins are awaited so the two users exist in the zone before each test body runs;
		// later checks rely on these addresses.
		c.send("user BasicExamples bob 10.0.0.5").next("[bob] login");
		c.send("user BasicExamples ann 8.8.8.8").next("[ann] login");
		zone = c.server().getZoneManager().getZoneByName("BasicExamples");
	}
	
	String monitor(String type, String name) throws Exception
	{
		// Only the monitored object's data is requested, with the zones, rooms and users lists
		// turned off, uc true and the fixed id 7.
		return c.send("zoneMonitor.getData {\"zones\":false,\"rooms\":false,\"users\":false,\"id\":7,"
			+ "\"monitored\":{\"zone\":\"BasicExamples\",\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"uc\":true}}").next("zoneMonitor.data");
	}
	
	@Test
	void getDataListsZonesRoomsUsersWithFiltersAndCap() throws Exception
	{
		String data = c.send("zoneMonitor.getData {\"zones\":true,\"rooms\":true,\"users\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"id\":1}").next("zoneMonitor.data");
		// The two users are in the zone but in no room, so The Lobby counts 0.
		assertTrue(data.contains("\"zones\":[{\"name\":\"BasicExamples\",\"users\":2}]"), data);
		assertTrue(data.contains("\"rooms\":[{\"name\":\"The Lobby\",\"users\":0}]"), data);
		assertTrue(data.contains("{\"name\":\"ann\"}") && data.contains("{\"name\":\"bob\"}") && data.contains("\"id\":1"), data);
		
		// uFilter is a triple of field, operator and value; this one keeps only the user whose
		// name starts with b.
		data = c.send("zoneMonitor.getData {\"zones\":false,\"rooms\":false,\"users\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"id\":2,"
			+ "\"uFilter\":[\"${N}\",\"startsWith\",\"b\"]}").next("zoneMonitor.data");
		assertTrue(data.contains("\"users\":[{\"name\":\"bob\"}]"), data);
		
		// 501 more users make 503 in the zone; the reply still gives the full count as uSize next
		// to the cap of 500 as uLimit.
		for (int i = 0; i < 501; i++)
			c.send("user BasicExamples u" + i);
		data = c.send("zoneMonitor.getData {\"zones\":false,\"rooms\":false,\"users\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"id\":3}").next("zoneMonitor.data");
		assertTrue(data.contains("\"uSize\":503,\"uLimit\":500"), data);
	}
	
	@Test
	void getDataOfMonitoredZoneRoomAndUser() throws Exception
	{
		String data = monitor("zone", "BasicExamples");
		// Zone data excludes zoneExtension, and traffic shows the current 2 users with a one-entry
		// history and a rate of 1.
		assertTrue(data.contains("{\"name\":\"userCount\",\"value\":2}") && data.contains("\"exclude\":[\"zoneExtension\"]"), data);
		assertTrue(data.contains("\"traffic\":{\"current\":2,\"history\":[0],\"rate\":1}"), data);
		
		data = monitor("room", "The Lobby");
		// Room keys carry the adminHelper prefix, and the room's extension, game and MMO settings
		// are left out.
		assertTrue(data.contains("{\"name\":\"adminHelper.maxUsers\",\"value\":20}") && data.contains("\"exclude\":[\"roomExtension\",\"gameSettings\",\"mMOSettings\"]"), data);
		
		data = monitor("user", "bob");
		// The ipAddress value has a port after the colon, while the separate ip field holds the
		// bare address.
		assertTrue(data.contains("{\"name\":\"ipAddress\",\"value\":\"10.0.0.5:"), data);
		assertTrue(data.contains("\"stats\":{\"packet\":0.0,\"wBytes\":"), data);
		assertTrue(data.contains("\"ip\":\"10.0.0.5\""), data);
		
		// An unknown room gives params null instead of an error.
		assertTrue(monitor("room", "nowhere").contains("\"params\":null"));
	}
	
	@Test
	void geoLocationOfMonitoredUsers() throws Exception
	{
		assertTrue(monitor("user", "bob").contains("\"geoLoc\":{\"location\":\"Italy, Lazio, Rome\",\"ip\":\"10.0.0.5\",\"latitude\":\"41.8919\",\"longitude\":\"12.5113\"}"));
		assertTrue(monitor("user", "ann").contains("\"geoLoc\":{\"location\":\"Unable to geo-locate user's IP address\"}"));
		c.send("user BasicExamples bot NO_IP").next("[bot] login");
		assertTrue(monitor("user", "bot").contains("\"geoLoc\":{\"location\":\"Geo-location not available (user is NPC)\"}"));
	}
	
	@Test
	void settingsChangeTheLiveZoneRoomAndUser() throws Exception
	{
		c.send("zoneMonitor.setZoneSettings {\"zone\":\"BasicExamples\",\"settings\":[{\"name\":\"maxUsers\",\"value\":50}]}");
		// Settings requests change the live objects, so the zone's maxUsers is read straight from
		// the Zone.
		assertEquals(50, zone.getMaxUsers());
		
		// Room settings use adminHelper names; after the rename the room can only be found as
		// Hall, which the later request uses.
		c.send("zoneMonitor.setRoomSettings {\"zone\":\"BasicExamples\",\"room\":\"The Lobby\",\"settings\":[{\"name\":\"adminHelper.name\",\"value\":\"Hall\"},{\"name\":\"adminHelper.maxUsers\",\"value\":8}]}");
		Room hall = zone.getRoomByName("Hall");
		assertEquals(8, hall.getMaxUsers());
		
		c.send("zoneMonitor.setUserSettings {\"zone\":\"BasicExamples\",\"user\":\"bob\",\"settings\":[{\"name\":\"adminHelper.privilegeId\",\"value\":2}]}");
		assertEquals(2, zone.getUserByName("bob").getPrivilegeId());
		
		// A value the Room refuses
		c.send("zoneMonitor.setRoomSettings {\"zone\":\"BasicExamples\",\"room\":\"Hall\",\"settings\":[{\"name\":\"adminHelper.maxUsers\",\"value\":0}]}");
		// A capacity of 0 is rejected by the Room and comes back as updateError naming the zone,
		// the type and the room.
		assertTrue(c.next("zoneMonitor.updateError").contains("\"message\":\"Invalid Room capacity: 0 users, 0 spectators\",\"zone\":\"BasicExamples\",\"type\":\"room\",\"name\":\"Hall\""));
		c.send("zoneMonitor.setZoneSettings {\"zone\":\"BasicExamples\",\"settings\":[{\"name\":\"nothing\",\"value\":1}]}");
		// An unknown setting name is reported as a general error that names the field.
		assertTrue(c.next("error").contains("Field not found: nothing"));
	}
	
	@Test
	void reloadsExtensionAndWordsFilter() throws Exception
	{
		Zone adminZone = c.console.getAdmin().getZone();
		ISFSExtension before = adminZone.getExtension();
		c.send("zoneMonitor.reloadZoneExt {\"zone\":\"" + adminZone.getName() + "\"}");
		// After the reload the zone holds a new extension instance, and banManager still answers,
		// listing BasicExamples.
		assertNotSame(before, adminZone.getExtension());
		assertEquals("banManager.zones {\"zones\":[\"BasicExamples\"]}", c.send("banManager.getZones").next("banManager.zones"));
		
		// Two lines in wordsFile.txt have to become two filter expressions after the reload.
		FileUtils.writeStringToFile(new File("config/wordsFile.txt"), "darn\nheck\n", "UTF-8");
		c.send("zoneMonitor.reloadWords {\"zone\":\"BasicExamples\"}");
		assertEquals(2, zone.getWordFilter().getExpressions().size());
	}
	
	@Test
	void createAndRemoveRoomsWithTheirExtension() throws Exception
	{
		// The script logs the room name in init, sends each roll request back as rolled and logs
		// stopped on destroy; the log checks at the end depend on these traces.
		FileUtils.writeStringToFile(new File("extensions/Dice/dice.js"), "function init(api, ext) { trace('in', ext.getParentRoom().getName());"
			+ " addRequestHandler('roll', function(params, sender) { send('rolled', params, sender); }); }\nfunction destroy() { trace('stopped'); }", "UTF-8");
		// extension.type JAVASCRIPT with extension.file dice.js takes the script from
		// extensions/Dice, the folder matching extension.name.
		c.send("zoneMonitor.createRoom {\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"Game1\"},{\"name\":\"isGame\",\"value\":true},"
			+ "{\"name\":\"extension.name\",\"value\":\"Dice\"},{\"name\":\"extension.type\",\"value\":\"JAVASCRIPT\"},{\"name\":\"extension.file\",\"value\":\"dice.js\"}]}");
		assertEquals("zoneMonitor.roomCreated {}", c.next("zoneMonitor.room"));
		assertTrue(zone.getRoomByName("Game1").isGame());
		c.send("zoneMonitor.createRoom {\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"Game1\"}]}");
		// A second room with the same name is refused with roomError.
		assertTrue(c.next("zoneMonitor.room").startsWith("zoneMonitor.roomError {\"error\":\"A Room called 'Game1' already exists"));
		
		c.send("join bob Game1").next("[bob] joinRoom");
		assertEquals("[bob] rolled {\"n\":6}", c.send("room bob roll {\"n\":6}").next("[bob] rolled"));
		assertTrue(monitor("room", "Game1").contains("{\"name\":\"roomExtension\",\"value\":\"Dice\"}"));
		// While a user is inside, removeRoom leaves the room in place; only after leaveRoom does
		// the same request delete it and stop the extension.
		c.send("zoneMonitor.removeRoom {\"zone\":\"BasicExamples\",\"room\":\"Game1\"}");
		assertNotNull(zone.getRoomByName("Game1"), "a Room with users stays");
		((com.smartfoxserver.v2.api.SFSApi) c.server().getAPIManager().getSFSApi()).leaveRoom(zone.getUserByName("bob"), zone.getRoomByName("Game1"));
		c.send("zoneMonitor.removeRoom {\"zone\":\"BasicExamples\",\"room\":\"Game1\"}");
		assertNull(zone.getRoomByName("Game1"));
		String log = FileUtils.readFileToString(new File("logs/smartfox.log"), "UTF-8");
		assertTrue(log.contains("{Dice}: in Game1") && log.contains("{Dice}: stopped"), log);
	}
	
	@Test
	void disconnectKickAndBanUsers() throws Exception
	{
		c.send("user BasicExamples carl").next("[carl] login");
		c.send("zoneMonitor.disconnUser {\"zone\":\"BasicExamples\",\"user\":\"carl\"}");
		// disconnUser takes effect before its reply, so this check needs no wait.
		assertNull(zone.getUserByName("carl"));
		
		// A kick sends a moderatorMessage first and removes the user later; waitFor polls until
		// the user is gone, and a new login must then succeed.
		c.send("zoneMonitor.kickUser {\"zone\":\"BasicExamples\",\"user\":\"ann\",\"msg\":\"out\",\"delay\":0}");
		assertEquals("[ann] moderatorMessage {\"message\":\"out\",\"sender\":\"admin\"}", c.next("[ann]"));
		TestConsole.waitFor(() -> zone.getUserByName("ann") == null);
		assertTrue(c.send("user BasicExamples ann").next("[ann] login").startsWith("[ann] login {"), "a kick is no ban");
		
		// A BY_NAME ban removes the user, and the next login under that name is refused as a
		// banned user name.
		c.send("zoneMonitor.banUser {\"zone\":\"BasicExamples\",\"user\":\"bob\",\"msg\":\"banned\",\"rsn\":\"spam\",\"mode\":\"BY_NAME\",\"duration\":5,\"delay\":0}");
		TestConsole.waitFor(() -> zone.getUserByName("bob") == null);
		assertTrue(c.send("user BasicExamples bob").next("[bob] loginError").contains("banned user name"));
	}
	
	@Test
	void adminMessagesReachUserRoomOrZone() throws Exception
	{
		// The user joins The Lobby so the room message can reach it, and earlier output is cleared
		// so only the messages below are read.
		c.server().getAPIManager().getSFSApi().joinRoom(zone.getUserByName("bob"), zone.getRoomByName("The Lobby"), "", false, null);
		c.clear();
		// The unknown user and room targets must produce no output, so the first two lines read
		// are the direct message and the room message.
		c.send("zoneMonitor.adminMsg {\"zone\":\"BasicExamples\",\"msg\":\"to nobody\",\"user\":\"nobody\"}");
		c.send("zoneMonitor.adminMsg {\"zone\":\"BasicExamples\",\"msg\":\"to nowhere\",\"room\":\"nowhere\"}");
		c.send("zoneMonitor.adminMsg {\"zone\":\"BasicExamples\",\"msg\":\"to bob\",\"user\":\"bob\"}");
		c.send("zoneMonitor.adminMsg {\"zone\":\"BasicExamples\",\"msg\":\"to the lobby\",\"room\":\"The Lobby\"}");
		c.send("zoneMonitor.adminMsg {\"zone\":\"BasicExamples\",\"msg\":\"to all\"}");
		
		assertEquals("[bob] adminMessage {\"message\":\"to bob\"}", c.next("["));
		assertEquals("[bob] adminMessage {\"message\":\"to the lobby\"}", c.next("["));
		// The zone-wide message reaches both users in no fixed order, so the two lines are checked
		// together.
		String[] toAll = { c.next("["), c.next("[") };
		assertTrue(String.join(" ", toAll).contains("[ann] adminMessage {\"message\":\"to all\"}"));
		assertTrue(String.join(" ", toAll).contains("[bob] adminMessage {\"message\":\"to all\"}"));
		assertFalse(String.join(" ", c.received()).contains("error"), "an unknown user or Room gets nothing");
	}
	
	@Test
	void roomConfigIsABlankRoomWithTheExtensionList() throws Exception
	{
		new File("extensions/Chess").mkdirs();
		FileUtils.writeStringToFile(new File("extensions/Chess/chess.js"), "function init() {}", "UTF-8");
		
		String config = c.send("zoneMonitor.getRoomConfig").next("zoneMonitor.roomConfig");
		assertTrue(config.contains("{\"name\":\"name\",\"value\":\"\"}"), config);
		// Each folder under extensions becomes an option of extension.name, after an empty first
		// choice.
		assertTrue(config.contains("{\"name\":\"extension.name\",\"value\":\"\",\"options\":\",Chess\"}"), config);
	}
}
