package com.smartfoxserver.v2.buddylist;

/**
 * Stand-in for the host server: one buddy in a user's buddy list.
 */
public interface Buddy
{
}
