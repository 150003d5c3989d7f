package com.smartfoxserver.v2.buddylist;

/**
 * Stand-in for the host server: a variable a user shares with their buddies.
 */
public interface BuddyVariable
{
}
