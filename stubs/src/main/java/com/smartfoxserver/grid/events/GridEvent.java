package com.smartfoxserver.grid.events;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.IOException;

/**
 * Stand-in for the host server's grid service: an event sent to grid members, a command and its
 * parameters (in their binary form on the wire).
 */
public class GridEvent implements DataSerializable
{
	private String cmd;
	private ISFSObject params;
	
	public GridEvent()
	{
	}
	
	public GridEvent(String cmd, ISFSObject params)
	{
		this.cmd = cmd;
		this.params = params;
	}
	
	public ISFSObject getParams()
	{
		return params;
	}
	
	@Override
	public void writeData(ObjectDataOutput out) throws IOException
	{
		out.writeUTF(cmd);
		out.writeByteArray(params == null ? null : params.toBinary());
	}
	
	@Override
	public void readData(ObjectDataInput in) throws IOException
	{
		cmd = in.readUTF();
		byte[] data = in.readByteArray();
		params = data == null ? null : SFSObject.newFromBinaryData(data);
	}
}
