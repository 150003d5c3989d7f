/*
 * Holds a main date range and an optional comparison range for statistics queries.
 * newFromSFSObject and toSFSObject move the four bounds through the keys mfrom, mto, cfrom and cto
 * using the transfer mask. The string methods render the ranges either as hour-precision dates or
 * as epoch milliseconds.
 */
package com.smartfoxserver.v2.admin.analytics;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StatsDataRange
{
	private static final String DATE_PRINT_MASK = "dd/MM/yyyy HH";
	public static final String DATE_TRANSFER_MASK = "YYYY/MM/dd HH:mm:ss";
	
	/**
	 * Joda formatters are immutable, so one static instance serves every parse and print.
	 */
	private static DateTimeFormatter dtf = DateTimeFormat.forPattern(DATE_TRANSFER_MASK);
	
	public DateTime mainFrom;
	public DateTime mainTo;
	
	public DateTime compareFrom;
	public DateTime compareTo;
	
	/**
	 * Comparison is on only when both compare bounds are set; one bound alone counts as no
	 * comparison.
	 */
	public boolean doCompare()
	{
		return (compareFrom != null && compareTo != null);
	}
	
	public static StatsDataRange newFromSFSObject(ISFSObject obj)
	{
		StatsDataRange sdr = new StatsDataRange();
		
		sdr.mainFrom 	= dtf.parseDateTime( obj.getUtfString("mfrom") );
		sdr.mainTo		= dtf.parseDateTime( obj.getUtfString("mto") );
		
		// mfrom and mto are read unconditionally, whereas the compare pair is parsed only when
		// both keys are present.
		if (obj.containsKey("cfrom") && obj.containsKey("cto"))
		{
			sdr.compareFrom = dtf.parseDateTime( obj.getUtfString("cfrom") );
			sdr.compareTo	= dtf.parseDateTime( obj.getUtfString("cto") );
		}
		
		return sdr;
	}
	
	// ---------------------------------------------------------------------------------------------

	public String toString(boolean asTimestamp)
	{
		String mainString = asTimestamp ? getMainTimestampString() : getMainString();
		String compString = asTimestamp ? getCompareTimestampString() : getCompareString();
		
		// Without a comparison the compare getters return null, which drops the suffix. With main
		// [1000 >> 2000] and compare [3000 >> 4000] the timestamp form gives [1000 >> 2000] vs
		// [3000 >> 4000].
		return mainString + (compString != null ? (" vs " + compString) :  "");
	}
	
	public String getMainString()
	{
		return "[" + mainFrom.toString(DATE_PRINT_MASK) + "h >> " + mainTo.toString(DATE_PRINT_MASK) + "h]";
	}
	
	public String getCompareString()
	{
		return doCompare() ? "["+ compareFrom.toString(DATE_PRINT_MASK) + "h >> " + compareTo.toString(DATE_PRINT_MASK) + "h]": null;
	}
	
	public String getMainTimestampString()
	{
		return "[" + mainFrom.getMillis() + " >> " + mainTo.getMillis() + "]";
	}
	
	public String getCompareTimestampString()
	{
		return doCompare() ? "[" + compareFrom.getMillis() + " >> " + compareTo.getMillis() + "]": null;
	}
	
	public ISFSObject toSFSObject()
	{
		ISFSObject obj = new SFSObject();
		obj.putUtfString("mfrom", dtf.print(mainFrom));
		obj.putUtfString("mto", dtf.print(mainTo));

		if (compareFrom != null && compareTo != null)
		{
			obj.putUtfString("cfrom", dtf.print(compareFrom));
			obj.putUtfString("cto", dtf.print(compareTo));
		}
		
		return obj;
	}
}
