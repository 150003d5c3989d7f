/*
 * Drives the Zone Configurator admin module: it lists zones and rooms, reads zone and room
 * settings, saves, creates and deletes zone and room configurations, and activates a zone that was
 * created inactive. Requests address zones and rooms by numeric id, so ids are taken from the
 * server's configurator rather than hard-coded. Most checks read the zone XML files under
 * config/zones back from disk, so they confirm what was written and not only what the reply says.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.config.ZoneSettings;
import com.smartfoxserver.v2.entities.Zone;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;

class ZoneConfigModuleReqHandlerTest extends AdminConsoleTest
{
	/**
	 * Id of the BasicExamples zone settings, looked up again before each test because every
	 * request names the zone by this id.
	 */
	int basicId;
	
	@BeforeEach
	void start() throws Exception
	{
		basicId = c.server().getConfigurator().getZoneSetting("BasicExamples").id;
	}
	
	String xml(String zone) throws Exception
	{
		// The file name follows the zone name, so after a rename the zone has to be read under its
		// new name.
		return FileUtils.readFileToString(new File("config/zones/" + zone + ".zone.xml"), "UTF-8");
	}
	
	@Test
	void readsZonesZoneAndRoomConfigs() throws Exception
	{
		String zones = c.send("zoneConfig.getZones").next("zoneConfig.zones");
		// The regex accepts any room id but pins the zone id, both active flags and the single
		// room The Lobby.
		assertTrue(zones.matches(".*\\{\"name\":\"BasicExamples\",\"id\":" + basicId + ",\"act\":true,\"rooms\":\\[\\{\"name\":\"The Lobby\",\"id\":\\d+,\"act\":true\\}\\]\\}.*"), zones);
		
		String config = c.send("zoneConfig.getZoneConfig {\"zId\":" + basicId + "}").next("zoneConfig.zoneConfig");
		assertTrue(config.contains("{\"name\":\"name\",\"value\":\"BasicExamples\"}") && config.contains("\"zId\":" + basicId), config);
		// zId -1 returns a blank template: an empty name plus defaults such as maxUsers 1000.
		config = c.send("zoneConfig.getZoneConfig {\"zId\":-1}").next("zoneConfig.zoneConfig");
		assertTrue(config.contains("{\"name\":\"name\",\"value\":\"\"}") && config.contains("{\"name\":\"maxUsers\",\"value\":1000}"), config);
		
		int roomId = c.server().getConfigurator().getZoneSetting(basicId).rooms.get(0).getId();
		config = c.send("zoneConfig.getRoomConfig {\"zId\":" + basicId + ",\"rId\":" + roomId + "}").next("zoneConfig.roomConfig");
		assertTrue(config.contains("{\"name\":\"name\",\"value\":\"The Lobby\"}"), config);
	}
	
	@Test
	void saveNewAndDeleteZoneConfigs() throws Exception
	{
		// backup true writes a .bak of the zone file before overwriting it.
		c.send("zoneConfig.saveZoneConfig {\"zId\":" + basicId + ",\"backup\":true,\"settings\":[{\"name\":\"maxUsers\",\"value\":77}]}");
		assertEquals("zoneConfig.zoneCfgUpd {\"user\":\"admin\",\"zId\":" + basicId + "}", c.next("zoneConfig.zoneCfgUpd"));
		assertTrue(xml("BasicExamples").contains("<maxUsers>77</maxUsers>"));
		assertTrue(new File("config/zones/BasicExamples.zone.xml.bak").isFile());
		
		// A rename adds zName to the reply, writes Renamed.zone.xml and removes
		// BasicExamples.zone.xml.
		c.send("zoneConfig.saveZoneConfig {\"zId\":" + basicId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Renamed\"}]}");
		assertTrue(c.next("zoneConfig.zoneCfgUpd").contains("\"zName\":\"Renamed\""));
		assertTrue(xml("Renamed").contains("<name>Renamed</name>"));
		assertFalse(new File("config/zones/BasicExamples.zone.xml").exists());
		
		c.send("zoneConfig.newZoneConfig {\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"extension.name\",\"value\":\"\"}]}");
		String added = c.next("zoneConfig.zone");
		// A new zone is answered with zoneAdded carrying the zone's summary, and its own XML file
		// is written.
		assertTrue(added.startsWith("zoneConfig.zoneAdded {\"user\":\"admin\",\"zone\":{\"name\":\"Arena\""), added);
		assertTrue(xml("Arena").contains("<name>Arena</name>"));
		
		c.send("zoneConfig.newZoneConfig {\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"}]}");
		// A second zone with a name already in use is refused with an empty zoneRefused.
		assertEquals("zoneConfig.zoneRefused {}", c.next("zoneConfig.zone"));
		
		// The new zone's id comes from the configurator; deleting the zone removes its XML file,
		// and the reply echoes the id and the name.
		int arenaId = c.server().getConfigurator().getZoneSetting("Arena").id;
		c.send("zoneConfig.delZoneConfig {\"zId\":" + arenaId + "}");
		assertEquals("zoneConfig.zoneDel {\"user\":\"admin\",\"zId\":" + arenaId + ",\"zName\":\"Arena\"}", c.next("zoneConfig.zoneDel"));
		assertFalse(new File("config/zones/Arena.zone.xml").exists());
	}
	
	@Test
	void saveNewAndDeleteRoomConfigs() throws Exception
	{
		ZoneSettings basic = c.server().getConfigurator().getZoneSetting(basicId);
		int lobbyId = basic.rooms.get(0).getId();
		
		// Room changes are written into the owning zone's file, not into a separate one.
		c.send("zoneConfig.saveRoomConfig {\"zId\":" + basicId + ",\"rId\":" + lobbyId + ",\"backup\":false,\"settings\":[{\"name\":\"maxUsers\",\"value\":33}]}");
		assertTrue(c.next("zoneConfig.roomCfgUpd").contains("\"rId\":" + lobbyId));
		assertTrue(xml("BasicExamples").contains("<maxUsers>33</maxUsers>"));
		
		c.send("zoneConfig.newRoomConfig {\"zId\":" + basicId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Chess\"},{\"name\":\"isGame\",\"value\":true}]}");
		assertTrue(c.next("zoneConfig.room").startsWith("zoneConfig.roomAdded {\"user\":\"admin\",\"zId\":" + basicId + ",\"room\":{\"name\":\"Chess\""));
		assertTrue(xml("BasicExamples").contains("<name>Chess</name>"));
		
		c.send("zoneConfig.newRoomConfig {\"zId\":" + basicId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Chess\"}]}");
		// A second room with the same name in the same zone is refused.
		assertEquals("zoneConfig.roomRefused {}", c.next("zoneConfig.room"));
		
		// Chess was added after The Lobby, so it sits at index 1 of the same settings object
		// fetched at the start, which shows that object is the live one.
		int chessId = basic.rooms.get(1).getId();
		c.send("zoneConfig.delRoomConfig {\"zId\":" + basicId + ",\"rId\":" + chessId + "}");
		assertEquals("zoneConfig.roomDel {\"user\":\"admin\",\"zId\":" + basicId + ",\"rId\":" + chessId + ",\"rName\":\"Chess\"}", c.next("zoneConfig.roomDel"));
		assertFalse(xml("BasicExamples").contains("<name>Chess</name>"));
	}
	
	@Test
	void activatesAnInactiveZone() throws Exception
	{
		// The zone is created inactive with SampleExtension as its extension class, so no live
		// Zone exists for it until activation.
		c.send("zoneConfig.newZoneConfig {\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"isActive\",\"value\":false},"
			+ "{\"name\":\"extension.name\",\"value\":\"ArenaExt\"},{\"name\":\"extension.file\",\"value\":\"" + SampleExtension.class.getName() + "\"}]}");
		c.next("zoneConfig.zoneAdded");
		ZoneSettings arena = c.server().getConfigurator().getZoneSetting("Arena");
		// A room added straight to the settings gives activation something to create; the reply
		// lists it under actRooms.
		arena.addRoomSettings(new ZoneSettings.RoomSettings("Pit"));
		assertNull(c.server().getZoneManager().getZoneByName("Arena"));
		
		c.send("zoneConfig.actZone {\"zId\":" + arena.id + "}");
		assertEquals("zoneConfig.zoneAct {\"user\":\"admin\",\"zId\":" + arena.id + ",\"actRooms\":\"Pit\"}", c.next("zoneConfig.zoneAct"));
		Zone zone = c.server().getZoneManager().getZoneByName("Arena");
		// Activation builds the live zone and runs the extension's init, which the started flag
		// records.
		assertTrue(((SampleExtension) zone.getExtension()).started);
		
		c.send("zoneConfig.actZone {\"zId\":" + arena.id + "}");
		// A second activation is answered with zoneActErr instead of creating the zone again.
		assertTrue(c.next("zoneConfig.zoneActErr").contains("already active"));
	}
	
	/**
	 * Minimal extension whose init only records that it ran; it is a public static class so it can
	 * be created from the class name sent in extension.file.
	 */
	public static class SampleExtension extends com.smartfoxserver.v2.extensions.SFSExtension
	{
		boolean started;
		
		@Override
		public void init()
		{
			started = true;
		}
	}
}
