package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.v2.exceptions.SFSException;

/**
 * Stand-in for the host server: the licence service.
 */
public interface ILSManager
{
	Object execute(String command, Object params) throws SFSException;
}
