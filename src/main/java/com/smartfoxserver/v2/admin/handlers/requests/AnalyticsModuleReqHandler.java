/*
 * Serves the admin analytics panel. It starts log analysis through the process manager, returns
 * version and database info on init, runs metric, chart and table queries through the query
 * manager, and forwards stop requests. Starting analysis, init, data queries and the database-info
 * read all lock dbAccessSync, so only one of them touches the database at a time; Java monitors
 * are reentrant, so init can call getDatabaseInfo while already holding the lock. A version string
 * from the license manager narrows requests: demo moves the date range close to today, and basic
 * drops comparisons and limits filters and tables. The public on* methods push progress, data and
 * analysis status to clients.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.admin.analytics.AnalyticsQueryManager;
import com.smartfoxserver.v2.admin.analytics.StatsDataRange;
import com.smartfoxserver.v2.admin.exceptions.DBLockAcquisitionFailureException;
import com.smartfoxserver.v2.admin.exceptions.DBSchemaNotFoundException;
import com.smartfoxserver.v2.admin.extprocess.LogAnalysisProcessManager;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.managers.ILSManager;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AnalyticsModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "Analytics";
	private static final String COMMANDS_PREFIX = "analytics";

	private final String REQ_INIT = "doInit";
	private final String REQ_GET_DATA = "getData";
	private final String REQ_INTERRUPT = "stop";
	private final String REQ_START_LOG_ANALYSIS = "startLogAn";

	private final String RESP_INIT = "init";
	private final String RESP_BUSY_INIT = "isBusyInit";
	private final String RESP_BUSY_DATA = "isBusyData";
	private final String RESP_LOG_ANALYSIS_INIT_ERROR = "logAnInitError";
	private final String RESP_LOG_ANALYSIS_STATUS = "logAnStatus";
	private final String RESP_RANGE = "range";
	private final String RESP_DATA_NONE = "none";
	private final String RESP_DATA_PROGRESS = "progress";
	private final String RESP_DATA_READY = "data";
	private final String RESP_DATA_COMPLETE = "complete";
	private final String RESP_ERROR = "error";
	
	/**
	 * Shared monitor that serializes the database-touching paths of this handler, including the
	 * callback-driven getDatabaseInfo.
	 */
	private Object dbAccessSync;
	private LogAnalysisProcessManager pm;
	private AnalyticsQueryManager aqm;
	
	public AnalyticsModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		
		dbAccessSync = new Object();
		
		pm = new LogAnalysisProcessManager(this);
		aqm = new AnalyticsQueryManager(this);
	}
	
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// ============================================================================================
		// Start Log Analysis
		// ============================================================================================
		if (cmd.equals(REQ_START_LOG_ANALYSIS))
		{
			// This operation should not be executed concurrently by 2 separate threads
			synchronized (dbAccessSync)
			{
				// Only runtime failures from starting the analysis are caught here; the requester
				// gets the message under "error" in a logAnInitError reply.
				try
				{
					pm.start(sender, params.getBool("rebuild"), params.getUtfString("locale"));
				}
				catch (RuntimeException re)
				{
					// Notify a failure to the client
					trace(ExtensionLogLevel.WARN, re.getMessage());
					
					ISFSObject outParams = new SFSObject();
					outParams.putUtfString(RESP_ERROR, re.getMessage());
					
					sendResponse(RESP_LOG_ANALYSIS_INIT_ERROR, outParams, sender);
				}
			}
		}
		
		// ============================================================================================
		// Initialization Request
		// ============================================================================================
		else if (cmd.equals(REQ_INIT))
		{
			// A log analysis is currently running, so we don't need to query the db
			if (pm.getIsRunning())
			{
				// While analysis runs, the reply is isBusyInit with no payload and the database is
				// not queried.
				sendResponse(RESP_BUSY_INIT, sender);
			}
			
			// Try querying the DB - must be synchronized!
			else
			{
				synchronized (dbAccessSync)
				{
					ISFSObject outParams = new SFSObject();
					// The version is packed first so that the busy and schema-missing replies
					// below still carry it.
					outParams.putUtfString("version", getVersion());
					
					try
					{
						// Retrieve database info
						ISFSObject info = getDatabaseInfo();
						outParams.putSFSObject("info", info);
						
						sendResponse(RESP_INIT, outParams, sender);
					}
					catch (DBLockAcquisitionFailureException e)
					{
						sendResponse(RESP_BUSY_INIT, outParams, sender);
					}
					catch (DBSchemaNotFoundException e)
					{
						// A missing schema is not treated as an error: the client gets init with
						// the version but without an info object.
						sendResponse(RESP_INIT, outParams, sender);
					}
					catch (SQLException e) 
					{
						trace(ExtensionLogLevel.ERROR, "Unable to retrieve initialization data; the following SQL error was reported: '" + e.getMessage() + "'");
						sendError(e.getMessage(), sender);
					}
					finally
					{
						// getDatabaseInfo disconnects on its own only when it succeeds, so this
						// also closes the connection when it throws.
						aqm.disconnect();
					}
				}
			}
		}
		
		// ============================================================================================
		// Get Data
		// ============================================================================================
		else if (cmd.equals(REQ_GET_DATA))
		{
			// A log analysis is currently running, so we don't need to query the db
			if (pm.getIsRunning())
			{
				sendResponse(RESP_BUSY_DATA, sender);
			}
			
			// Try querying the DB - must be synchronized!
			else
			{
				synchronized (dbAccessSync)
				{
					// Notify the range being worked on to the client
					StatsDataRange sdr = StatsDataRange.newFromSFSObject(params.getSFSObject("range"));
					// The range is adjusted before it is echoed, so the client is told the range
					// actually queried, which may differ from the one it sent.
					validateRange(sdr);
					
					ISFSObject outParams = new SFSObject();
					outParams.putSFSObject(RESP_RANGE, sdr.toSFSObject());
					
					// The range reply goes out before any query runs, so it reaches the client
					// ahead of the complete reply.
					sendResponse(RESP_RANGE, outParams, sender);
					
					try 
					{
						long elapsed = 0;
						boolean traceDuration = true;
						String version = getVersion();

						aqm.connect();
						
						// Data filter: could be empty or null
						ISFSObject filter = null;
						// With no filter key, or in the basic version with a filter other than
						// zone or exception, the queries get a null filter.
						if (params.containsKey("filter"))
						{
							filter = validateFilter(params.getSFSObject("filter"));
						}
						
						// Validate the request params
						validateRequest(params);
						
						// Metrics Data
						if (params.containsKey("metrics"))
						{
							// Each of the three sections runs only when its key is present, and
							// their returned elapsed values are summed. A request with none of
							// them still gets a complete reply with elapsed 0.
							elapsed += aqm.getMetrics(filter, params.getSFSObject("metrics"), sdr, sender, version, traceDuration);
						}
						
						// Chart Data
						if (params.containsKey("chart"))
						{
							elapsed += aqm.getChart(params.getSFSObject("chart"), filter, sdr, sender, version, traceDuration);
						}
						
						// Table Data
						if (params.containsKey("table"))
						{
							elapsed += aqm.getDataTable(params.getUtfString("table"), sdr, sender, version,traceDuration);
						}
						
						// Transaction complete, return total elapsed time
						outParams = new SFSObject();
						outParams.putLong("elapsed", elapsed);
						
						sendResponse(RESP_DATA_COMPLETE, outParams, sender);
					} 
					catch (DBLockAcquisitionFailureException e) 
					{
						sendResponse(RESP_BUSY_DATA, sender);
					} 
					catch (DBSchemaNotFoundException e) 
					{
						// No schema means there is no analysis data yet, so this is reported as
						// none rather than as an error.
						sendResponse(RESP_DATA_NONE, sender);
					} 
					catch (SQLException e) 
					{
						trace(ExtensionLogLevel.ERROR, "Unable to retrieve data; the following SQL error was reported: '" + e.getMessage() + "'");
						sendError(e.getMessage(), sender);
						e.printStackTrace();
					} 
					finally
					{
						aqm.disconnect();
					}
				}
			}
		}
		
		// ============================================================================================
		// Stop Request
		// ============================================================================================
		else if (cmd.equals(REQ_INTERRUPT))
		{
			// Stop takes no lock, so it reaches the query manager even while a getData request
			// still holds dbAccessSync.
			aqm.interrupt();
		}
	}
	
	private String getVersion()
	{
		// Stays demo when the license call fails or returns null or the module id itself; any
		// other answer, lowercased, becomes the version.
		String version = "demo";
		try
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
			String lic = (String)lms.execute("checkOpt", MODULE_ID);
			
			if (lic != null && !lic.equals(MODULE_ID))
				version = lic.toLowerCase();
		}
		catch (SFSException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to validate module license");
		}
			
		return version;
	}
	
	private void validateRange(StatsDataRange sdr)
	{
		// DEMO VERSION
		if (getVersion().equals("demo"))
		{
			DateMidnight today = new DateMidnight(); 
			// In demo mode the earliest allowed start is midnight two days ago. For example, a
			// range that starts ten days ago at 14:00 and lasts 5 hours moves to 14:00–19:00 two
			// days ago, keeping its start hour and its length in whole hours.
			DateTime demoFrom = today.minusDays(2).toDateTime();
			
			// Check from/to date / hours
			if (sdr.mainFrom.isBefore(demoFrom))
			{
				Duration fromTo = new Duration(sdr.mainFrom, sdr.mainTo);
				
				sdr.mainFrom = demoFrom.withHourOfDay(sdr.mainFrom.getHourOfDay());
				sdr.mainTo = sdr.mainFrom.plusHours((int)fromTo.getStandardHours());
				
				// Stop at end of current day
				DateTime now = new DateTime().withHourOfDay(23);
				
				if (sdr.mainTo.isAfter(now))
					sdr.mainTo = now.withHourOfDay(sdr.mainTo.getHourOfDay());
			}
			
			// Check comparison date
			if (sdr.doCompare())
			{
				// Calculate comparison range
				Duration fromTo = new Duration(sdr.mainFrom.withHourOfDay(0), sdr.mainTo.withHourOfDay(0));
				int fromToDays = ((int)fromTo.getStandardDays()) + 1; // Add one to ensure a complete day offset
				
				// In demo mode the client's comparison range is replaced. For example, a main
				// range from Monday to Wednesday spans 2 midnights, so fromToDays is 3 and the
				// comparison becomes the previous Friday to Sunday, which does not overlap the
				// main range.
				sdr.compareFrom = sdr.mainFrom.minusDays(fromToDays);
				sdr.compareTo = sdr.mainTo.minusDays(fromToDays);
			}
		}
		
		// BASIC VERSION
		if (getVersion().equals("basic"))
			sdr.compareFrom = sdr.compareTo = null;
	}
	
	/**
	 * In the basic version only filters named zone or exception pass; any other yields null, so
	 * the query runs unfiltered. Other versions return the filter unchanged.
	 */
	private ISFSObject validateFilter(ISFSObject filter)
	{
		// BASIC VERSION
		if (getVersion().equals("basic"))
		{
			String filterName = filter.getUtfString("name");
			
			if (!filterName.equals("zone") && !filterName.equals("exception"))
				return null;
		}
		
		// OTHER VERSIONS
		return filter;
	}
	
	/**
	 * Changes params in place: in the basic version a table other than application or exceptions
	 * is removed, which makes the later containsKey("table") check false and skips the table
	 * query.
	 */
	private void validateRequest(ISFSObject params)
	{
		// BASIC VERSION
		if (getVersion().equals("basic") && params.containsKey("table"))
		{
			String viewId = params.getUtfString("table");
			
			if (!viewId.equals("application") && !viewId.equals("exceptions"))
				params.removeElement("table");
		}
	}
	
	
	private void sendError(String message, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putUtfString(RESP_ERROR, message);
		
		sendResponse(RESP_ERROR, params, recipient);
	}
	
	public void onLogAnalysisStarted(User requester) 
	{		
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("requester", requester.getName());

		// A null recipient makes the update go to every matching admin rather than only to the
		// requester.
		sendLogAnalysisStatusUpdate(outParams, null);
	}
	
	public void onLogAnalysisCompleted(User requester) 
	{
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("requester", requester.getName());
		
		try
		{
			// Info is read again so admins see the new last-entry timestamp; an SQL failure is
			// sent as error text and the notification still goes out.
			ISFSObject info = getDatabaseInfo();
			outParams.putSFSObject("info", info);
		}
		catch (SQLException e)
		{
			trace(ExtensionLogLevel.WARN, "The following exception occurred while retrieving updated database info", e);
			outParams.putUtfString("error", e.getMessage());
		}
		finally
		{
			aqm.disconnect();
		}
		
		sendLogAnalysisStatusUpdate(outParams, null);
	}
	
	private ISFSObject getDatabaseInfo() throws SQLException
	{
		String lastLogEntryTS = "";
		boolean geoLocEnabled = true;
		
		// Locked here as well because onLogAnalysisCompleted calls this without holding
		// dbAccessSync; when called from init, the lock is simply entered again.
		synchronized (dbAccessSync) 
		{
			aqm.connect();
			
			lastLogEntryTS = aqm.getLastEntryTimestamp();
			geoLocEnabled = aqm.getGeoLocationEnabledFlag();
			
			aqm.disconnect();
		}
		
		// Pack the database info
		ISFSObject info = new SFSObject();
		info.putUtfString("last", lastLogEntryTS);
		info.putBool("geo", geoLocEnabled);
		
		return info;
	}
	
	public void onLogAnalysisFailed(User requester, String error)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("error", error);
		outParams.putUtfString("requester", requester.getName());
		sendLogAnalysisStatusUpdate(outParams, null);
	}
	
	
	public void onDataProgress(User requester, int steps)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putInt("steps", steps);
		
		sendResponse(RESP_DATA_PROGRESS, outParams, requester);
	}
	
	public void onDataReady(User requester, ISFSObject data)
	{
		sendResponse(RESP_DATA_READY, data, requester);
	}
	
	private void sendLogAnalysisStatusUpdate(ISFSObject outParams, User recipient)
	{
		if (outParams == null)
			outParams = new SFSObject();
		
		// Add "running" flag to param object
		outParams.putBool("running", pm.getIsRunning());
		
		// No specific recipient
		if (recipient == null)
		{
			// Send only to Admins
			MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
			// Targets only users in the zone's AdminRoom whose "mod" value equals this module's
			// id.
			List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
			
			sendResponse(RESP_LOG_ANALYSIS_STATUS, outParams, recipients);
		}
		
		// Send to a specific client
		else
			sendResponse(RESP_LOG_ANALYSIS_STATUS, outParams, recipient);
	}
}
