package com.smartfoxserver.v2.entities.data;

/**
 * Stand-in for the host server: the types an SFSObject/SFSArray value can have.
 */
public enum SFSDataType
{
	NULL, BOOL, INT, LONG, FLOAT, DOUBLE, UTF_STRING, BOOL_ARRAY, INT_ARRAY, LONG_ARRAY, UTF_STRING_ARRAY, SFS_ARRAY, SFS_OBJECT
}
