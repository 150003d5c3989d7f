package com.smartfoxserver.v2.admin.binding;

import java.util.Map;

/**
 * One expression of a descriptor, e.g. {$BasicValue=serverSettings,field=serverName}: its name is
 * the key of the first pair, its parameters are all the pairs.
 */
public class Expression
{
	private final String name;
	private final Map<String, String> params;
	private final String literal;
	
	public Expression(String name, Map<String, String> params, String literal)
	{
		this.name = name;
		this.params = params;
		this.literal = literal;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Map<String, String> getParams()
	{
		return params;
	}
	
	public String getLiteral()
	{
		return literal;
	}
	
	@Override
	public String toString()
	{
		return literal;
	}
}
