/*
 * Handles the admin panel's license-settings requests, choosing a branch by the command id in the
 * request parameters; a command matching none of the four branches is ignored and gets no reply. A
 * get request returns the stored license code, notification emails and max-CCU alert flag from the
 * server settings, plus the license manager's details when it supplies them. A save request writes
 * those three settings, persists the configuration and broadcasts the new values to admins viewing
 * this module. Test and refresh requests are handed to the license manager, and this method sends
 * no reply itself unless that call throws.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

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
	/**
	 * Besides naming the module to the base handler, this id is matched against each admin user's
	 * "mod" value to choose who receives save broadcasts.
	 */
	public static final String MODULE_ID = "LicenseManager";
	private static final String COMMANDS_PREFIX = "licenseMan";
	
	private final String REQ_GET_DATA = "getData";
	private final String REQ_SAVE_DATA = "saveData";
	private final String REQ_TEST_CONNECTION = "testConn";
	private final String REQ_REFRESH_LICENSE = "refreshLic";
	
	private final String RESP_DATA = "data";
	private final String RESP_DATA_SAVED = "dataSaved";
	private final String RESP_TEST_RESULT = "testRes";	

	public LicenseManagerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_DATA))
		{
			String code = sfs.getConfigurator().getServerSettings().licenseCode;
			String emails = sfs.getConfigurator().getServerSettings().licenseEmails;
			boolean maxCcuAlert = sfs.getConfigurator().getServerSettings().maxCcuAlert;
			
			// Unset settings are sent as empty strings, so the response always carries both string
			// keys.
			outParams.putUtfString("code", code == null ? "" : code);
			outParams.putUtfString("emails", emails == null ? "" : emails);
			outParams.putBool("alert", maxCcuAlert);
			
			try
			{
				ILSManager lms = SmartFoxServer.getInstance().getLSManager();
				// If the license manager throws, the response is still sent, only without the
				// "details" array.
				ArrayList<String> licDet = (ArrayList<String>)lms.execute("getDetails", null);
				outParams.putUtfStringArray("details", licDet);
			}
			catch (SFSException e) { /* no lic info */ }
			
			sendResponse(RESP_DATA, outParams, sender);
		}
		else if (cmd.equals(REQ_SAVE_DATA))
		{
			String code = params.getUtfString("code");
			String emails = params.getUtfString("emails");
			boolean maxCcuAlert = params.getBool("alert");
			
			// The settings are changed in memory before the save, so they stay changed even when
			// writing the file fails.
			sfs.getConfigurator().getServerSettings().licenseCode = code;
			sfs.getConfigurator().getServerSettings().licenseEmails = emails;
			sfs.getConfigurator().getServerSettings().maxCcuAlert = maxCcuAlert;
			
			try
			{
				sfs.getConfigurator().saveServerSettings(true);
				
				MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, MODULE_ID);
				// Recipients are the users in the zone's "AdminRoom" whose "mod" equals this
				// module's id, so every admin with this module open, the sender included if
				// viewing it, learns of the change and who made it.
				List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName("AdminRoom").getUserList(), expr, 0);
				
				outParams.putUtfString("code", code);
				outParams.putUtfString("emails", emails);
				outParams.putBool("alert", maxCcuAlert);
                outParams.putUtfString("user", sender.getName());
				sendResponse(RESP_DATA_SAVED, outParams, recipients);
				
				// An empty license code removes the stored license files
				if (code.equals(""))
				{
					// The files are removed only after the settings are saved and broadcast; a
					// failed save skips this block.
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
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_TEST_CONNECTION))
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
		
			try
			{
				// The manager gets the extension, the reply command "licenseMan.testRes" and the
				// requester's name, so any result reaches the client under that command rather
				// than from this method.
				Object[] data = new Object[] {getParentExtension(), COMMANDS_PREFIX + ".testRes", sender.getName()};
				lms.execute("checkLS", data);
			}
			catch (SFSException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to test the connection with the License Server; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		else if (cmd.equals(REQ_REFRESH_LICENSE))
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
		
			try
			{
				// The reply command here is "licenseMan.data", the same one a get request is
				// answered with, so refreshed details arrive in the same form as a normal data
				// response.
				Object[] data = new Object[] {getParentExtension(), COMMANDS_PREFIX + ".data", sender.getName()};
				lms.execute("refresh", data);
			}
			catch (SFSException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to refresh the license; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
	}
}
