package com.smartfoxserver.v2.util.filters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server: a Zone's bad words filter, one word or expression a line of
 * config/wordsFile.txt.
 */
public class SFSWordFilter
{
	private static final String WORDS_FILE = "config/wordsFile.txt";
	private volatile List<String> expressions = new ArrayList<String>();
	
	/**
	 * Only loads the list; unlike SmartFoxServer's filter, this stub filters no messages.
	 */
	public void loadExpressionList()
	{
		try
		{
			File file = new File(WORDS_FILE);
			expressions = file.exists() ? FileUtils.readLines(file, "UTF-8") : new ArrayList<String>();
			LoggerFactory.getLogger(SFSWordFilter.class).info("Words filter loaded: " + expressions.size() + " expressions");
		}
		catch (IOException e)
		{
			LoggerFactory.getLogger(SFSWordFilter.class).warn("Unable to load " + WORDS_FILE + ": " + e.getMessage());
		}
	}
	
	public List<String> getExpressions()
	{
		return expressions;
	}
}
