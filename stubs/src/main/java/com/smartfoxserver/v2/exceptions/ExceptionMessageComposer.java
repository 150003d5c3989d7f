package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the host server: a readable report of an exception for the log.
 */
public class ExceptionMessageComposer
{
	private final Throwable error;
	private String description = "";
	private String possibleCauses = "";
	
	public ExceptionMessageComposer(Throwable error)
	{
		this.error = error;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setPossibleCauses(String possibleCauses)
	{
		this.possibleCauses = possibleCauses;
	}
	
	@Override
	public String toString()
	{
		return error + "\n\tDescription: " + description + (possibleCauses.equals("") ? "" : "\n\tPossible causes: " + possibleCauses);
	}
}
