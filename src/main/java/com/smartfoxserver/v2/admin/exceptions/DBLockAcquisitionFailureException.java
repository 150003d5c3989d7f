/*
 * SQLException subtype whose only constructor keeps just the given cause.
 */
package com.smartfoxserver.v2.admin.exceptions;

import java.sql.SQLException;

public class DBLockAcquisitionFailureException extends SQLException
{
	public DBLockAcquisitionFailureException(Throwable cause)
	{
		super(cause);
	}
}
