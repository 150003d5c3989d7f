package com.smartfoxserver.grid.service;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.service.storage.rdbms.ExtensionData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the host server's grid service: installs a group's extensions from the grid
 * database into extensions/, with a file that records the installed version.
 */
public class GridExtensionInitializer
{
	public static String getExtVersioningFileName(String extensionName)
	{
		return "extensions/" + extensionName + ".version";
	}
	
	public List<ExtensionData> getExtensions(int groupType, String groupName)
	{
		EntityManager em = SFSGrid.manager().getNewEntityManager();
		
		try
		{
			TypedQuery<ExtensionData> q = em.createQuery("SELECT ext FROM ExtensionData ext WHERE ext.groupType=:groupType" + (groupType != 0 ? " AND ext.groupName=:groupName" : ""), ExtensionData.class);
			q.setParameter("groupType", groupType);
			if (groupType != 0)
				q.setParameter("groupName", groupName);
			return q.getResultList();
		}
		finally
		{
			em.close();
		}
	}
	
	/**
	 * Unzips the extension of the node's group into extensions/ (the zip holds the extension's
	 * folder) and records its version.
	 */
	public void initExtension(int groupType, String groupName, String extensionName) throws IOException
	{
		ExtensionData data = null;
		
		for (ExtensionData ext : getExtensions(groupType, groupName))
		{
			if (ext.extensionName.equals(extensionName))
				data = ext;
		}
		
		if (data == null)
			throw new IOException("Extension '" + extensionName + "' is not in the grid database for this node's group");
		
		Path root = new File("extensions").toPath().toAbsolutePath().normalize();
		
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data.zipFile)))
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				Path target = root.resolve(entry.getName()).normalize();
				
				if (!target.startsWith(root))
					throw new IOException("Zip entry outside the extensions folder: " + entry.getName());
				
				if (entry.isDirectory())
					Files.createDirectories(target);
				else
				{
					Files.createDirectories(target.getParent());
					Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		
		FileUtils.writeStringToFile(new File(getExtVersioningFileName(extensionName)), String.valueOf(data.version), "UTF-8");
	}
}
