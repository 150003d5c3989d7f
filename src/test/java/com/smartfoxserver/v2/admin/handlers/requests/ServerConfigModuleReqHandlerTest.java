/*
 * Exercises the Server Configurator admin module through text commands and checks both its reply
 * lines and what it changes on disk or in live settings. The tests cover the init and config
 * replies, saving settings with password hashing and launcher-file generation, backing up
 * server.xml, refreshing the country GeoIP database from a local GeoServicesStandIn HTTP server,
 * and replacing the SSL keystore. The config reply is a JSON list of name/value pairs, with nested
 * lists of pairs for classes such as AdminUser, so most checks match substrings rather than whole
 * strings.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.v2.config.RemoteAdminSettings;

import java.io.File;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import stubs.GeoServicesStandIn;
import testutil.AdminConsoleTest;

class ServerConfigModuleReqHandlerTest extends AdminConsoleTest
{
	
	@Test
	void initAndGetConfig() throws Exception
	{
		// The lock flag in the init reply turns true only after config/UploadsLock.txt exists, as
		// the keystore test shows at its end.
		assertEquals("serverConfig.init {\"httpPort\":8080,\"modId\":\"ServerConfigurator\",\"lock\":false}", c.send("serverConfig.init").next("serverConfig.init"));
		
		String config = c.send("serverConfig.getConfig").next("serverConfig.config");
		// The config list is too long to compare whole, so each check looks for one serialized
		// pair and passes the full reply as the failure message.
		assertTrue(config.contains("{\"name\":\"serverName\",\"value\":\"WELVEDOR\"}"), config);
		// Class-typed settings such as administrators carry clazz and a list of entries, each
		// itself a list of name/value pairs; only the start of the first entry is matched.
		assertTrue(config.contains("{\"name\":\"remoteAdmin.administrators\",\"clazz\":\"AdminUser\",\"value\":[[{\"name\":\"login\",\"value\":\"admin\"},"), config);
		assertTrue(config.contains("{\"name\":\"webServer.httpPort\",\"value\":8080}"), config);
	}
	
	@Test
	void updConfigSavesHashesAndWritesVmFiles() throws Exception
	{
		// backup true must leave a .bak copy of server.xml, and hashPasswords true together with
		// the clear password means the stored password is replaced by a hash before saving.
		c.send("serverConfig.updConfig {\"backup\":true,\"settings\":["
			+ "{\"name\":\"serverName\",\"value\":\"Renamed\"},"
			+ "{\"name\":\"remoteAdmin.hashPasswords\",\"value\":true},"
			+ "{\"name\":\"remoteAdmin.administrators\",\"clazz\":\"AdminUser\",\"value\":[[{\"name\":\"login\",\"value\":\"admin\"},{\"name\":\"password\",\"value\":\"secret\"},{\"name\":\"allowHalt\",\"value\":true},{\"name\":\"disabledModules\",\"value\":[\"Console\"]}]]},"
			+ "{\"name\":\"adminHelper.vmOptions\",\"value\":[\"Xmx512m\"]},"
			+ "{\"name\":\"adminHelper.vmClasspath\",\"value\":[\"lib/a.jar\",\"lib/b.jar\"]}]}");
		assertEquals("serverConfig.configUpdate {\"user\":\"admin\"}", c.next("serverConfig.configUpdate"));
		
		RemoteAdminSettings remoteAdmin = c.server().getConfigurator().getServerSettings().remoteAdmin;
		// A stored length of 64 characters instead of the 6 characters of the clear text is what
		// shows that hashing took place.
		assertEquals(64, remoteAdmin.administrators.get(0).password.length(), "hashed");
		String xml = FileUtils.readFileToString(new File("config/server.xml"), "UTF-8");
		// The XML must hold the new name and the disabled module list, while the clear password
		// must appear nowhere in it.
		assertTrue(xml.contains("<serverName>Renamed</serverName>") && xml.contains("<string>Console</string>") && !xml.contains("secret"), xml);
		assertTrue(new File("config/server.xml.bak").isFile());
		
		// The classpath entries are joined with a colon after -classpath/p, then each VM option
		// gets a leading dash on its own line; the shell launcher passes the same classpath and
		// options to java before the main class.
		assertTrue(FileUtils.readFileToString(new File("welvedor-service.vmoptions"), "UTF-8").contains("-classpath/p lib/a.jar:lib/b.jar\n-Xmx512m"));
		assertTrue(new File("welvedor-standalone.vmoptions").isFile());
		assertTrue(FileUtils.readFileToString(new File("welvedor.sh"), "UTF-8").contains("java -cp \"lib/a.jar:lib/b.jar\" -Xmx512m com.smartfoxserver.v2.ServerConsole"));
		
		// The login handler's hash branch
		c.server().getAPIManager().getSFSApi().disconnectUser(c.console.getAdmin());
		// With the admin session gone, the old password admin is now refused and the new one is
		// accepted.
		assertTrue(c.send("login admin admin").next("loginError").contains("invalid credentials"));
		assertTrue(c.send("login admin secret").next("login").startsWith("login {"));
	}
	
	@Test
	void saveXmlBacksUpAndAlerts() throws Exception
	{
		c.send("serverConfig.saveXML");
		// saveXML writes the current settings unchanged, answers with an empty configAlert and
		// still leaves a backup file.
		assertEquals("serverConfig.configAlert {}", c.next("serverConfig.configAlert"));
		assertTrue(new File("config/server.xml.bak").isFile());
	}
	
	@Test
	void updGeoDbDownloadsTheCountryDatabase() throws Exception
	{
		GeoServicesStandIn geo = new GeoServicesStandIn();
		// start(0) returns the port the geo server bound to, and the download URL reaches the
		// handler through this system property.
		System.setProperty("welvedor.geoDbUrl", "http://127.0.0.1:" + geo.start(0) + "/geoip_download");
		try
		{
			// A successful download reports the user and the new release date and writes the mmdb
			// file under data; that date then shows up as geoDbReleaseDate in the config.
			assertEquals("serverConfig.geoDbUpdate {\"success\":true,\"user\":\"admin\",\"newRelDate\":\"01 Dec 2026\"}", c.send("serverConfig.updGeoDb").next("serverConfig.geoDbUpdate"));
			assertTrue(new File("data/GeoLite2-Country.mmdb").isFile());
			assertTrue(c.send("serverConfig.getConfig").next("serverConfig.config").contains("{\"name\":\"geoDbReleaseDate\",\"value\":\"01 Dec 2026\"}"));
		}
		finally
		{
			// Stopping in finally keeps a failed assertion from leaving the server bound to its
			// port.
			geo.stop();
		}
		
		// With the server stopped, the same request must come back with success false and an error
		// field.
		String failed = c.send("serverConfig.updGeoDb").next("serverConfig.geoDbUpdate");
		assertTrue(failed.startsWith("serverConfig.geoDbUpdate {\"success\":false,\"error\":"), failed);
	}
	
	@Test
	void sslKeystoreUpload() throws Exception
	{
		File keystore = new File("keystore.jks");
		// The file to upload and an existing live keystore; the live content has to end up in
		// keystore.jks.bak.
		FileUtils.writeStringToFile(keystore, "KEYSTORE", "UTF-8");
		FileUtils.writeStringToFile(new File("lib/apache-tomcat/conf/keystore.jks"), "OLD", "UTF-8");
		
		// The console encrypts a clear password as the AdminTool does
		c.send("serverConfig.init");
		c.send("upload keystore.jks {\"__password\":\"storepass\"}");
		// The awaited prefix is shared by the sslUpload and sslUploadError replies, so either form
		// is caught.
		assertEquals("serverConfig.sslUpload {\"user\":\"admin\"}", c.next("serverConfig.ssl"));
		assertEquals("KEYSTORE", FileUtils.readFileToString(new File("lib/apache-tomcat/conf/keystore.jks"), "UTF-8"));
		assertEquals("OLD", FileUtils.readFileToString(new File("lib/apache-tomcat/conf/keystore.jks.bak"), "UTF-8"));
		Properties ssl = new Properties();
		ssl.load(new java.io.FileInputStream("lib/apache-tomcat/conf/ssl.properties"));
		// The recovered clear password is written to ssl.properties in the Tomcat conf directory
		// as keystorePass.
		assertEquals("storepass", ssl.getProperty("keystorePass"));
		
		// A wrong password leaves the live keystore in place
		FileUtils.writeStringToFile(keystore, "WRONG", "UTF-8");
		String wrongPassword = Base64.getEncoder().encodeToString(new byte[16]);
		// Supplying __password and __iv directly, both set to the same Base64 block, means the
		// server does not recover storepass; the live keystore must keep its earlier content.
		c.send("upload keystore.jks {\"__password\":\"" + wrongPassword + "\",\"__iv\":\"" + wrongPassword + "\"}");
		assertTrue(c.next("serverConfig.ssl").contains("sslUploadError {\"error\":\"Unable to complete SSL certificate file uploading due to wrong admin password\"}"));
		assertEquals("KEYSTORE", FileUtils.readFileToString(new File("lib/apache-tomcat/conf/keystore.jks"), "UTF-8"));
		
		// A locked module takes no upload
		FileUtils.writeStringToFile(new File("config/UploadsLock.txt"), "", "UTF-8");
		// With UploadsLock.txt present the upload is ignored: the live keystore keeps its content
		// and init reports lock true.
		FileUtils.writeStringToFile(keystore, "NEWER", "UTF-8");
		c.send("upload keystore.jks {\"__password\":\"storepass\"}");
		assertEquals("KEYSTORE", FileUtils.readFileToString(new File("lib/apache-tomcat/conf/keystore.jks"), "UTF-8"));
		assertTrue(c.send("serverConfig.init").next("serverConfig.").contains("\"lock\":true"));
	}
}
