package com.smartfoxserver.v2.buddylist;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server: a user's buddy list properties.
 */
public class BuddyProperties
{
	public boolean inited = false;
	public boolean online = false;
	public String nickName = null;
	public String state = null;
	
	public List<BuddyVariable> getVariables()
	{
		return new ArrayList<BuddyVariable>();
	}
}
