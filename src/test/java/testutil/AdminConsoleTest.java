package testutil;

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
	
	@AfterEach
	void halt()
	{
		if (c.server().isRunning())
			c.server().halt();
	}
}
