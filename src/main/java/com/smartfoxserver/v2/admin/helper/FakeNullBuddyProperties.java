package com.smartfoxserver.v2.admin.helper;

import com.smartfoxserver.v2.buddylist.BuddyVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for buddy properties when the buddy list is off, so the caller still gets every field
 * with an empty value.
 */
public class FakeNullBuddyProperties
{
	public boolean inited = false;
	public boolean online = false;
	public String nickName = null;
	public String state = null;
	
	public List<BuddyVariable> getVariables()
	{
		return new ArrayList<>();
	}
}
