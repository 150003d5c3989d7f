/*
 * Checks the dashboard data message, parsed back into an SFSObject by getData, for memory,
 * threads, traffic, connection counts and the optional traffic history. It also checks that the
 * test command starts a thread that loads the CPU.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;

class DashboardModuleReqHandlerTest extends AdminConsoleTest
{
	ISFSObject getData(String params) throws Exception
	{
		String line = c.send("dashboard.getData " + params).next("dashboard.data");
		// Drops the "dashboard.data " prefix and parses the rest as JSON.
		return SFSObject.newFromJsonData(line.substring("dashboard.data ".length()));
	}
	
	@Test
	void getDataReportsProcessThreadsTrafficAndConnections() throws Exception
	{
		c.send("user BasicExamples bob").next("[bob] login");
		// NO_IP logs in bot with no address, so it counts under uNpc and not under the socket
		// counts.
		c.send("user BasicExamples bot NO_IP").next("[bot] login");
		ISFSObject data = getData("{\"history\":true}");
		
		assertTrue(data.getLong("maxMem") >= data.getLong("totalMem") && data.getLong("freeMem") > 0);
		assertTrue(data.getSFSArray("thList").size() > 3);
		assertTrue(data.getSFSArray("thList").toJson().contains("\"name\":\"main\""));
		assertTrue(data.getLong("pktIn") >= 1 && data.getLong("pktOut") >= 3, data.toJson());
		assertEquals(2, (int) data.getInt("sSocket"), "admin and bob");
		assertEquals(2, (int) data.getInt("uSocket"));
		assertEquals(1, (int) data.getInt("uNpc"));
		assertEquals(1, (int) data.getInt("ntRate"));
		assertTrue(data.containsKey("ntOutHistory") && data.containsKey("ntShift"));
		// The traffic history is only sent when history is requested.
		assertFalse(getData("{}").containsKey("ntOutHistory"));
	}
	
	@Test
	void testCommandLoadsTheCpu() throws Exception
	{
		getData("{}");
		c.send("dashboard.test {\"i\":45}");
		// Gives the Fibonacci-45 thread a second of load before cpu is read.
		Thread.sleep(1000);
		double cpu = (Double) getData("{}").getClass("cpu");
		assertTrue(cpu > 10, "cpu " + cpu);
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Fibonacci-45")));
	}
}
