package testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the build as its own process, in a given working folder, with the test class path.
 */
public class JavaRun
{
	public final int exitCode;
	public final String output;

	private JavaRun(int exitCode, String output)
	{
		this.exitCode = exitCode;
		this.output = output;
	}

	public static JavaRun run(File workDir, String mainClass, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));

		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		return new JavaRun(p.exitValue(), new String(out, StandardCharsets.UTF_8));
	}
}
