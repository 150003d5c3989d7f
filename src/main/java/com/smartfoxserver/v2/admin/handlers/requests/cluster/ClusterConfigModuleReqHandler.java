package com.smartfoxserver.v2.admin.handlers.requests.cluster;

import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * The AdminTool's ClusterConfigurator module. Nothing in this code base tells which commands it takes, so it is
 * listed at login and takes none.
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ClusterConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "ClusterConfigurator";
	public static final String COMMANDS_PREFIX = "clusterConfig";
	
	public ClusterConfigModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}
	
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
	}
}
