package com.smartfoxserver.v2.api;

/**
 * Stand-in for the host server: gives out the server API.
 */
public class APIManager
{
	private final ISFSApi sfsApi = new SFSApi();
	
	public ISFSApi getSFSApi()
	{
		return sfsApi;
	}
}
