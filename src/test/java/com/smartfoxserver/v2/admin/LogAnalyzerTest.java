/*
 * Runs the log analyzer as a separate Java process against a temporary server root, then reads
 * back what it wrote into the embedded HSQLDB file database. Before each test the root gets an
 * empty data folder, a one-day log and the parser configuration copied from the source tree.
 * analyze starts the program with its positional arguments, and count then opens the database to
 * read a single number. The tests cover a first run, incremental reruns, rebuilds, geo-location on
 * and off, and the exit codes for a locked database and a missing logs folder.
 */
package com.smartfoxserver.v2.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.JavaRun;

class LogAnalyzerTest
{
	/**
	 * One session on one day: connect, login, room creation and join, a CCU sample, an error with
	 * its stack-trace line, room removal and logout. The tab-led stack-trace line has no date
	 * prefix, and the tests expect 8 processed lines out of these 9.
	 */
	static final String[] FIRST_DAY = {
		line("14:05:01,100", "INFO ", "Session created: { Id: 1, IP: 8.8.8.8:50001 }"),
		line("14:05:02,200", "INFO ", "User login: { Zone: Lobby }, ( User Name: alice, Id: 1, Sess: 8.8.8.8:50001 ), Type: Unity:2.1.0"),
		line("14:06:00,000", "INFO ", "Room created: { Zone: Lobby }, [ Room: Game1, isGame: true ]"),
		line("14:06:10,000", "INFO ", "Room joined: { Zone: Lobby }, [ Room: Game1, isGame: true ], ( User Name: alice, Id: 1, Sess: 8.8.8.8:50001 )"),
		line("14:10:00,000", "INFO ", "CCU stats: { Zone: Lobby }, CCU: 2/4"),
		line("14:21:00,000", "ERROR", "NullPointerException: boom"),
		"\tat x.y.Z.method(Z.java:10)",
		line("15:30:00,000", "INFO ", "Room removed: { Zone: Lobby }, [ Room: Game1, isGame: true ], Duration: 5040"),
		line("15:31:00,000", "INFO ", "User logout: { Zone: Lobby }, ( User Name: alice, Id: 1, Sess: 8.8.8.8:50001 ), SessionLen: 5078, Type: Unity:2.1.0"),
	};

	/**
	 * JUnit gives each test a fresh directory, which serves as the server root passed to
	 * JavaRun.run.
	 */
	@TempDir
	File root;
	File log;

	/**
	 * Builds an entry in the pipe-separated layout: date, time, a level padded to five characters,
	 * thread, logger, an empty column, then the message. The date is fixed, so every event falls
	 * on the same day.
	 */
	static String line(String time, String level, String msg)
	{
		return "10 Jun 2024 | " + time + " | " + level + " | worker-1 | a.b.Api |     | " + msg;
	}

	@BeforeEach
	void serverRoot() throws Exception
	{
		// The analyzer's database lives under data/statsdb, so the parent folder must exist.
		new File(root, "data").mkdirs();
		log = new File(root, "logs/smartfox.log");
		FileUtils.writeLines(log, "UTF-8", java.util.Arrays.asList(FIRST_DAY));
		// The welvedor.source system property must name the source tree, or copyFile fails before
		// any test runs.
		FileUtils.copyFile(new File(System.getProperty("welvedor.source"), "config/logParser.properties"), new File(root, "config/logParser.properties"));
	}

	/**
	 * Arguments are, in order: the rebuild flag, the flag that turns geo-location off, the log
	 * path relative to the root, and the locale.
	 */
	JavaRun analyze(String... args) throws Exception
	{
		return JavaRun.run(root, "com.smartfoxserver.v2.admin.LogAnalyzer", args);
	}

	/**
	 * shutdown=true closes the database when this connection closes, which releases the file lock
	 * for the next analyzer run. Only the first column of the first row is read, and a SUM over no
	 * rows gives SQL NULL, which getLong returns as 0.
	 */
	long count(String sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + root + "/data/statsdb/statsData;shutdown=true", "SA", "");
			 Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void firstRunCreatesSchemaAndFillsTables() throws Exception
	{
		JavaRun r = analyze("false", "false", "logs/smartfox.log", "en_US");

		assertEquals(0, r.exitCode, r.output);
		assertTrue(r.output.contains("Database schema not found; recreating schema and tables"), r.output);
		assertTrue(r.output.contains("8 log lines processed"), r.output);
		assertEquals(1, count("SELECT SUM(COUNTER) FROM STATS.CONNECTION"));
		assertEquals(1, count("SELECT COUNT(*) FROM STATS.USERS WHERE USERNAME='alice' AND ZONE='Lobby'"));
		assertEquals(1, count("SELECT SUM(COUNTER) FROM STATS.VISIT WHERE CLIENT_PLATFORM='Unity' AND CLIENT_VERSION='2.1.0'"));
		assertEquals(5078, count("SELECT SUM(DURATION) FROM STATS.LOGOUT"));
		// The stored maximum is 4, the second number of "CCU: 2/4".
		assertEquals(4, count("SELECT MAX_CCU FROM STATS.CONCURRENT_USERS WHERE ZONE='Lobby'"));
		assertEquals(1, count("SELECT SUM(COUNTER) FROM STATS.ROOM_CREATED WHERE IS_GAME"));
		assertEquals(5040, count("SELECT SUM(DURATION) FROM STATS.ROOM_REMOVED"));
		assertEquals(1, count("SELECT SUM(COUNTER) FROM STATS.ROOM_JOINED"));
		// The stored exception name is the message text before ": boom".
		assertEquals(1, count("SELECT COUNT(*) FROM STATS.EXCEPTION WHERE TYPE='ERROR' AND EXCEPTION='NullPointerException'"));
		// Events are stored by the hour.
		assertEquals(0, count("SELECT COUNT(*) FROM STATS.VISIT WHERE MOD(TIME_STAMP, 3600000) <> 0"));
	}

