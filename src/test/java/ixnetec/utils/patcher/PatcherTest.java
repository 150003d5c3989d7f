/*
 * Runs the Patcher as its own JVM in a patch folder inside a temporary root and checks its exit
 * code, console output and the files it leaves in the server folder. Each test writes a
 * deploy.data.txt of comma-separated actions. Its target line, ../WELVEDOR/, is relative to the
 * patch folder and so points at root/WELVEDOR. The tests cover a run that uses every action, the
 * licence check of the plugin action, and runs that fail or partly fail.
 */
package ixnetec.utils.patcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.JavaRun;

class PatcherTest
{
	@TempDir
	File root;

	/**
	 * The patch folder is the Patcher's working folder, which is why the relative target resolves
	 * to a sibling of it under the root.
	 */
	private File patch()
	{
		File patch = new File(root, "patch");
		patch.mkdirs();
		return patch;
	}

	private void write(File f, String text) throws Exception
	{
		FileUtils.writeStringToFile(f, text, "UTF-8");
	}

	@Test
	void consoleInstallRunsEveryAction() throws Exception
	{
		File server = new File(root, "WELVEDOR");
		File patch = patch();
		write(new File(patch, "files/lib/a.jar"), "A");
		write(new File(patch, "files/lib/b.jar"), "B");
		write(new File(patch, "files/www/index.html"), "<html/>");
		// Lines starting with # are skipped. Each other line is an action followed by its paths:
		// copyFile copies one file to a new path, copyAll copies a folder's files into a folder,
		// copyDir copies a folder's contents to a new path, makeDir creates a folder, and plugin
		// names a deployer class that decides whether its file is copied.
		write(new File(patch, "deploy.data.txt"), String.join("\n",
			"# test patch",
			"target,../WELVEDOR/",
			"copyFile,files/lib/a.jar,lib/single/a.jar",
			"copyAll,files/lib,lib/",
			"copyDir,files/www,www/root",
			"makeDir,data/newFolder",
			"plugin,files/lib/b.jar,lib/plugin/b.jar,plugin210.ConditionalLibDeployer"));
		// The server folder must exist, or the run stops with exit code 255 as errorPaths shows.
		server.mkdirs();

		JavaRun r = JavaRun.run(patch, "ixnetec.utils.patcher.Patcher", "Patch 2.20.1", "nogui");

		// The output is passed as the failure message, so a failed assertion shows what the
		// Patcher printed.
		assertEquals(0, r.exitCode, r.output);
		assertTrue(r.output.contains("WELVEDORPatcher"), r.output);
		assertTrue(r.output.contains("[INFO]: Patch 2.20.1"), r.output);
		assertTrue(r.output.contains("Patch installation SUCCESS!"), r.output);
		assertEquals("A", FileUtils.readFileToString(new File(server, "lib/single/a.jar"), "UTF-8"));
		assertTrue(new File(server, "lib/a.jar").isFile() && new File(server, "lib/b.jar").isFile());
		assertTrue(new File(server, "www/root/index.html").isFile());
		assertTrue(new File(server, "data/newFolder").isDirectory());
		// No licence files: the plugin deploys its library.
		assertTrue(new File(server, "lib/plugin/b.jar").isFile());

		// Each run writes one report file into the patch folder, and it holds debug lines for each
		// task.
		File[] reports = patch.listFiles((d, n) -> n.startsWith("report-") && n.endsWith(".log.txt"));
		assertEquals(1, reports.length);
		assertTrue(Files.readString(reports[0].toPath()).contains("[DEBUG]: {Task action: copyDir"));
	}

	/**
	 * With both licence files present and an empty licenseCode the plugin skips its copy, and with
	 * a code of ABC the same patch, run again, copies it.
	 */
	@Test
	void pluginDeploysOnlyForCodeLicenceOrMissingLicenceFiles() throws Exception
	{
		File config = new File(root, "WELVEDOR/config");
		write(new File(config, "license.k"), "k");
		write(new File(config, "license.2x"), "x");
		write(new File(config, "server.xml"), "<server>\n  <licenseCode></licenseCode>\n</server>");
		File patch = patch();
		write(new File(patch, "lib.jar"), "L");
		write(new File(patch, "deploy.data.txt"), "target,../WELVEDOR/\nplugin,lib.jar,lib/x.jar,plugin210.ConditionalLibDeployer\n");

		JavaRun r = JavaRun.run(patch, "ixnetec.utils.patcher.Patcher", "P", "nogui");
		assertTrue(r.output.contains("SUCCESS"), r.output);
		assertFalse(new File(root, "WELVEDOR/lib/x.jar").exists(), "licence files and no code: not deployed");

		write(new File(config, "server.xml"), "<server>\n  <licenseCode>ABC</licenseCode>\n</server>");
		JavaRun.run(patch, "ixnetec.utils.patcher.Patcher", "P", "nogui");
		assertTrue(new File(root, "WELVEDOR/lib/x.jar").isFile(), "code-based licence: deployed");
	}

	@Test
	void errorPaths() throws Exception
	{
		File patch = patch();
		// With no WELVEDOR folder the run exits with 255 before it reads the deploy file.
		JavaRun noRoot = JavaRun.run(patch, "ixnetec.utils.patcher.Patcher", "P", "nogui");
		assertEquals(255, noRoot.exitCode);
		assertTrue(noRoot.output.contains("WELVEDOR/ Folder not found"), noRoot.output);

		new File(root, "WELVEDOR").mkdirs();
		JavaRun noDeploy = JavaRun.run(patch, "ixnetec.utils.patcher.Patcher", "P", "nogui");
		assertEquals(255, noDeploy.exitCode);
		assertTrue(noDeploy.output.contains("Deploy data file not found!"), noDeploy.output);

		write(new File(patch, "a.txt"), "a");
		// The unknown action only produces a warning. The two missing sources count as two errors,
		// and the last copy still runs, so a failed patch still exits with 0.
		write(new File(patch, "deploy.data.txt"),
			"target,../WELVEDOR/\nunknownAction,a.txt,b.txt\ncopyFile,missing.txt,b.txt\ncopyAll,missing,lib/\ncopyFile,a.txt,c.txt\n");
		JavaRun r = JavaRun.run(patch, "ixnetec.utils.patcher.Patcher", "P", "nogui");
		assertEquals(0, r.exitCode);
		assertTrue(r.output.contains("[WARN]: Skipping unexpected Task: unknownAction"), r.output);
		assertTrue(r.output.contains("Patch installation FAILED: 2 error(s)"), r.output);
		assertTrue(new File(root, "WELVEDOR/c.txt").isFile());
	}
}
