/*
 * Receives the License Manager admin module's client requests and picks a branch by comparing the
 * "__[[REQUEST_ID]]__" string with three request names; none of the branches does any work or
 * sends a reply, so every request ends without a response.
 */
package com.smartfoxserver.v2.admin.handlers;

import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.Instantiation.InstantiationMode;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;

@MultiHandler
@Instantiation(InstantiationMode.SINGLE_INSTANCE)
public class LicenseManagerModuleReqHandler extends BaseAdminModuleReqHandler
{
    public static final String MODULE_ID = "LicenseManager";
    /**
     * Passed to the base class, which puts it in front of every response command, so a reply named
     * "data" would go out as "licenseMan.data".
     */
    public static final String COMMANDS_PREFIX = "licenseMan";
    
    // Requests
    private final String REQ_GET_DATA = "getData";
    private final String REQ_SAVE_DATA = "saveData";
    private final String REQ_TEST_CONNECTION = "testConn";
    
    
    // Responses
    private final String RESP_DATA = "data";
    private final String RESP_DATA_SAVED = "dataSaved";
    private final String RESP_TEST_RESULT = "testResult";

    public LicenseManagerModuleReqHandler()
    {
        super(COMMANDS_PREFIX);
    }

	@Override
	public void handleClientRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        
        // The match is exact and case-sensitive; a command that matches none of the names falls
        // through every branch and is ignored.
        if (cmd.equals(REQ_GET_DATA))
        {
            // Not implemented
        }
        
        else if (cmd.equals(REQ_SAVE_DATA))
        {
            // Not implemented
        }
        
        else if (cmd.equals(REQ_TEST_CONNECTION))
        {
            // Not implemented
        }
	}
}
