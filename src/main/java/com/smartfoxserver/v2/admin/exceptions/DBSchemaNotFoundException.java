/*
 * SQLException subtype built from either a message or a wrapped cause, with no SQL state or error
 * code.
 */
package com.smartfoxserver.v2.admin.exceptions;

import java.sql.SQLException;

public class DBSchemaNotFoundException extends SQLException
{
	public DBSchemaNotFoundException(String message)
	{
		super(message);
	}
	
	public DBSchemaNotFoundException(Throwable cause)
	{
		super(cause);
	}
}
