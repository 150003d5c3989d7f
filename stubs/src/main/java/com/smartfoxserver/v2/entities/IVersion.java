package com.smartfoxserver.v2.entities;

/**
 * Stand-in for the host server: the server's version string.
 */
public interface IVersion
{
	String get();
}
