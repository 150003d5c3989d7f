package com.smartfoxserver.v2.buddylist;

import java.util.List;

/**
 * Stand-in for the host server: a user's buddy list.
 */
public interface BuddyList
{
	List<Buddy> getBuddies();
}
