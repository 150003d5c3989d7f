/*
 * Handles the license admin module's commands, which are read from each request and sent down one
 * of three branches. getData reads the license code and emails from the shared server settings and
 * adds license details from the LS manager when it can get them. saveData writes both values into
 * those settings, saves them and tells every user of this module in the admin room. When the code
 * is empty, saveData also removes two license files. testConn hands the check to the LS manager
 * along with the response command and the requester's name.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.SmartFoxServer;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class LicenseManagerModuleReqHandler extends BaseAdminModuleReqHandler 
{
	public static final String MODULE_ID = "LicenseManager";
	/**
	 * Besides going to the superclass, this prefix is joined with RESP_TEST_RESULT to give
	 * "licenseMan.testRes" for the LS manager.
	 */
	public static final String COMMANDS_PREFIX = "licenseMan";
	
	// Command IDs
	private final String REQ_GET_DATA			= "getData";
	private final String REQ_SAVE_DATA			= "saveData";
	private final String REQ_TEST_CONNECTION	= "testConn";
	
	private final String RESP_DATA 				= "data";
	private final String RESP_DATA_SAVED 		= "dataSaved";
	private final String RESP_TEST_RESULT		= "testRes";

	public LicenseManagerModuleReqHandler() 
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}
	
	@Override
	public void handleAdminRequest(User sender, ISFSObject params) 
	{
		// The command id sits under a reserved key; an id matching none of the three branches gets
		// no response.
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// GET DATA
		if (cmd.equals(REQ_GET_DATA))
		{
			String code = sfs.getConfigurator().getServerSettings().licenseCode;
			String emails = sfs.getConfigurator().getServerSettings().licenseEmails;
			
			// Null settings become empty strings, so the client always receives both keys.
			outParams.putUtfString("code", code == null ? "" : code);
			outParams.putUtfString("emails", emails == null ? "" : emails);
			
			// See if the LS is available and retrieve the details
			try
			{
				// If execute throws SFSException it is ignored, and the response is still sent,
				// just without the "details" array.
				ILSManager lms = SmartFoxServer.getInstance().getLSManager();
				@SuppressWarnings("unchecked")
				ArrayList<String> licDet = (ArrayList<String>)lms.execute("getDetails", null);
				outParams.putUtfStringArray("details", licDet);
			} 
			catch (SFSException e) {}
			
			sendResponse(RESP_DATA, outParams, sender);
		}
		
		// SAVE DATA
		else if (cmd.equals(REQ_SAVE_DATA))
		{
			String code = params.getUtfString("code");
			String emails = params.getUtfString("emails");
			
			// Save data to the server settings object
			sfs.getConfigurator().getServerSettings().licenseCode = code;
			sfs.getConfigurator().getServerSettings().licenseEmails = emails;
			
			try
			{
				// Save changes 
				sfs.getConfigurator().saveServerSettings(true);
				
				// Send modified data to all recipients
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				// Recipients are the users in the zone's "AdminRoom" whose "mod" variable equals
				// MODULE_ID.
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				outParams.putUtfString("code", code);
				outParams.putUtfString("emails", emails);
				outParams.putUtfString("user", sender.getName());
				
				// Unlike getData, the result goes to every matched admin and carries the sender's
				// name, so each one sees who changed the license.
				sendResponse(RESP_DATA_SAVED, outParams, recipients);
				
				// A License Code was not provided, let's delete the old licenses (if existing)
				if (code.equals(""))
				{
					File licenseFile = new File("config/license.2x");
					if (licenseFile.exists())
						licenseFile.delete();
					
					File kernelFile = new File("config/license.k");
					if (kernelFile.exists())
						kernelFile.delete();
				}
			}
			catch (IOException e) 
			{
				// A failed save is logged and reported back to the requesting user only.
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// TEST CONNECTION
		else if (cmd.equals(REQ_TEST_CONNECTION))
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
			
			try
			{
				// The LS manager receives, in this order, the extension, the full response command
				// name and the requester's name.
				Object[] data = {getParentExtension(), COMMANDS_PREFIX + "." + RESP_TEST_RESULT, sender.getName()};
				lms.execute("checkLS", data);
			} 
			catch (SFSException e) 
			{
				trace(ExtensionLogLevel.ERROR, "Unable to test the connection with the License Server; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
	}
}
