/*
 * Drives the Analytics module through the console c, against a stats database that the log
 * analyzer fills from a log written for today. writeTodaysLog must run before analyze, which
 * starts a rebuild and waits for both status messages. The getData tests then query the hours of
 * today and read the replies in a fixed order: range, each metric group, chart, table and
 * complete. Other tests cover init while the analyzer is busy or the database is held, the demo
 * edition's range shift, and stopping a query part-way.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateMidnight;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;
import testutil.TestConsole;

/**
 * The Analytics module on a database the LogAnalyzer program fills from a log the test writes.
 */
class AnalyticsModuleReqHandlerTest extends AdminConsoleTest
{
	/**
	 * Format of the mfrom and mto fields; in Joda, "YYYY" is the year of era.
	 */
	static final DateTimeFormatter RANGE = DateTimeFormat.forPattern("YYYY/MM/dd HH:mm:ss");
	
	/**
	 * The date prefix is today in "dd MMM yyyy" with US month names, matching the en_US locale
	 * passed to the analyzer. alice logs in twice (ids 1 and 3) and bob once, giving 3 visits and
	 * 2 unique visitors. alice's single logout has SessionLen 100.
	 */
	void writeTodaysLog() throws Exception
	{
		String day = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date());
		String[] events = {
			"00:05:00,000 | INFO  | w-1 | a.b.Api |     | Session created: { Id: 1, IP: 10.0.0.1:50001 }",
			"00:05:01,000 | INFO  | w-1 | a.b.Api |     | User login: { Zone: Lobby }, ( User Name: alice, Id: 1, Sess: 10.0.0.1:50001 ), Type: Unity:2.1.0",
			"00:06:01,000 | INFO  | w-1 | a.b.Api |     | User login: { Zone: Lobby }, ( User Name: bob, Id: 2, Sess: 10.0.0.2:50002 ), Type: Unity:2.1.0",
			"00:10:00,000 | INFO  | w-1 | a.b.Api |     | Room created: { Zone: Lobby }, [ Room: Game1, isGame: true ]",
			"00:11:00,000 | WARN  | w-1 | a.b.Api |     | java.lang.IllegalStateException: boom",
			"00:12:00,000 | ERROR | w-1 | a.b.Api |     | java.lang.IllegalStateException: boom",
			"00:30:00,000 | INFO  | w-1 | a.b.Api |     | User logout: { Zone: Lobby }, ( User Name: alice, Id: 1, Sess: 10.0.0.1:50001 ), SessionLen: 100, Type: Unity:2.1.0",
			"00:40:00,000 | INFO  | w-1 | a.b.Api |     | User login: { Zone: Lobby }, ( User Name: alice, Id: 3, Sess: 10.0.0.1:50003 ), Type: Unity:2.1.0" };
		StringBuilder log = new StringBuilder();
		for (String event : events)
			log.append(day).append(" | ").append(event).append('\n');
		// Written relative to the working directory the server under test uses.
		FileUtils.writeStringToFile(new File("logs/smartfox.log.today"), log.toString(), "UTF-8");
	}
	
	/**
	 * Rebuild is on, so each call reads the log from scratch. The first status must be
	 * running:true for requester admin, and the second one, returned, carries the outcome.
	 */
	String analyze() throws Exception
	{
		c.send("analytics.startLogAn {\"rebuild\":true,\"locale\":\"en_US\"}");
		assertEquals("analytics.logAnStatus {\"requester\":\"admin\",\"running\":true}", c.next("analytics.logAnStatus"));
		return c.next("analytics.logAnStatus");
	}
	
	/**
	 * Today's midnight in the default time zone, moved to the given hour. today(0) and today(23)
	 * bracket every event of writeTodaysLog.
	 */
	String today(int hour)
	{
		return RANGE.print(new DateMidnight().toDateTime().withHourOfDay(hour));
	}
	
	@Test
	void logAnalysisRunsAsAProcessAndReportsItsEnd() throws Exception
	{
		writeTodaysLog();
		String done = analyze();
		// The end status gives the last read time with milliseconds and geo false, since no
		// geo-location database was copied in.
		assertTrue(done.matches("analytics.logAnStatus \\{\"requester\":\"admin\",\"info\":\\{\"last\":\"\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\",\"geo\":false\\},\"running\":false\\}"), done);
		
		FileUtils.deleteDirectory(new File("data"));
		// With data deleted, the first status read below is running:true and the second carries
		// the folder-missing error.
		c.send("analytics.startLogAn {\"rebuild\":false}");
		c.next("analytics.logAnStatus");
		assertTrue(c.next("analytics.logAnStatus").contains("\"error\":\"Unable to complete log analysis because the logs or data folder is missing\""));
	}
	
	@Test
	void initReportsEditionAndDatabase() throws Exception
	{
		// Before any analysis there is no schema, so init reports the version only.
		assertEquals("analytics.init {\"version\":\"demo\"}", c.send("analytics.doInit").next("analytics."), "no schema yet");
		
		writeTodaysLog();
		c.send("analytics.startLogAn {\"rebuild\":true,\"locale\":\"en_US\"}");
		assertEquals("analytics.isBusyInit {}", c.send("analytics.doInit").next("analytics.isBusy"), "while the analyzer runs");
		// Waits for the end status, which is the one that carries info.
		c.next("analytics.logAnStatus {\"requester\":\"admin\",\"info\"");
		assertTrue(c.send("analytics.doInit").next("analytics.").matches("analytics.init \\{\"version\":\"demo\",\"info\":\\{\"last\":\"[^\"]+\",\"geo\":false\\}\\}"));
		
		// The database held by another process
		Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), testutil.HoldDatabase.class.getName()).start();
		try
		{
			// The helper process prints "held" once it holds the database, so reading that line
			// orders the next requests after the lock is taken.
			assertEquals("held", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
			assertEquals("analytics.isBusyInit {\"version\":\"demo\"}", c.send("analytics.doInit").next("analytics."));
			c.send("analytics.startLogAn {\"rebuild\":false}");
			c.next("analytics.logAnStatus");
			assertTrue(c.next("analytics.logAnStatus").contains("\"error\":\"Unable to complete log analysis because the analytics database is locked by another process\""));
		}
		finally
		{
			// Destroyed in finally, so the lock is released even when an assertion fails.
			holder.destroy();
		}
	}
	
	/**
	 * Each metric array has true only in its second place, and the replies carry main_f values.
	 * Visits 3 and unique visitors 2 come from the three logins of alice and bob. The average
	 * visit duration is 100, from alice's one logout, and the chart's first hourly y value is 3.0
	 * because every login is in hour 00. The application table row for Lobby is [3,2,2,100.0,100].
	 */
	@Test
	void getDataComputesMetricsChartAndTable() throws Exception
	{
		writeTodaysLog();
		analyze();
		
		c.send("analytics.getData {\"range\":{\"mfrom\":\"" + today(0) + "\",\"mto\":\"" + today(23) + "\"},"
			+ "\"filter\":{\"name\":\"zone\",\"value\":\"Lobby\"},"
			+ "\"metrics\":{\"visits\":[false,true,false,false],\"uVisitors\":[false,true,false,false],\"%newVisits2\":[false,true,false,false],\"avgVisitDur\":[false,true,false,false]},"
			+ "\"chart\":{\"id\":\"visits\",\"main\":true,\"comp\":false,\"unit\":\"HH\"},\"table\":\"application\"}");
		assertEquals("analytics.range {\"range\":{\"mfrom\":\"" + today(0) + "\",\"mto\":\"" + today(23) + "\"}}", c.next("analytics.range"));
		
		String visits = c.next("analytics.data {\"metrics\":{\"visits\"");
		assertTrue(visits.contains("\"visits\":{\"main_f\":3.0}") && visits.contains("\"uVisitors\":{\"main_f\":2.0}") && visits.contains("\"%newVisits2\":{\"main_f\":100.0}"), visits);
		assertTrue(c.next("analytics.data {\"metrics\":{\"avgVisitDur\"").contains("\"main_f\":100"));
		String chart = c.next("analytics.data {\"chart\"");
		assertTrue(chart.contains("\"id\":\"visits\"") && chart.contains("\"y\":[3.0"), chart);
		String table = c.next("analytics.data {\"table\"");
		assertTrue(table.matches(".*\\[\"Lobby\",3,2,2,100\\.0,100\\].*"), table);
		assertTrue(c.next("analytics.complete").startsWith("analytics.complete {\"elapsed\":"));
		
		c.send("analytics.getData {\"range\":{\"mfrom\":\"" + today(0) + "\",\"mto\":\"" + today(23) + "\"},"
			+ "\"filter\":{\"name\":\"zone\",\"value\":\"Lobby\"},\"metrics\":{\"%games\":[false,true,false,false]},\"table\":\"exceptions\"}");
		// Game1 is the only Room created, and it is a game, so the share is 100.
		assertTrue(c.next("analytics.data {\"metrics\":{\"%games\"").contains("\"main_f\":100.0"), "only game Rooms");
		table = c.next("analytics.data {\"table\"");
		// The exceptions table counts WARN and ERROR apart, even for the same exception class.
		assertTrue(table.contains("[\"WARN\",\"java.lang.IllegalStateException\",1]") && table.contains("[\"ERROR\",\"java.lang.IllegalStateException\",1]"), table);
	}
	
	@Test
	void demoEditionShiftsOldRanges() throws Exception
	{
		DateMidnight weekAgo = new DateMidnight().minusDays(7);
		// The range starts a week ago, and the reply must start two days ago at the same hour.
		c.send("analytics.getData {\"range\":{\"mfrom\":\"" + RANGE.print(weekAgo.toDateTime().withHourOfDay(5)) + "\",\"mto\":\"" + RANGE.print(weekAgo.toDateTime().withHourOfDay(8)) + "\"}}");
		String twoDaysAgo = RANGE.print(new DateMidnight().minusDays(2).toDateTime().withHourOfDay(5));
		assertTrue(c.next("analytics.range").startsWith("analytics.range {\"range\":{\"mfrom\":\"" + twoDaysAgo + "\""));
		// No analysis has run, so without a schema the module answers none.
		assertEquals("analytics.none {}", c.next("analytics."), "no schema");
	}
	
	@Test
	void stopSkipsTheRemainingQueryGroups() throws Exception
	{
		writeTodaysLog();
		analyze();
		// Drops earlier lines, so received() below holds only this query's replies.
		c.clear();
		// The first progress message triggers a stop request while the query is still running.
		c.onLine("analytics.progress", () -> c.send("analytics.stop"));
		
		c.send("analytics.getData {\"range\":{\"mfrom\":\"" + today(0) + "\",\"mto\":\"" + today(23) + "\"},"
			+ "\"metrics\":{\"contacts\":[true,false,false,false],\"visits\":[true,false,false,false],\"avgCcu\":[true,false,false,false]}}");
		c.next("analytics.complete");
		
		// Three metric groups were requested, but only one data message arrives before complete.
		assertEquals(1, Arrays.stream(c.received()).filter(line -> line.startsWith("analytics.data")).count(), "only the first group ran");
	}
}
