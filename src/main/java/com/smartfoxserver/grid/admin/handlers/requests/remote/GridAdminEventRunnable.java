/*
 * Carries an admin extension command and its parameters, along with the sending administrator's
 * session hash and name, to a grid node, where run() delivers it to the admin clients of one
 * module. The constructor captures the sender on the originating node. writeData and readData move
 * the four strings after the base GridEvent fields, so both sides must keep the same order. On the
 * receiving node, run() picks the users in the admin zone's AdminRoom whose mod value equals the
 * module ID and sends them the command as an extension response.
 */
package com.smartfoxserver.grid.admin.handlers.requests.remote;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.smartfoxserver.grid.events.GridEvent;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.api.ISFSApi;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.entities.match.MatchExpression;
import com.smartfoxserver.v2.entities.match.StringMatch;

import java.io.IOException;
import java.util.List;

public class GridAdminEventRunnable extends GridEvent implements Runnable
{
	// Properties
	private String adminToken;
	private String adminName;
	private String adminModuleId;	
	private String extCommand;
	
	/**
	 * Default constructor, needed for Hazelcast DS
	 */
	public GridAdminEventRunnable()
	{
		super();
	}
	
	
	public GridAdminEventRunnable(User administrator, String adminModuleId, String extCommand, SFSObject params)
	{
		super(extCommand, params);
		
		// The administrator must have a session here, because its hash ID travels as adminToken.
		this.adminToken = administrator.getSession().getHashId();
		this.adminName = administrator.getName();
		this.adminModuleId = adminModuleId;
		this.extCommand = extCommand;
	}


	@Override
	public void run()
	{
		// Find the admin modules and forward to clients
		ISFSApi sfsApi = SmartFoxServer.getInstance().getAPIManager().getSFSApi();
		Zone adminZone = SmartFoxServer.getInstance().getZoneManager().getZoneByName("--=={{{ AdminZone }}}==--");
		
		// Filter users
		MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, adminModuleId);
		List<User> recipients = sfsApi.findUsers(adminZone.getRoomByName("AdminRoom").getUserList(), expr, 0);
		
		// With no matching admin users the event is dropped without sending anything.
		if (recipients.size() > 0)
		{
			ISFSObject outParams = new SFSObject();
			outParams.putUtfString("adminToken", adminToken);
			outParams.putUtfString("adminName", adminName);
			
			// The nested params object is added only when the event was built with one, so
			// receiving clients must allow it to be absent.
			if (super.getParams() != null)
				outParams.putSFSObject("params", super.getParams());
				
			sfsApi.sendExtensionResponse(extCommand, outParams, recipients, null, false);
		}
	}
	
	
	/*
	 * Hazelcast Serialization
	 ******************************************/
	
	@Override
	public void writeData(ObjectDataOutput out) throws IOException 
	{
		super.writeData(out);
		out.writeUTF(adminToken);
		out.writeUTF(adminName);
		out.writeUTF(adminModuleId);
		out.writeUTF(extCommand);
	}
	
	
	@Override
	public void readData(ObjectDataInput in) throws IOException 
	{
		// Fields are read in the exact order writeData wrote them; reordering either side alone
		// would assign the strings to the wrong fields.
		super.readData(in);
		adminToken = in.readUTF();
		adminName = in.readUTF();
		adminModuleId = in.readUTF();
		extCommand = in.readUTF();
	}
}
