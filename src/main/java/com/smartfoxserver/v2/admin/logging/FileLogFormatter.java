/*
 * Formats java.util.logging records one line each: the record time as day.month.year
 * hour:minute:second, the level, " > ", then the message after formatMessage fills in its
 * parameters, ending with "\n".
 */
package com.smartfoxserver.v2.admin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class FileLogFormatter extends Formatter 
{
	private SimpleDateFormat sdf;

	public FileLogFormatter()
	{
		super();
		sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}
	
	@Override
	public String format(LogRecord rec)
	{
		StringBuffer buf = new StringBuffer(1000);
		buf.append(sdf.format(new Date(rec.getMillis())));
		buf.append(" ");
		buf.append(rec.getLevel());
		buf.append(" > ");
		buf.append(formatMessage(rec));
		buf.append("\n");
		
		return buf.toString();
	}
}
