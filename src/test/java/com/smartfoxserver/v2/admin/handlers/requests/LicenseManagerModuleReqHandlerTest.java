/*
 * Tests the license manager module on a server with no licence. It checks the reported data, the
 * saving of code, emails and alert flag into config/server.xml, the removal of licence files when
 * the code is empty, and the refusal of both the connection test and the refresh.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import testutil.AdminConsoleTest;

/**
 * The License Manager, behind the licence stand-in that always refuses.
 */
class LicenseManagerModuleReqHandlerTest extends AdminConsoleTest
{
	/**
	 * The same JSON body answers both testConn and refreshLic.
	 */
	static final String REFUSAL = "{\"success\":false,\"error\":\"No licence: the licence server can't be reached from this server\"}";
	
	@Test
	void getDataDescribesAnUnlicensedServer() throws Exception
	{
		assertEquals("licenseMan.data {\"code\":\"\",\"emails\":\"\",\"alert\":false}", c.send("licenseMan.getData").next("licenseMan.data"), "no details");
	}
	
	@Test
	void saveDataWritesSettingsAndDropsLicenceFilesForAnEmptyCode() throws Exception
	{
		c.send("licenseMan.saveData {\"code\":\"ABC-123\",\"emails\":\"ops@example.org\",\"alert\":true}");
		assertEquals("licenseMan.dataSaved {\"code\":\"ABC-123\",\"emails\":\"ops@example.org\",\"alert\":true,\"user\":\"admin\"}", c.next("licenseMan.dataSaved"));
		String xml = FileUtils.readFileToString(new File("config/server.xml"), "UTF-8");
		assertTrue(xml.contains("<licenseCode>ABC-123</licenseCode>") && xml.contains("<maxCcuAlert>true</maxCcuAlert>"), xml);
		
		// An empty code in the next save removes these two licence files.
		FileUtils.writeStringToFile(new File("config/license.2x"), "x", "UTF-8");
		FileUtils.writeStringToFile(new File("config/license.k"), "k", "UTF-8");
		c.send("licenseMan.saveData {\"code\":\"\",\"emails\":\"\",\"alert\":false}").next("licenseMan.dataSaved");
		assertFalse(new File("config/license.2x").exists() || new File("config/license.k").exists());
	}
	
	@Test
	void connectionTestAndRefreshAreRefused() throws Exception
	{
		assertEquals("licenseMan.testRes " + REFUSAL, c.send("licenseMan.testConn").next("licenseMan."));
		// A refresh answers with a data message that carries the refusal instead of licence
		// details.
		assertEquals("licenseMan.data " + REFUSAL, c.send("licenseMan.refreshLic").next("licenseMan."));
	}
}
