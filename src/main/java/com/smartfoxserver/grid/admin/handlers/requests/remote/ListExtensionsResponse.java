/*
 * Wraps a listing object so it can travel between grid members as a Hazelcast DataSerializable.
 * writeData stores the object as one byte array from toBinary, and readData rebuilds a new object
 * from those bytes with newFromBinaryData.
 */
package com.smartfoxserver.grid.admin.handlers.requests.remote;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.IOException;

/**
 * Contains the file list 
 */
public class ListExtensionsResponse implements DataSerializable
{
	private ISFSObject listObj;
	
	public ListExtensionsResponse()
	{
		// Default constructor needed for deser
	}
	
	public ListExtensionsResponse(ISFSObject listObj)
	{
		this.listObj = listObj;
	}
	
	public ISFSObject getExtensionsList()
	{
		return listObj;
	}
	
	@Override
	public void readData(ObjectDataInput in) throws IOException 
	{
		listObj = SFSObject.newFromBinaryData(in.readByteArray());
	}

	@Override
	public void writeData(ObjectDataOutput out) throws IOException
	{
		out.writeByteArray(listObj.toBinary());
	}
}
