package testutil;

import com.smartfoxserver.v2.config.ServerSettings;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A test through the console, with the shipped administrator logged in.
 */
public abstract class AdminConsoleTest
{
	protected TestConsole c;
	
	@BeforeEach
	void startAndLogin() throws Exception
	{
		c = TestConsole.start();
		c.send("login admin admin").next("joinRoom");
	}
	
	/** Turns the web server on, on a free port, as the Server Configurator does; restarts and logs in again. */
	protected int startWebServer() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		ServerSettings.WebServerSettings webServer = c.server().getConfigurator().getServerSettings().webServer;
		webServer.isActive = true;
		webServer.httpPort = port;
		c.server().getConfigurator().saveServerSettings(false);
		c.server().restart();
		c.send("login admin admin").next("joinRoom");
		return port;
	}
	
	@AfterEach
	void halt()
	{
		if (c.server().isRunning())
			c.server().halt();
	}
}
