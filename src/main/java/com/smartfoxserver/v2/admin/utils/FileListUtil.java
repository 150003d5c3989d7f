/*
 * Turns a file into an SFSObject and, for a folder, calls itself on each entry, so the result
 * nests the whole tree below it; every node carries name, isDir and lastMod.
 */
package com.smartfoxserver.v2.admin.utils;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.File;

/**
 * Describes a file tree for the AdminTool's file browsers (ExtensionManager and the grid's).
 */
public class FileListUtil
{
	public ISFSObject listFiles(File file)
	{
		ISFSObject fileObj = new SFSObject();
		fileObj.putUtfString("name", file.getName());
		fileObj.putBool("isDir", file.isDirectory());
		fileObj.putLong("lastMod", file.lastModified());
		
		// A file given by a bare name, or a filesystem root, has no parent, so the key is left out
		// rather than set to null.
		if (file.getParent() != null)
			fileObj.putUtfString("parent", file.getParent());
				
		if (file.isDirectory())
		{
			ISFSArray filesArr = new SFSArray();
			File[] subfiles = file.listFiles();
			
			for (int i = 0; i < subfiles.length; i++)
			{
				filesArr.addSFSObject(listFiles(subfiles[i]));
			}
			
			fileObj.putSFSArray("files", filesArr);
		}
		else
		{
			fileObj.putLong("size", file.length());
		}
		
		return fileObj;
	}
}
