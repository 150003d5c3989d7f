/*
 * Tests the BlueBox HTTP tunnel: a client posts an sfsHttp form field holding JSON with a
 * sessionId and a command such as connect, data or poll, and the servlet answers in JSON. Before
 * each test the bBoxMonitor reply confirms there is no web server yet, then the web server is
 * started and the BlueBox URL is built from its port. connect creates a BLUEBOX session with an
 * IBBClient in BBConnectionManager, data carries client requests and returns the replies, and poll
 * stays open until the server writes to the client or a newer poll replaces it. Refused requests
 * and the monitor listing are checked too.
 */
package com.smartfoxserver.v2.bluebox;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;
import testutil.AdminConsoleTest;

/**
 * The BlueBox web app on the stand-in's embedded Jetty, used with an HTTP client on 127.0.0.1.
 */
class BlueBoxTest extends AdminConsoleTest
{
	final HttpClient http = HttpClient.newHttpClient();
	String url;
	
	@BeforeEach
	void startBlueBox() throws Exception
	{
		assertEquals("bBoxMonitor.noWS {}", c.send("bBoxMonitor.getData").next("bBoxMonitor."), "no web server yet");
		
		int port = startWebServer();
		url = "http://127.0.0.1:" + port + "/BlueBox/BlueBox.do";
	}
	
	HttpResponse<String> post(String sfsHttp) throws Exception
	{
		return http.send(postRequest(sfsHttp), HttpResponse.BodyHandlers.ofString());
	}
	
	HttpRequest postRequest(String sfsHttp)
	{
		// A null message sends a form without sfsHttp, which the filter rejects with a 500.
		String body = sfsHttp == null ? "other=1" : "sfsHttp=" + URLEncoder.encode(sfsHttp, StandardCharsets.UTF_8);
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
	}
	
	String connect() throws Exception
	{
		// sessionId null asks for a new session, and the returned sessionId is used in every later
		// request.
		JSONObject reply = JSONObject.fromObject(post("{\"sessionId\":null,\"command\":\"connect\"}").body());
		assertEquals("connect", reply.getString("command"));
		return reply.getString("sessionId");
	}
	
	String data(String sessionId, String request) throws Exception
	{
		// The request is inserted as raw JSON, not as a string, so it must already be an object
		// with c and p.
		return post("{\"sessionId\":\"" + sessionId + "\",\"command\":\"data\",\"data\":" + request + "}").body();
	}
	
	@Test
	void connectMakesASessionAndAClient() throws Exception
	{
		String sessionId = connect();
		
		IBBClient client = BBConnectionManager.getInstance().getClient(sessionId);
		assertNotNull(client);
		ISession session = client.getSession();
		assertEquals(SessionType.BLUEBOX, session.getType());
		// The session points back to its client through the bbClient system property and is
		// registered with the server's session manager.
		assertSame(client, session.getSystemProperty("bbClient"));
		assertTrue(c.server().getSessionManager().getAllSessions().contains(session));
	}
	
	@Test
	void exchangeAnswersQueuedMessagesAndWaitsForThem() throws Exception
	{
		String sessionId = connect();
		long before = System.currentTimeMillis();
		
		String reply = data(sessionId, "{\"c\":\"login\",\"p\":{\"zone\":\"BasicExamples\",\"user\":\"webby\",\"pass\":\"\"}}");
		// The login reply comes back inside the same data response, and the client's last request
		// time is updated.
		assertTrue(reply.startsWith("{\"sessionId\":\"" + sessionId + "\",\"command\":\"data\",\"data\":[{\"c\":\"login\",\"p\":{\"zone\":\"BasicExamples\",\"user\":\"webby\""), reply);
		assertTrue(BBConnectionManager.getInstance().getClient(sessionId).getLastRequestTime() >= before);
		
		// Nothing queued: the poll waits until the server writes to the client
		CompletableFuture<HttpResponse<String>> poll = http.sendAsync(postRequest("{\"sessionId\":\"" + sessionId + "\",\"command\":\"poll\"}"), HttpResponse.BodyHandlers.ofString());
		Thread.sleep(500);
		// After half a second the poll must still be open because nothing was queued.
		assertFalse(poll.isDone());
		c.send("zoneMonitor.adminMsg {\"zone\":\"BasicExamples\",\"msg\":\"hello web\",\"user\":\"webby\"}");
		// The admin message to webby is what ends the poll, and it arrives in the poll's data
		// array.
		assertEquals("{\"sessionId\":\"" + sessionId + "\",\"command\":\"poll\",\"data\":[{\"c\":\"adminMessage\",\"p\":{\"message\":\"hello web\"}}]}", poll.get().body());
		
		// A new poll while one waits: the waiting one is answered, not left to time out
		CompletableFuture<HttpResponse<String>> waiting = http.sendAsync(postRequest("{\"sessionId\":\"" + sessionId + "\",\"command\":\"poll\"}"), HttpResponse.BodyHandlers.ofString());
		Thread.sleep(500);
		http.sendAsync(postRequest("{\"sessionId\":\"" + sessionId + "\",\"command\":\"poll\"}"), HttpResponse.BodyHandlers.ofString());
		// The newer poll makes the server answer the waiting one with an empty data array; the
		// five-second bound fails the test if it is left to time out.
		assertEquals("{\"sessionId\":\"" + sessionId + "\",\"command\":\"poll\",\"data\":[]}", waiting.get(5, TimeUnit.SECONDS).body());
	}
	
	@Test
	void getPassesDownAndBadPostsAreRefused() throws Exception
	{
		List<String> warnings = new ArrayList<String>();
		// Collects BBLogger messages so the protocol warning can be checked.
		BBLogger.getLogger().addHandler(new Handler()
		{
			@Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		
		assertEquals(405, http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode(), "the servlet takes no GET");
		assertEquals(500, post(null).statusCode(), "the filter's ServletException");
		
		// A body that is not a BlueBox message gets 200 with an empty body and a logged warning.
		HttpResponse<String> bad = post("not a message");
		assertEquals(200, bad.statusCode());
		assertEquals("", bad.body());
		assertTrue(warnings.stream().anyMatch(w -> w.startsWith("Unexpected protocol exception: Not a BlueBox message")), warnings.toString());
	}
	
	@Test
	void monitorListsLoggedInClients() throws Exception
	{
		// The first connect never logs in, so only the second session shows in the monitor list,
		// with its zone, user id, name and session id and three counters at 0.
		connect();
		String sessionId = connect();
		data(sessionId, "{\"c\":\"login\",\"p\":{\"zone\":\"BasicExamples\",\"user\":\"webby\",\"pass\":\"\"}}");
		int userId = c.server().getZoneManager().getZoneByName("BasicExamples").getUserByName("webby").getId();
		
		assertEquals("bBoxMonitor.data {\"clients\":[[\"BasicExamples\"," + userId + ",\"webby\",\"" + sessionId + "\",0,0,0]]}", c.send("bBoxMonitor.getData").next("bBoxMonitor.data"));
	}
}
