package com.smartfoxserver.v2.core;

/**
 * Stand-in for the host server: the parameters a server event carries.
 */
public enum SFSEventParam
{
	ZONE, ROOM, USER, SESSION, LOGIN_NAME, LOGIN_PASSWORD, LOGIN_IN_DATA, LOGIN_OUT_DATA, VARIABLES, UPLOAD_FILE_LIST, UPLOAD_HTTP_PARAMS
}
