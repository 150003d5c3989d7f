/*
 * Thread whose run asks the parsing manager to save its last data timestamp, logging a warning
 * instead of letting an SQLException propagate.
 */
package com.smartfoxserver.v2.admin.utils;

import com.smartfoxserver.v2.admin.parsing.ParsingManager;

import java.sql.SQLException;

import org.slf4j.Logger;

public class ShutdownHook extends Thread {

	private ParsingManager pm;
	private Logger logger;

	public ShutdownHook(ParsingManager pm, Logger logger) {
		this.pm = pm;
		this.logger = logger;
	}

	public void run() {
		try {
			pm.saveLastDataTimestamp(true);
		} catch (SQLException e) {
			logger.warn("Unable to save last timestamp on shutdown due to the following error: "+e.getMessage());
		}
	}

}
