package com.smartfoxserver.v2.entities.variables;

/**
 * Stand-in for the host server: a named value a user carries, seen by the other users.
 */
public interface UserVariable
{
	String getName();
	Object getValue();
	boolean isNull();
}
