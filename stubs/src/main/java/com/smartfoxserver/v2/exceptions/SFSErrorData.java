package com.smartfoxserver.v2.exceptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server: an error code and the parameters of its message.
 */
public class SFSErrorData
{
	private final SFSErrorCode code;
	private final List<String> params = new ArrayList<String>();
	
	public SFSErrorData(SFSErrorCode code)
	{
		this.code = code;
	}
	
	public void addParameter(String parameter)
	{
		params.add(parameter);
	}
	
	public SFSErrorCode getCode()
	{
		return code;
	}
	
	public List<String> getParams()
	{
		return params;
	}
	
	@Override
	public String toString()
	{
		return code + (params.isEmpty() ? "" : " " + params);
	}
}
