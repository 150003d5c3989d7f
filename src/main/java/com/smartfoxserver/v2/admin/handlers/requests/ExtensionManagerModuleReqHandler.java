/*
 * Manages files under the "extensions" folder, relative to the working directory, and reloads zone
 * extensions on request. Each request first checks the module lock and only replies "lock" while
 * it is set. Any client path must start with "extensions" plus the separator and pass
 * isInExtFolder, which accepts only paths strictly inside that folder once they are normalized.
 * Folder creation, deletion and uploads notify all module users through getModuleUsers. Errors
 * from these actions go only to the requester through sendExtActionError. Uploads arrive in
 * onFilesUploaded as temp files that are copied to the requested folder and then deleted.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.admin.utils.FileListUtil;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.extensions.ISFSExtension;
import com.smartfoxserver.v2.util.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ExtensionManagerModuleReqHandler extends BaseAdminModuleReqHandler implements IFileManagerModuleReqHandler
{
	public static final String MODULE_ID = "ExtensionManager";
	public static final String COMMANDS_PREFIX = "extensionMan";
	
	// Command IDs
	private final String REQ_INIT 			 	= "init";
	private final String REQ_GET_EXTENSIONS	 	= "getExtensions";
	private final String REQ_CREATE_FOLDER	 	= "createFolder";
	private final String REQ_DELETE_FILES	 	= "deleteExtFiles";
	private final String REQ_RELOAD_EXTENSIONS	= "reloadExt";
	
	private final String RESP_LOCKED 		 	= "lock";
	private final String RESP_INIT 			 	= "init";
	private final String RESP_EXTENSIONS 		= "extensions";
	private final String RESP_FILE_ADDED	 	= "fileAdded";
	private final String RESP_FILES_DELETED 	= "filesDeleted";
	private final String RESP_ERROR 		 	= "error";

	// Module constants 
	private static final String EXT_FOLDER_NAME		= "extensions";
	private static final String LIB_FOLDER_NAME		= "__lib__";
	/**
	 * The name of the file whose presence locks the module; the warnings place it in the config
	 * folder.
	 */
	private static final String MODULE_LOCK_FILE	= "UploadsLock.txt";
	
	public ExtensionManagerModuleReqHandler() 
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params) 
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// Check if the module has been locked via the lock file in the config folder
		if (isModuleLocked())
		{
			trace(ExtensionLogLevel.WARN, "Module access prevented; remove file config/" + MODULE_LOCK_FILE + " to allow module usage");
			sendResponse(RESP_LOCKED, outParams, sender);
			return;
		}
		
		// INIT
		if (cmd.equals(REQ_INIT))
		{
			ServerSettings.WebServerSettings wss = sfs.getConfigurator().getServerSettings().webServer;
			
			// The port, folder names and platform separator are sent so the client can build paths
			// that pass the prefix checks used below.
			outParams.putInt("httpPort", wss.getHttpPort());
			outParams.putUtfString("ext", EXT_FOLDER_NAME);
			outParams.putUtfString("lib", LIB_FOLDER_NAME);
			outParams.putUtfString("sep", File.separator);
			
			sendResponse(RESP_INIT, outParams, sender);
		}
		
		// GET EXTENSIONS
		else if (cmd.equals(REQ_GET_EXTENSIONS))
		{
			File mainExtFolder = new File(EXT_FOLDER_NAME);
			ISFSObject extensions = new FileListUtil().listFiles(mainExtFolder);
			
			outParams.putSFSObject(RESP_EXTENSIONS, extensions);
			sendResponse(RESP_EXTENSIONS, outParams, sender);
		}
		
		// CREATE FOLDER
		if (cmd.equals(REQ_CREATE_FOLDER))
		{
			String newFolderPath = params.getUtfString("folder");
			String prefix = EXT_FOLDER_NAME + File.separator;
			
			// Both checks are needed: "extensions/../config" passes the prefix test but normalizes
			// to <cwd>/config, which is outside <cwd>/extensions, so isInExtFolder rejects it.
			if (!newFolderPath.startsWith(prefix) || !isInExtFolder(new File(newFolderPath)))
			{
				sendUnexpectedError("Unable to create target folder: invalid name or path", sender);
				return;
			}
			
			try
			{
				File newfolder = new File(newFolderPath);
				
				// Synchronize on this instance
				// avoid problems with multiple folders created at the same time
				synchronized (this)
				{
					// The existence check and mkdir share one lock, so if two requests for the
					// same name arrive together, the second finds it existing and gets an error.
					if (newfolder.exists())
						throw new IOException("a " +  (newfolder.isDirectory() ? "folder" : "file") + " with the same name already exists");	

					// mkdir creates only the last path element, so the parent folder must already
					// exist.
					newfolder.mkdir();
				}
				
				sendFileAddedNotification(outParams, newfolder, false, sender.getName());
			}
			catch (Exception e)
			{
				String msg = "Unable to create folder; the following error was reported: '" + e.getMessage() + "'";
				sendExtActionError(msg, sender);
			}
		}
		
		// DELETE FILES
		if (cmd.equals(REQ_DELETE_FILES))
		{
			ISFSArray delFiles = params.getSFSArray("files");
			
			try
			{
				// Synchronize on this instance
				// avoid problems with locked directories
				synchronized (this)
				{
					// Entries that fail the prefix or containment test, or that don't exist, are
					// skipped silently rather than reported.
					for (int i = 0; i < delFiles.size(); i++)
					{
						String filename = delFiles.getUtfString(i);
						
						// Skip files that are outside of our allowed folder
						if (!filename.startsWith(EXT_FOLDER_NAME + File.separator)) 
							continue;
						
						File file = new File(filename);
						if (!isInExtFolder(file))
							continue;
						
						if (file.exists())
						{
							// deleteDirectory removes the folder recursively, together with all of
							// its contents.
							if (file.isDirectory()) FileUtils.deleteDirectory(file);
							else file.delete();
						}
					}
				}
				
				// The reply echoes the full requested list, including any entries that were
				// skipped.
				outParams.putSFSArray("files", delFiles);
				outParams.putUtfString("user", sender.getName());				
				
				// Notify all Admins in the AdminRoom
				sendResponse(RESP_FILES_DELETED, outParams, getModuleUsers());

			}
			catch (Exception e)
			{
				// An exception stops the loop partway, and files deleted before it stay deleted.
				String msg = "Unable to delete one or more Extension files; the following error was reported: '" + e.getMessage() + "'";
				sendExtActionError(msg, sender);
			}
		}
		
		// RELOAD EXTENSION
		if (cmd.equals(REQ_RELOAD_EXTENSIONS))
		{
			// Each zone's extension whose name appears in the list is reloaded; this branch sends
			// no response.
			Collection<String> extensions = params.getUtfStringArray("extensions");
			List<Zone> zones = sfs.getZoneManager().getZoneList();
			
			for (Zone zone : zones)
			{
				ISFSExtension extension = zone.getExtension();
				if (extension != null)
				{
					for (String extName : extensions)
					{
						if (extName.equals(extension.getName()))
							sfs.getExtensionManager().reloadExtension(extension);
					}
				}
			}
		}
	}
	
	/**
	 * Lists the new file or folder and adds its parent path, the upload flag and the user name,
	 * then broadcasts the result to all module users.
	 */
	private void sendFileAddedNotification(ISFSObject params, File file, boolean isUpload, String userName)
	{
		ISFSObject fileObj = new FileListUtil().listFiles(file);

		// Build response params
		params.putSFSObject("file", fileObj);
		params.putUtfString("parent", file.getParent());
		params.putBool("isUpload", isUpload);
		params.putUtfString("user", userName);
		
		// Notify all Admins in the AdminRoom
		sendResponse(RESP_FILE_ADDED, params, getModuleUsers());
	}
	
	@Override
	public void onFilesUploaded(User uploader, List<UploadedFile> uploadedFiles, Map<String, String> httpParams) 
	{
		// The destination folder comes from the "__target" HTTP parameter and goes through the
		// same prefix and containment checks as createFolder.
		String targetPath = httpParams.get("__target");
		
		if (targetPath == null)
		{
			trace(ExtensionLogLevel.ERROR, "File uploading attempted to null target folder");
			return;
		}
		
		// Check that the targetPath parent is valid
		if (!targetPath.startsWith(EXT_FOLDER_NAME + File.separator) || !isInExtFolder(new File(targetPath)))
		{
			trace(ExtensionLogLevel.ERROR, "File uploading attempted to invalid target folder '" + targetPath +"'");
			return;
		}
		
		// Move files to the desired folder
		for (UploadedFile uf : uploadedFiles)
		{
			File tempFile = new File(uf.getTempFilePath());
			
			try 
			{
				// The lock is checked for each file, so a lock file created during a batch stops
				// the files that remain.
				if (!isModuleLocked())
				{
					// The original file name is appended to the checked folder and the result is
					// checked again, because the name itself could contain "..".
					File targetFile = new File(targetPath + File.separator + uf.getOriginalName()); 
					
					if (isInExtFolder(targetFile))
					{
						// FileUtils.copyFile replaces an existing file of the same name.
						FileUtils.copyFile(tempFile, targetFile);
						
						sendFileAddedNotification(new SFSObject(), targetFile, true, uploader.getName());
					}
					else
						trace(ExtensionLogLevel.ERROR, "File uploading attempted to invalid target file '" + targetFile.getPath() + "'");
				}
				else
					trace(ExtensionLogLevel.WARN, "Extension file upload prevented; remove file config/" + MODULE_LOCK_FILE + " to enable uploads");
			} 
			catch (IOException e) 
			{
				String msg = "Unable to move uploaded file '" + uf.getOriginalName() + "' to the target folder; the following error was reported: '" + e.getMessage() + "'";
				sendExtActionError(msg, uploader);
			}
			finally
			{
				// Delete temp file
				FileUtils.deleteQuietly(tempFile);
			}
		}
	}
	
	/**
	 * Relative paths resolve against the working directory. "extensions/Foo/a.jar" returns true,
	 * while "extensions" itself returns false, so the root folder can never be deleted or used as
	 * an upload target. A path the platform cannot parse returns false.
	 */
	private boolean isInExtFolder(File file)
	{
		try
		{
			Path base = new File(EXT_FOLDER_NAME).toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}
	
	/**
	 * Generic error handling
	 * You can invoke this method to report an error. The error is logged and
	 * the message is sent to the recipient
	 * 
	 * @param errorMsg	 message that describes the error
	 * @param recipient	 the User who should receive this message
	 */
    private void sendExtActionError(String errorMsg, User recipient)
    {
		// The error is logged, then sent only to the given user under the "error" key.
		trace(ExtensionLogLevel.ERROR, errorMsg);
		
		ISFSObject outParams = new SFSObject();
		outParams.putUtfString("error", errorMsg);
		
		sendResponse(RESP_ERROR, outParams, recipient);
    }
}
