package testutil;

import com.smartfoxserver.v2.ServerConsole;
import com.smartfoxserver.v2.SmartFoxServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * The console of the stand-in server, started in the test's working folder (a fresh copy of
 * WELVEDOR/'s config), with its output lines collected.
 */
public class TestConsole
{
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final List<String> history = new CopyOnWriteArrayList<String>();
	private final Map<String, Runnable> hooks = new ConcurrentHashMap<String, Runnable>();
	private final StringBuilder partial = new StringBuilder();
	public final ServerConsole console;
	
	public TestConsole()
	{
		console = new ServerConsole(new PrintStream(new OutputStream()
		{
			@Override
			public synchronized void write(int b)
			{
				if (b == '\n')
				{
					String line = new String(partial.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					partial.setLength(0);
					lines.add(line);
					history.add(line);
					
					for (Map.Entry<String, Runnable> hook : hooks.entrySet())
					{
						if (line.startsWith(hook.getKey()) && hooks.remove(hook.getKey()) != null)
							hook.getValue().run();
					}
				}
				else
					partial.append((char) (b & 0xFF));
			}
		}, true));
	}
	
	/**
	 * Empties the working folder (target/test-root), then copies WELVEDOR/config into it.
	 */
	public static void freshServerRoot() throws Exception
	{
		File source = new File(System.getProperty("welvedor.source"));
		File root = new File(".").getAbsoluteFile().getParentFile();
		if (!root.getName().equals("test-root"))
			throw new IllegalStateException("Tests run in target/test-root (see pom.xml), not in " + root);
		FileUtils.cleanDirectory(root);
		FileUtils.copyDirectory(new File(source, "config"), new File("config"));
		FileUtils.copyDirectory(new File(source, "lib"), new File("lib"));
		for (String folder : new String[] { "logs", "data", "extensions" })
			new File(folder).mkdirs();
	}
	
	/** A fresh server root, then the server started as the console starts it. */
	public static TestConsole start() throws Exception
	{
		return start(false, null);
	}
	
	/** The same as a grid node, of the application group or of the Lobby (null). */
	public static TestConsole start(boolean grid, String gridGroup) throws Exception
	{
		freshServerRoot();
		if (grid)
			SmartFoxServer.getInstance().setGrid(gridGroup);
		PropertyConfigurator.configure("config/log4j.properties");
		TestConsole c = new TestConsole();
		c.console.start();
		c.next("ready");
		return c;
	}
	
	public TestConsole send(String line)
	{
		console.execute(line);
		return this;
	}
	
	/** The next output line that starts with the prefix, skipping others; fails after 30 s. */
	public String next(String prefix) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		String line;
		
		while ((line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null)
		{
			if (line.startsWith(prefix))
				return line;
		}
		
		throw new AssertionError("No console line starting with '" + prefix + "'");
	}
	
	/** Waits up to 10 s for the condition. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Condition not met in 10 s");
			Thread.sleep(20);
		}
	}
	
	/** Forgets the output so far. */
	public void clear()
	{
		lines.clear();
		history.clear();
	}
	
	/** Every output line since the start or the last clear(). */
	public String[] received()
	{
		return history.toArray(new String[0]);
	}
	
	/** Runs the action, once, when a line starting with the prefix is printed. */
	public void onLine(String prefix, Runnable action)
	{
		hooks.put(prefix, action);
	}
	
	public SmartFoxServer server()
	{
		return SmartFoxServer.getInstance();
	}
}
