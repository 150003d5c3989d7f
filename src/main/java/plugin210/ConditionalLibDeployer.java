package plugin210;

import ixnetec.utils.patcher.IPlugin;
import ixnetec.utils.patcher.PatchEngine;
import ixnetec.utils.patcher.PatchTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ConditionalLibDeployer implements IPlugin {
	
	/*
	 * Paths to some license-related files
	 */
	private static String serverConfigPath = "../WELVEDOR/config/server.xml";
	/**
	 * Relative paths resolve against the working directory.
	 */
	private static String licenseKeyFile =  "../WELVEDOR/config/license.k";
	private static String license2xFile = "../WELVEDOR/config/license.2x";
	private static String licenseCodeName = "licenseCode";

	@Override
	public void execute(PatchEngine pe, PatchTask pt) throws Exception {
		/*
		 * If server is configured for code-based license, or if any of the license files is missing ==> then deploy the library
		 */
		if (useCode() || isCE())	pe.copyFile(pt);		
	}
	
	/*
	 * Check if server is configured for a code-based license
	 */
	private boolean useCode() {
		File configFile = new File(serverConfigPath);	
		if (!configFile.isFile()) return false;

		try {
			String configContent = FileUtils.readFileToString(configFile);
			if (configContent.indexOf(licenseCodeName) < 0) return false;
			// An empty licenseCode element means no code is set.
			if (configContent.indexOf("<" + licenseCodeName + "></" + licenseCodeName + ">") > 0) return false;
			
		} catch (IOException e) {
			// A config that exists but cannot be read counts as code-based, so the library is
			// still deployed.
			return true;
		}
		
		return true;
	}
	
	/*
	 * Check if any of the license files is missing (Community Edition)
	 */
	private boolean isCE() {
		// Both files must exist; either one missing counts as Community Edition.
		return !(new File(licenseKeyFile).isFile() && new File(license2xFile).isFile());
	}
	
}
