/*
 * Runs a JavaScript Zone extension end to end on the test server and checks that its init runs,
 * that requests and server events reach its handlers, that script errors are logged without
 * stopping the server, and that calls into the script run one at a time. Before each test,
 * TestConsole.start gives a fresh working folder and a running server. startChessZone then saves
 * the script and the Zone settings, restarts the server so that the Zone loads, and keeps its
 * extension. The tests drive a user through console commands and wait for output lines by prefix,
 * and halt stops the singleton server after each test.
 */
package com.smartfoxserver.v2.extensions;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.config.ZoneSettings;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testutil.TestConsole;

/**
 * A Zone whose extension is a JavaScript file, run by JavascriptExtension on Nashorn.
 */
class JavascriptExtensionTest
{
	/**
	 * In init the script sets the started flag and registers three request handlers and one event
	 * handler. 'move' sends back the 'to' value as 'moved', 'slow' sleeps 300 ms, 'fail' calls an
	 * undefined name, and USER_JOIN_ZONE sends 'welcome'. handleInternalMessage answers 'started?'
	 * with the flag and any other command with null.
	 */
	static final String SCRIPT = String.join("\n",
		"var started = false;",
		"function init(api, ext) {",
		"  started = true;",
		"  addRequestHandler('move', function(params, sender) {",
		"    var answer = new SFSObject();",
		"    answer.putUtfString('to', params.getUtfString('to'));",
		"    send('moved', answer, sender);",
		"  });",
		"  addRequestHandler('slow', function(params, sender) { java.lang.Thread.sleep(300); });",
		"  addRequestHandler('fail', function(params, sender) { noSuchThing.call(); });",
		"  addEventHandler(SFSEventType.USER_JOIN_ZONE, function(event) {",
		"    send('welcome', new SFSObject(), event.getParameter(Java.type('com.smartfoxserver.v2.core.SFSEventParam').USER));",
		"  });",
		"}",
		"function handleInternalMessage(cmd, params) { return cmd == 'started?' ? started : null; }");
	
	TestConsole c;
	JavascriptExtension ext;
	
	@BeforeEach
	void startChessZone() throws Exception
	{
		c = TestConsole.start();
		// The script and the Zone settings must be saved before the restart, because the Zone and
		// its extension load only when the server starts.
		saveScriptZone("ChessZone", "Chess", "main.js", SCRIPT);
		c.server().restart();
		ext = (JavascriptExtension) c.server().getZoneManager().getZoneByName("ChessZone").getExtension();
	}
	
	void saveScriptZone(String zoneName, String extensionName, String file, String script) throws Exception
	{
		// The path is relative to the working folder, which TestConsole.start has just emptied, so
		// each test writes its own copy.
		FileUtils.writeStringToFile(new File("extensions/" + extensionName + "/" + file), script, "UTF-8");
		ZoneSettings zone = new ZoneSettings(zoneName);
		zone.extension.name = extensionName;
		zone.extension.type = "JAVASCRIPT";
		zone.extension.file = file;
		c.server().getConfigurator().saveNewZoneSettings(zone);
	}
	
	@AfterEach
	void halt()
	{
		c.server().halt();
	}
	
	@Test
	void theZoneStartsAndTheScriptsInitRuns()
	{
		// This is Boolean.TRUE only if init ran and set the flag, since the script returns the
		// flag itself.
		assertEquals(Boolean.TRUE, ext.handleInternalMessage("started?", null));
	}
	
	@Test
	void requestsReachTheScriptAndItsAnswerTheUser() throws Exception
	{
		// The test waits for the login line so that the request is sent by a user who is already
		// in the Zone.
		c.send("user ChessZone bob").next("[bob] login");
		assertEquals("[bob] moved {\"to\":\"e4\"}", c.send("as bob move {\"to\":\"e4\"}").next("[bob] moved"));
	}
	
	@Test
	void serverEventsReachTheScript() throws Exception
	{
		c.send("user ChessZone bob");
		assertEquals("[bob] welcome {}", c.next("[bob] welcome"));
	}
	
	@Test
	void scriptErrorsAreLoggedAndCallsSerialised() throws Exception
	{
		c.send("user ChessZone bob").next("[bob] login");
		c.send("as bob fail");
		// The error message names both the extension and the script file, which ties it to this
		// Zone.
		String log = FileUtils.readFileToString(new File("logs/smartfox.log"), "UTF-8");
		assertTrue(log.contains("ReferenceError: \"noSuchThing\" is not defined in Extension: Chess, File: main.js"), log);
		// A request that succeeds after the failure shows that the error did not disable the
		// script.
		assertEquals("[bob] moved {\"to\":\"d4\"}", c.send("as bob move {\"to\":\"d4\"}").next("[bob] moved"), "the server goes on");
		
		assertTrue(ext.isThreadSafe());
		assertNotNull(ext.getExtensionLock());
		// Each 'slow' call sleeps 300 ms. Run one after the other, the two take at least 600 ms;
		// run at the same time they would take about 300 ms.
		long start = System.currentTimeMillis();
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> c.send("as bob slow"));
		c.send("as bob slow");
		other.get();
		assertTrue(System.currentTimeMillis() - start >= 600, "one call after the other");
	}
	
	@Test
	void aZoneWhoseScriptFailedStillStopsAndRestarts() throws Exception
	{
		// The script does not parse, so this Zone's extension fails to load while ChessZone still
		// loads.
		saveScriptZone("BrokenZone", "Broken", "broken.js", "function init( {");
		c.server().restart();
		
		c.send("login admin admin").next("login");
		c.send("admin.restart");
		// Only a login to a running admin Zone returns the "modules" list.
		assertTrue(c.send("login admin admin").next("login {").contains("\"modules\":["), "the admin Zone restarted");
		assertEquals(Boolean.TRUE, ((JavascriptExtension) c.server().getZoneManager().getZoneByName("ChessZone").getExtension()).handleInternalMessage("started?", null));
		assertFalse(String.join(" ", c.received()).contains("error"));
	}
}
