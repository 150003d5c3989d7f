package com.smartfoxserver.v2.admin.utils;

import com.smartfoxserver.v2.admin.parsing.IParsingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLinesReader {

	private Logger logger;
	private IParsingManager pm;

	/**
	 * Constructor
	 * 
	 * @param pm
	 *            a parsing manager instance implementing {@link IParsingManager}
	 */
	public FileLinesReader(IParsingManager pm) {
		this.pm = pm;

		this.logger = LoggerFactory.getLogger(FileLinesReader.class);
	}

	/**
	 * Reads files located at sourceFolder that begin with fileNameFilter.
	 * 
	 * @param sourceFolder
	 *            the folder to read files from
	 * @param fileNameFilter
	 *            the file name filter
	 * @param skipPriorTo
	 *            skip files modified prior to this date
	 * @throws SQLException
	 */
	public void readFiles(String sourceFolder, final String fileNameFilter,
			final long skipPriorTo) throws SQLException {
		FilenameFilter fileFilter = new FilenameFilter() {

			@Override
			public boolean accept(File folder, String fileName) {

				// Only names starting with the filter and modified at or after skipPriorTo pass,
				// so a file modified exactly at skipPriorTo is still read.
				if (fileName.startsWith(fileNameFilter)) {
					File file = new File(folder, fileName);

					if (file.lastModified() >= skipPriorTo) {
						return true;
					}
				}

				return false;
			}
		};

		File folder = new File(sourceFolder);

		File[] files = folder.listFiles(fileFilter);

		// Rearrange files by date ascending: this reads older files first
		Arrays.sort(files, new Comparator<File>() {
			// Orders by modification time in milliseconds; Arrays.sort on objects is stable, so
			// files with equal times keep their listing order.
			public int compare(File f1, File f2) {
				return Long.valueOf(f1.lastModified()).compareTo(
						f2.lastModified());
			}
		});

		// Each file is parsed completely before the next one starts, so the parsing manager
		// receives lines in file-date order.
		for (int j = 0; j < files.length; ++j) {
			processFile(files[j]);
		}
	}

	/**
	 * Called when a file needs to be processed.
	 * 
	 * @param file
	 */
	private void processFile(File file) {

		logger.info("Processing file '" + file.getName() + "'");

		BufferedReader reader = null;
		// An empty string means no error; each caught exception message replaces it, so a failure
		// on close overwrites an earlier read error.
		String error = "";

		try {
			// input file for reading
			reader = new BufferedReader(new FileReader(file));

			String line = null;

			// readLine strips the line terminator; every line, empty ones included, goes to the
			// parsing manager as read.
			while ((line = reader.readLine()) != null) {
				pm.parseLogLine(line);
			}
		} catch (FileNotFoundException e) {
			error = e.getMessage();
		} catch (IOException ioException) {
			error = ioException.getMessage();
		} finally {

			try {
				// clean up
				if (reader != null) {
					reader.close();
				}
			} catch (IOException closeException) {
				error = closeException.getMessage();
			}

			if (!error.equals("")) {
				logger.warn("Unable to process file '" + file.getName()
						+ "' due to the following error: '" + error + "'");
			}
		}

		// clean up
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException closeException) {
			error = closeException.getMessage();
		}

		if (!error.equals("")) {
			logger.warn("Unable to process file '" + file.getName()
					+ "' due to the following error: '" + error + "'");
		}
	}

}
