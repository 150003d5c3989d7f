package com.smartfoxserver.v2.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server: one AdminTool administrator of the remote admin settings.
 */
public class AdminUser
{
	public String login = "";
	public String password = "";
	public boolean allowHalt = false;
	public List<String> disabledModules = new ArrayList<String>();
}
