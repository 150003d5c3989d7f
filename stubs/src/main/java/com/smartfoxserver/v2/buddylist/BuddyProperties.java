package com.smartfoxserver.v2.buddylist;

/**
 * Stand-in for the host server: a user's buddy list properties.
 */
public class BuddyProperties
{
	public boolean inited = false;
	public boolean online = false;
	public String nickName = null;
	public String state = null;
}
