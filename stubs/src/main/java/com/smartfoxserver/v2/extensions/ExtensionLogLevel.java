package com.smartfoxserver.v2.extensions;

/**
 * Stand-in for the host server: the level of an extension's trace.
 */
public enum ExtensionLogLevel
{
	DEBUG, INFO, WARN, ERROR
}
