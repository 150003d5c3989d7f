package com.smartfoxserver.grid.admin.handlers.requests;

import com.smartfoxserver.grid.SFSGrid;
import com.smartfoxserver.grid.admin.handlers.requests.remote.GridAdminEventRunnable;
import com.smartfoxserver.grid.admin.handlers.requests.remote.ListExtensionsCallable;
import com.smartfoxserver.grid.admin.handlers.requests.remote.ListExtensionsResponse;
import com.smartfoxserver.grid.admin.helper.GroupHelper;
import com.smartfoxserver.grid.admin.tasks.DeleteExtensionTask;
import com.smartfoxserver.grid.admin.tasks.DeployExtensionTask;
import com.smartfoxserver.grid.admin.tasks.ReloadExtensionTask;
import com.smartfoxserver.grid.model.IGridNode;
import com.smartfoxserver.grid.service.storage.rdbms.ExtensionData;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.IFileManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.utils.FileListUtil;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.grid.IGridManager;
import com.smartfoxserver.v2.util.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.EntityManager;
import javax.persistence.Query;


/**
 * Handles requests from the Grid Extension Manager panel.
 */
@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class GridExtensionManagerModuleReqHandler extends BaseAdminModuleReqHandler implements IFileManagerModuleReqHandler
{
	public static final String MODULE_ID = "GridExtensionManager";
	private static final String COMMANDS_PREFIX = "gridExtensionMan";

	private final String REQ_INIT = "init";
	private final String REQ_GET_GROUPS = "getGroups";
	private final String REQ_GET_EXTENSIONS = "getExtensions";
	private final String REQ_DELETE_EXTENSION = "deleteExt";
	private final String REQ_RELOAD_EXTENSION = "reloadExt";

	private final String RESP_INIT = "init";
	private final String RESP_GROUPS = "groups";
	private final String RESP_EXTENSIONS = "extensions";
	private final String RESP_DEPLOY_ERROR = "deployError";
	private final String RESP_DEPLOY_PROGRESS = "deployProgress";
	private final String RESP_EXTENSION_ADDED = "extAdded";
	private final String RESP_DELETE_ERROR = "deleteError";
	private final String RESP_DELETE_PROGRESS = "deleteProgress";
	private final String RESP_EXTENSION_DELETED = "extDeleted";
	private final String RESP_RELOAD_PROGRESS = "reloadProgress";
	private final String RESP_EXTENSION_RELOADED = "extReloaded";

	private final IGridManager gridManager;
	private final GroupHelper groupHelper;



	public GridExtensionManagerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);

		this.gridManager = SFSGrid.manager();
		this.groupHelper = new GroupHelper();
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getUtfString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();


		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

		// Each branch sends its own response; an unrecognised command gets none.
		if (cmd.equals(REQ_INIT))
		{
			ServerSettings.WebServerSettings settings = sfs.getConfigurator().getServerSettings().webServer;
			outParams.putInt("httpPort", settings.getHttpPort());

			// Folder names the client needs to build upload and listing paths.
			outParams.putUtfString("ext", "extensions");
			outParams.putUtfString("lib", "__lib__");
			sendResponse(RESP_INIT, outParams, sender);
		}

		else if (cmd.equals(REQ_GET_GROUPS))
		{
			sendGroupsToClient(sender);
		}

		else if (cmd.equals(REQ_GET_EXTENSIONS))
		{
			// First let's check if we can use the service directly on this node
			int groupType = params.getInt("gType");
			String groupName = params.getUtfString("gName");

			boolean useLocalMember = false;

			// The local node can only answer for its own group type; for an App Group the group
			// names must also match.
			if (gridManager.getLocalNode().getType() == groupType)
			{
				// Now if this is the Lobby we can use the local node
				if (groupType == 0)
					useLocalMember = true;

				// If it's an App Group let's check the group name
				else if (groupName != null && groupName.equals(gridManager.getLocalNode().getGroup()))
					useLocalMember = true;
			}

			// Let's get the extensions files list
			ISFSObject extensions = null;
			// This relative path is resolved against the working directory of whichever node lists
			// the files.
			File mainExtFolder = new File("extensions"); // defaults to the standard folder

			// If the Group is the same and type of the local node, we just list our files
			if (useLocalMember)
			{
				FileListUtil flu = new FileListUtil();
				extensions = flu.listFiles(mainExtFolder);
			}

			// We need to get the extensions file list from a remote node in the designated group
			else
			{
				// First let's get a node belonging to the requested App Group
				List<IGridNode> nodes;

				if (groupType == 0)
					nodes = gridManager.getLobbyNodes();
				else
					nodes = gridManager.getAppNodesByGroup(groupName);

				// With no node in the group the response is still sent, just without the
				// extensions key.
				if (nodes != null && !nodes.isEmpty())
				{
					// Every node in a group is taken to hold the same files, so the first one is
					// asked.
					IGridNode node = nodes.get(0);

					try
					{
						// Create a callable that returns the list of extension files
						Callable<ListExtensionsResponse> callable = new ListExtensionsCallable(mainExtFolder);

						// Call and wait for the response
						Future<ListExtensionsResponse> resultFuture = gridManager.getExecutor().submitToMember(callable, node.getMember());

						// Get the response without timeout
						extensions = resultFuture.get().getExtensionsList();
					}
					catch (InterruptedException | ExecutionException e)
					{
						// On failure extensions stays null and the client gets a response with no
						// file list.
						trace(ExtensionLogLevel.WARN, "Unable to retrieve Extension files list from node " + node.toString(), e);
					}
				}

			}

			if (extensions != null)
				outParams.putSFSObject(RESP_EXTENSIONS, extensions);

			sendResponse(RESP_EXTENSIONS, outParams, sender);
		}

		else if (cmd.equals(REQ_DELETE_EXTENSION))
		{
			int groupType = params.getInt("gType");
			String groupName = params.getUtfString("gName");
			String extensionName = params.getUtfString("extName");

			try
			{
				// Delete the extension on the datastore first, if something goes wrong we don't touch the nodes
				removeExtensionFromDatastore(groupType, groupName, extensionName);

				// Now let's get the grid nodes in the relevant group
				List<IGridNode> nodes;

				if (groupType == 0)
					nodes = gridManager.getLobbyNodes();
				else
					nodes = gridManager.getAppNodesByGroup(groupName);

				// Prepare the response Progress Object here
				int cnt = 1;

				// Go through the nodes and tell them to remove the extension
				for (IGridNode node : nodes)
				{
					// Grid node could have self destructed in the meantime
					if (node == null || node.getMember() == null)
						continue;

					// Update visual keepers
					outParams.putInt("count", cnt++);
					// The total includes null or memberless nodes that get skipped, so the final
					// count can fall short of it.
					outParams.putInt("total", nodes.size());
					// Each progress message names only its own node's failure
					outParams.removeElement("fail");

					// Let's remove the extension from this node
					try
					{
						// Create the Task
						DeleteExtensionTask task = new DeleteExtensionTask(extensionName);

						// Send to the node
						// We need to await for this task to be completed before sending the next message
						Future<?> future = gridManager.getExecutor().submitToMember(task, node.getMember());
						future.get(); // no timeout
					}
					catch (Exception e)
					{
						// We can't abort the process, instead we need to inform the client about the failure
						outParams.putUtfString("fail", node.getNodeName());

						ExceptionMessageComposer emc = new ExceptionMessageComposer(e);
						emc.setDescription("Extension couldn't be deleted from node " + node.getNodeName() + " due to the above exception");
						emc.setPossibleCauses("The node was halted, or an execution error occurred in the task responsible of the Extension removal");

						trace(ExtensionLogLevel.WARN, emc.toString());
					}

					// Update client
					sendResponse(RESP_DELETE_PROGRESS, outParams, sender);
				}

				// Send the final event to all modules: Extension has been deleted
				SFSObject eventParams = new SFSObject();
				eventParams.putInt("gType", groupType);
				eventParams.putUtfString("gName", groupName);
				eventParams.putUtfString("extName", extensionName);

				Runnable gridAdminEvent = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_EXTENSION_DELETED),
						eventParams);

				// Every member receives this event, so admin modules across the whole grid learn
				// that the extension was removed.
				gridManager.getExecutor().executeOnAllMembers(gridAdminEvent);

			}
			catch (Exception e)
			{
				// Looks like something didn't work - inform client
				trace(ExtensionLogLevel.ERROR, e);
				e.printStackTrace();

				// Send the error to the client
				outParams.putUtfString("error", e.getMessage());
				sendResponse(RESP_DELETE_ERROR, outParams, sender);
			}
		}

		if (cmd.equals(REQ_RELOAD_EXTENSION))
		{
			int groupType = params.getInt("gType");
			String groupName = params.getUtfString("gName");
			String extensionName = params.getUtfString("extName");

			// Now let's get the grid nodes in the relevant group
			List<IGridNode> nodes;

			if (groupType == 0)
				nodes = gridManager.getLobbyNodes();
			else
				nodes = gridManager.getAppNodesByGroup(groupName);

			// Prepare the response Progress Object here
			int cnt = 1;

			// Go through the nodes and tell them to reload the extension
			for (IGridNode node : nodes)
			{
				// Grid node could have self destructed in the meantime
				if (node == null || node.getMember() == null)
					continue;

				// Update visual keepers
				outParams.putInt("count", cnt++);
				outParams.putInt("total", nodes.size());
				// Each progress message names only its own node's failure
				outParams.removeElement("fail");

				// Let's reload the extension on this node
				try
				{
					// Create the Task
					ReloadExtensionTask task = new ReloadExtensionTask(extensionName);

					// Send to the node
					// We need to await for this task to be completed before sending the next message
					Future<?> future = gridManager.getExecutor().submitToMember(task, node.getMember());
					future.get(); // no timeout
				}
				catch (Exception e)
				{
					// We can't abort the process, instead we need to inform the client about the failure
					outParams.putUtfString("fail", node.getNodeName());

					ExceptionMessageComposer emc = new ExceptionMessageComposer(e);
					emc.setDescription("Extension couldn't be reloaded by node " + node.getNodeName() + " due to the above exception");
					emc.setPossibleCauses("The node was halted, or an execution error occurred in the task responsible of the Extension removal");

					trace(ExtensionLogLevel.WARN, emc.toString());
				}

				// Update client
				sendResponse(RESP_RELOAD_PROGRESS, outParams, sender);
			}

			// Send final response to client
			outParams.putInt("gType", groupType);
			outParams.putUtfString("gName", groupName);
			outParams.putUtfString("extName", extensionName);

			// Unlike delete and deploy, the reload result goes only to the requesting user, not to
			// every grid member.
			sendResponse(RESP_EXTENSION_RELOADED, outParams, sender);
		}
	}

	/**
	 * Sends the active Lobby and App Groups that the client offers as deploy targets.
	 */
	private void sendGroupsToClient(User sender)
	{
		// Get the list of groups
		ISFSArray groups = groupHelper.getActiveGroupsList();

		ISFSObject outParams = new SFSObject();

		outParams.putSFSArray(RESP_GROUPS, groups);
		sendResponse(RESP_GROUPS, outParams, sender);
	}

	@Override
	public void onFilesUploaded(User sender, List<UploadedFile> uploadedFiles, Map<String, String> httpParams)
	{
		// The client should pass parameters with the request
		// __gType informs us if this is a Lobby or an App Group Extension
		// __gName will have the App Group Name if the Extension Type is not Lobby
		int groupType = Integer.parseInt(httpParams.get("__gType"));
		String groupName = httpParams.get("__gName");

		// Only the first uploaded file is read; any others in the same request are not deployed.
		UploadedFile file = uploadedFiles.get(0);

		try
		{
			// Open the uploaded zip file and go through it
			ExtensionZipVisitor zipVisitor = new ExtensionZipVisitor();

			try (FileSystem zipFs = FileSystems.newFileSystem(Paths.get(file.getTempFilePath()), (ClassLoader) null))
			{
				// Walking starts at the zip root so the visitor can tell top folders apart from
				// nested ones.
				Path root = zipFs.getPath(File.separator);
				Files.walkFileTree(root, zipVisitor);
			}

			// Verify if we have the extension folder name
			if (zipVisitor.extensionPath == null)
				throw new IOException("Invalid Extension zip file: the file must contain one (and only one) top folder");

			// The visited path is a top folder inside the zip: its name is the extension name that the
			// datastore and node tasks use.
			String extensionName = zipVisitor.extensionPath.getFileName().toString();

			// Add extension zip file to the datastore
			// We save the file binary data, version number, extension group and name
			addExtensionToDatastore(groupType, groupName, extensionName, file);

			// Now let's get the grid nodes in the relevant group
			List<IGridNode> nodes;

			if (groupType == 0)
				nodes = gridManager.getLobbyNodes();
			else
				nodes = gridManager.getAppNodesByGroup(groupName);


			// Update client - keep it updated about the deployment progress
			int cnt = 1;

			// Go through the nodes and tell them to deploy the extension
			for (IGridNode node : nodes)
			{
				if (node == null || node.getMember() == null)
					continue;

				// Create response parameters
				ISFSObject outParams = new SFSObject();

				outParams.putInt("count", cnt++);
				// The total counts every listed node, including skipped null or memberless ones,
				// so the last count can stay below the total.
				outParams.putInt("total", nodes.size());

				// Let's deploy the extension on this node
				try
				{
					// Create the Task
					DeployExtensionTask task = new DeployExtensionTask(extensionName);

					// Send to the node
					// We need to await for this task to be completed before sending the next message
					Future<?> future = gridManager.getExecutor().submitToMember(task, node.getMember());
					future.get(); // no timeout
				}
				catch (Exception e)
				{
					// We can't abort the process, instead we need to inform the client about the failure
					outParams.putUtfString("fail", node.getNodeName());

					ExceptionMessageComposer emc = new ExceptionMessageComposer(e);
					emc.setDescription("Uploaded Extension couldn't be deployed on node " + node.getNodeName() + " due to the above exception");
					emc.setPossibleCauses("The node was halted, or an execution error occurred in the task responsible of the Extension deployment");

					trace(ExtensionLogLevel.WARN, emc.toString());
				}

				// Update client
				sendResponse(RESP_DEPLOY_PROGRESS, outParams, sender);
			}

			// Send the final event to all modules: extension deployed
			SFSObject eventParams = new SFSObject();
			eventParams.putInt("gType", groupType);
			eventParams.putUtfString("gName", groupName);
			eventParams.putUtfString("extName", extensionName);

			// This event goes to every member, not only the target group, so all admin modules
			// learn about the new extension.
			Runnable gridAdminEvent = new GridAdminEventRunnable(sender, MODULE_ID, getFullCommand(RESP_EXTENSION_ADDED), eventParams);
			gridManager.getExecutor().executeOnAllMembers(gridAdminEvent);

		}
		catch (Exception e)
		{
			// Looks like something didn't work - inform client
			trace(ExtensionLogLevel.ERROR, e);
			e.printStackTrace();

			// Send the error to the client
			ISFSObject outParams = new SFSObject();
			outParams.putUtfString("error", e.getMessage());

			sendResponse(RESP_DEPLOY_ERROR, outParams, sender);
		}

		// Delete the original upload - not checking
		File tempFile = new File(file.getTempFilePath());
		tempFile.delete();
	}

	private void addExtensionToDatastore(int groupType, String groupName, String extensionName, UploadedFile file) throws IOException
	{
		EntityManager em = gridManager.getNewEntityManager();

		// Check if Extension is already in the DB
		String qStr = "SELECT ext FROM ExtensionData ext WHERE ext.groupType=:groupType AND ext.extensionName=:extensionName";

		if (groupType != 0)
			qStr += " AND ext.groupName=:groupName";

		Query q = em.createQuery(qStr);

		q.setParameter("groupType", groupType);
		q.setParameter("extensionName", extensionName);

		if (groupType != 0)
			q.setParameter("groupName", groupName);

		List<ExtensionData> data = q.getResultList();
		ExtensionData extensionData = null;
		byte[] zipFile = Files.readAllBytes(Paths.get(file.getTempFilePath()));

		// Re-uploading an extension already in the group replaces its zip and increments its
		// version instead of adding a second row.
		if (!data.isEmpty())
		{
			// Refresh the content
			extensionData = data.get(0);
			extensionData.zipFile = zipFile;
			extensionData.version++;
		}
		else
		{
			// Create a new Extension entry
			extensionData = new ExtensionData(groupType, groupName, extensionName, zipFile);
		}

		try
		{
			em.getTransaction().begin();
			em.persist(extensionData);
			em.getTransaction().commit();
		}
		finally
		{
			// The transaction is still active only when begin or commit did not finish, so the
			// rollback runs only on failure and the exception still propagates to the caller.
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				trace(ExtensionLogLevel.ERROR, "Transaction rollback due to error while saving Extension data");
			}

			em.close();
		}
	}

	private void removeExtensionFromDatastore(int groupType, String groupName, String extensionName)
	{
		EntityManager em = gridManager.getNewEntityManager();

		try
		{
			em.getTransaction().begin();

			String qStr = "DELETE FROM ExtensionData ext WHERE ext.groupType=:groupType AND ext.extensionName=:extensionName";

			if (groupType != 0)
				qStr += " AND ext.groupName=:groupName";

			Query q = em.createQuery(qStr);

			q.setParameter("groupType", groupType);
			q.setParameter("extensionName", extensionName);

			if (groupType != 0)
				q.setParameter("groupName", groupName);

			// Deleting a name that is not stored removes nothing and raises no error, so node
			// removal still goes ahead.
			q.executeUpdate();

			em.getTransaction().commit();

			trace(ExtensionLogLevel.DEBUG, "Extension " + extensionName + " removed from datastore");
		}
		finally
		{
			// An active transaction here means the delete did not commit; the rollback undoes it
			// and the exception still reaches the delete handler, which reports it to the client.
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
				trace(ExtensionLogLevel.ERROR, "Transaction rollback due to error while deleting Extension " + "'" + extensionName + "'" + " from datastore");
			}

			em.close();
		}
	}

	/**
	 * Walks the uploaded zip to find its single top folder, whose name becomes the extension name;
	 * extensionPath is left null when the archive has no top folder or more than one.
	 */
	private class ExtensionZipVisitor extends SimpleFileVisitor<Path>
	{
		public Path extensionPath;


		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
		{
			// We should have one top folder only which is the extension folder
			// The first top folder is taken as the extension folder and its content is skipped;
			// finding a second top folder invalidates the result and terminates the traversal
			if (dir.getParent() != null)
			{
				if (extensionPath == null)
					extensionPath = dir;

				// The first top folder seen is stored by reference above, so this test only passes
				// for a later, different directory; its subtree is skipped, so nested folders
				// never reach this point.
				if (dir != extensionPath)
				{
					extensionPath = null;
					return FileVisitResult.TERMINATE;
				}
				else
					return FileVisitResult.SKIP_SUBTREE;
			}

			// Continuing from the root is what lets the walk reach each top folder in turn.
			return FileVisitResult.CONTINUE;
		}
	}
}
