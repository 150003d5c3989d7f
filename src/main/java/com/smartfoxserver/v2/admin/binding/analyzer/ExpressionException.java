/*
 * Checked exception that analyzers and parse throw when an expression fails.
 */
package com.smartfoxserver.v2.admin.binding.analyzer;

public class ExpressionException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public ExpressionException(String message)
	{
		super(message);
	}
}
