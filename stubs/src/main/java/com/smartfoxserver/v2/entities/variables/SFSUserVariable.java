package com.smartfoxserver.v2.entities.variables;

/**
 * Stand-in for the host server: a user variable; a null value removes the variable.
 */
public class SFSUserVariable implements UserVariable
{
	private final String name;
	private final Object value;
	
	public SFSUserVariable(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
	
	@Override public String getName() { return name; }
	@Override public Object getValue() { return value; }
	@Override public boolean isNull() { return value == null; }
	
	@Override
	public String toString()
	{
		return name + "=" + value;
	}
}