	/**
	 * The analyzer remembers how far it read the log. A rerun on the same file reads 0 lines, and
	 * one appended entry raises the connection counter from 1 to 2.
	 */
	@Test
	void secondRunAddsOnlyNewLines() throws Exception
	{
		analyze("false", "false", "logs/smartfox.log", "en_US");
		JavaRun again = analyze("false", "false", "logs/smartfox.log", "en_US");
		assertTrue(again.output.contains("0 log lines processed"), again.output);
		assertEquals(1, count("SELECT SUM(COUNTER) FROM STATS.CONNECTION"));

		// The trailing newline makes the appended entry a complete line.
		Files.write(log.toPath(), (line("16:00:00,000", "INFO ", "Session created: { Id: 2, IP: 8.8.4.4:50002 }") + "\n")
			.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		JavaRun appended = analyze("false", "false", "logs/smartfox.log", "en_US");
		assertTrue(appended.output.contains("1 log lines processed"), appended.output);
		assertEquals(2, count("SELECT SUM(COUNTER) FROM STATS.CONNECTION"));
	}

	/**
	 * With rebuild on, the schema is dropped and the whole log is read again, so the counters
	 * equal those of the first run instead of doubling.
	 */
	@Test
	void rebuildDropsAndReadsEverythingAgain() throws Exception
	{
		analyze("false", "false", "logs/smartfox.log", "en_US");
		JavaRun r = analyze("true", "false", "logs/smartfox.log", "en_US");

		assertEquals(0, r.exitCode, r.output);
		assertTrue(r.output.contains("Dropping schema to rebuild database"), r.output);
		assertTrue(r.output.contains("8 log lines processed"), r.output);
		assertEquals(1, count("SELECT SUM(COUNTER) FROM STATS.CONNECTION"));
	}

	@Test
	void geoLocationStoresCountriesUnlessTurnedOff() throws Exception
	{
		File geoDb = new File("/usr/share/GeoIP/GeoIP.dat");
		assertTrue(geoDb.isFile(), "Debian's geoip-database package is needed (.ci/run installs it)");
		// The analyzer reads the geo-location database from the data folder of its root.
		FileUtils.copyFile(geoDb, new File(root, "data/GeoIP.dat"));

		assertEquals(0, analyze("false", "false", "logs/smartfox.log", "en_US").exitCode);
		assertEquals(1, count("SELECT COUNT(*) FROM STATS.VISIT WHERE COUNTRY='US'"));
		assertEquals(1, count("SELECT COUNT(*) FROM STATS.COUNTRY WHERE COUNTRY='US' AND COUNTRY_NAME='United States'"));

		// The rebuild drops the earlier visit row stored with 'US', so the one remaining visit has
		// an empty country and INFO records the setting as 'false'.
		JavaRun off = analyze("true", "true", "logs/smartfox.log", "en_US");
		assertTrue(off.output.contains("IP geo-location disabled by administrator"), off.output);
		assertEquals(1, count("SELECT COUNT(*) FROM STATS.VISIT WHERE COUNTRY=''"));
		assertEquals(1, count("SELECT COUNT(*) FROM STATS.INFO WHERE PROPERTY='geoLocationEnabled' AND VAL='false'"));
	}

	@Test
	void missingFoldersAndLockedDatabaseGiveTheirExitCodes() throws Exception
	{
		// This connection has no shutdown=true, so it holds the database lock and the analyzer
		// exits with code 20. SHUTDOWN then releases the lock before the next step.
		try (Connection held = DriverManager.getConnection("jdbc:hsqldb:file:" + root + "/data/statsdb/statsData", "SA", ""))
		{
			JavaRun locked = analyze("false", "false", "logs/smartfox.log", "en_US");
			assertEquals(20, locked.exitCode, locked.output);
			held.createStatement().execute("SHUTDOWN");
		}

		FileUtils.deleteDirectory(new File(root, "logs"));
		// Called with no arguments at all, after the logs folder is deleted.
		JavaRun noLogs = analyze();
		assertEquals(10, noLogs.exitCode, noLogs.output);
		assertTrue(noLogs.output.contains("Unable to locate 'logs' source folder"), noLogs.output);
	}
}
