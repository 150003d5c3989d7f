/*
 * Tests the log viewer module. It checks runtime log entries split into seven columns and the boot
 * log up to the ready line. Backups run as a separate process, one at a time, and report through
 * status messages; their files can be listed, downloaded from the web server and deleted. The last
 * test covers the errors given when log4j settings are missing. restartWithLog4j edits
 * config/log4j.properties by plain text replacement and restarts the server, so the module reads
 * the new settings.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import testutil.AdminConsoleTest;

class LogViewerModuleReqHandlerTest extends AdminConsoleTest
{
	File[] backups()
	{
		File[] files = new File("www/logsBackup").listFiles();
		// listFiles gives null when the folder does not exist yet.
		return files == null ? new File[0] : files;
	}
	
	/** A changed log4j configuration is read by the module of a restarted server. */
	void restartWithLog4j(String from, String to) throws Exception
	{
		File config = new File("config/log4j.properties");
		FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8").replace(from, to), "UTF-8");
		c.server().restart();
		// The console logs in again and waits for joinRoom before any module command is sent.
		c.send("login admin admin").next("joinRoom");
	}
	
	@Test
	void runtimeLogEntriesInSevenColumns() throws Exception
	{
		LoggerFactory.getLogger("a.b.Test").error("first line\nsecond line");
		LoggerFactory.getLogger("a.b.Test").info("last entry");
		
		String log = c.send("logViewer.getRunLog {\"numEntries\":2}").next("logViewer.runLog");
		// The two-line message stays one entry with its newline escaped, and the reply gives the
		// column separator and a count of 7.
		assertTrue(log.matches("logViewer.runLog \\{\"lines\":\\[\"\\d\\d \\w{3} \\d{4} \\| [\\d:,]+ \\| ERROR \\| main \\| a.b.Test \\|     \\| first line\\\\nsecond line\",\"[^\"]+ \\| last entry\"\\],\"sep\":\" \\| \",\"cols\":7\\}"), log);
		
		// Removing the %3x column from the pattern makes the layout unusable, so the module
		// answers runLogInv naming the ConversionPattern property.
		restartWithLog4j("| %3x | %m%n", "| %m%n");
		assertTrue(c.send("logViewer.getRunLog {\"numEntries\":2}").next("logViewer.").startsWith("logViewer.runLogInv {\"param\":\"log4j.appender.fileAppender.layout.ConversionPattern\""));
	}
	
	@Test
	void bootLogLines() throws Exception
	{
		String log = c.send("logViewer.getBootLog").next("logViewer.bootLog");
		assertTrue(log.contains("WELVEDOR (2.20.0) READY!"), log);
		// The boot log ends when the server is ready.
		assertFalse(log.contains("User login"), "the boot log ends when the server is ready");
	}
	
	@Test
	void backupsRunOneAtATimeAsAProcess() throws Exception
	{
		c.send("logViewer.bakRunLog");
		// Sent while the first backup is running, so this request is dropped.
		c.send("logViewer.bakFullLogs");
		assertEquals("logViewer.bakStatus {\"running\":true,\"type\":\"WELVEDOR_RuntimeLog\"}", c.next("logViewer.bakStatus"));
		String done = c.next("logViewer.bakStatus");
		assertTrue(done.matches("logViewer.bakStatus \\{\"files\":\\[\\{\"path\":\"logsBackup/WELVEDOR_RuntimeLog_[\\d_-]+\\.zip\",\"date\":\"[\\d/]{10}\",\"time\":\"[\\d:]{8}\",\"size\":\\d+\\}\\],"
			+ "\"message\":\"Links to download log backup files won't work[^\"]*\",\"running\":false,\"type\":\"\"\\}"), done);
		assertEquals(1, backups().length, "the second request came while the first backup ran");
		
		// The full backup holds the sub-folders of logs/, with their paths
		c.send("logViewer.bakFullLogs").next("logViewer.bakStatus {\"files\"");
		// After a clean full backup, getBakStatus answers with a status and not a warning.
		assertTrue(c.send("logViewer.getBakStatus").next("logViewer.").startsWith("logViewer.bakStatus"), "no bakWarn");
		File full = new File("www/logsBackup").listFiles((dir, name) -> name.startsWith("WELVEDOR_Logs"))[0];
		try (ZipFile zip = new ZipFile(full))
		{
			assertNotNull(zip.getEntry("boot/boot.log"));
			assertNotNull(zip.getEntry("smartfox.log"));
		}
		
		// Exit code 10: the boot log is gone
		new File("logs/boot/boot.log").delete();
		c.send("logViewer.bakBootLog");
		assertTrue(c.next("logViewer.bakError").contains("FileNotFoundException"));
		
		// Exit code 30: a file of the logs folder can't be read
		Files.createSymbolicLink(Paths.get("logs/gone.log"), Paths.get("nowhere.log"));
		c.send("logViewer.bakFullLogs");
		assertTrue(c.next("logViewer.bakWarn").startsWith("logViewer.bakWarn {\"warn\":\"Backup process completed even if one or more errors occurred"));
		// The runtime backup, the clean full backup and the warned full backup; the boot-log
		// backup made no file.
		assertEquals(3, backups().length);
		
		// Any other exit code: the backup program is missing
		new File("lib/logs-backup-app.jar").delete();
		c.send("logViewer.bakRunLog");
		assertTrue(c.next("logViewer.bakError").contains("exited with code 1"));
	}
	
	@Test
	void backupStatusDownloadAndDeletion() throws Exception
	{
		new File("www/logsBackup").mkdirs();
		FileUtils.writeStringToFile(new File("www/logsBackup/WELVEDOR_Logs_1.zip"), "zip", "UTF-8");
		FileUtils.writeStringToFile(new File("www/logsBackup/notes.txt"), "not a backup", "UTF-8");
		
		int port = startWebServer();
		
		String status = c.send("logViewer.getBakStatus").next("logViewer.bakStatus");
		// Only names with the backup prefix are listed, so notes.txt is left out. The size is 3
		// for the content "zip", and the port is the web server's.
		assertTrue(status.contains("\"files\":[{\"path\":\"logsBackup/WELVEDOR_Logs_1.zip\"") && status.contains("\"size\":3}],\"protocol\":\"http\",\"port\":" + port), status);
		
		// The AdminTool downloads a backup from the web server, at the path given in the status
		HttpResponse<String> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/logsBackup/WELVEDOR_Logs_1.zip")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, download.statusCode());
		assertEquals("zip", download.body());
		
		c.send("logViewer.delBackup {\"file\":\"WELVEDOR_Logs_1.zip\"}");
		assertTrue(c.next("logViewer.bakStatus").contains("\"files\":[]"));
		assertFalse(new File("www/logsBackup/WELVEDOR_Logs_1.zip").exists());
		
		c.send("logViewer.delBackup {\"file\":\"WELVEDOR_Logs_1.zip\"}");
		// A second delete of the same name fails with not found.
		assertTrue(c.next("logViewer.delBakFail").contains("not found"));
		
		// A name outside the backups folder is not a backup name: nothing is deleted
		FileUtils.writeStringToFile(new File("www/WELVEDOR_Logs_2.zip"), "zip", "UTF-8");
		c.send("logViewer.delBackup {\"file\":\"../WELVEDOR_Logs_2.zip\"}");
		assertTrue(new File("www/WELVEDOR_Logs_2.zip").exists());
	}
	
	@Test
	void missingLog4jSettings() throws Exception
	{
		restartWithLog4j("log4j.appender.bootFileAppender.File=", "#");
		// The boot appender's File key was commented out, so the error names that key.
		assertTrue(c.send("logViewer.getBootLog").next("logViewer.bootLogErr").contains("'log4j.appender.bootFileAppender.File'"));
		
		// A runtime log in the server root, named with no folder
		restartWithLog4j("fileAppender.File=logs/smartfox.log", "fileAppender.File=smartfox.log");
		FileUtils.writeStringToFile(new File("smartfox.log"), "15 Dec 2026 | 06:00:00,000 | INFO  | main | a.b | | in the root\n", "UTF-8");
		assertTrue(c.send("logViewer.getRunLog {\"numEntries\":1}").next("logViewer.").contains("in the root"));
		
		// No runtime log, so no folder for a full backup
		restartWithLog4j("log4j.appender.fileAppender.File=", "#");
		// The full backup needs the runtime log's folder, so it answers runLogErr.
		assertTrue(c.send("logViewer.bakFullLogs").next("logViewer.").startsWith("logViewer.runLogErr"));
		
		new File("config/log4j.properties").delete();
		c.server().restart();
		c.send("login admin admin").next("joinRoom");
		// With no log4j file at all, the module reports an init error on every request.
		assertTrue(c.send("logViewer.getRunLog {\"numEntries\":1}").next("logViewer.initErr").contains("Unable to locate SmartFoxServer logs"));
	}
}
