package com.smartfoxserver.v2.buddylist;

/**
 * Stand-in for the host server: a Zone's buddy list manager. No buddy list is kept here: an
 * active manager answers an empty list.
 */
public class SFSBuddyListManager
{
	private final boolean active;
	
	public SFSBuddyListManager(boolean active)
	{
		this.active = active;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public BuddyList getBuddyList(String ownerName)
	{
		return null;
	}
}
