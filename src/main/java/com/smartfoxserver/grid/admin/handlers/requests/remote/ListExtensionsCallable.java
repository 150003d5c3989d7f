/*
 * Lists the files under a root directory on whichever grid member executes it, and returns them
 * wrapped in a ListExtensionsResponse. Only the root's path string crosses the wire, so the File
 * rebuilt in readData resolves against the executing member's file system, not the caller's.
 */
package com.smartfoxserver.grid.admin.handlers.requests.remote;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.smartfoxserver.v2.admin.utils.FileListUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Hazelcast Executable Callable which returns a list of files present on the remote server
 */
public class ListExtensionsCallable implements Callable<ListExtensionsResponse>, DataSerializable
{
	private File root;
	
	public ListExtensionsCallable()
	{
		// Default constructor needed for deser
	}
	
	public ListExtensionsCallable(File root)
	{
		this.root = root;
	}
	
	@Override
	public ListExtensionsResponse call() throws Exception
	{
		FileListUtil flu = new FileListUtil();
		// FileListUtil builds the listing object that the response carries back to the caller.
		return new ListExtensionsResponse(flu.listFiles(root));
	}


	@Override
	public void readData(ObjectDataInput in) throws IOException
	{
		root = new File(in.readUTF());
	}


	@Override
	public void writeData(ObjectDataOutput out) throws IOException
	{
		out.writeUTF(root.getPath());
	}
}
