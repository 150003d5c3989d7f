package com.smartfoxserver.v2.admin.handlers.events;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.handlers.requests.ExtensionManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.IFileManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ServerConfigModuleReqHandler;
import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.exceptions.SFSException;
import com.smartfoxserver.v2.extensions.BaseServerEventHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.util.UploadedFile;

import java.util.List;
import java.util.Map;

/**
 * Hands the files an administrator uploaded to the module they are meant for: the Extension
 * Manager's uploads name a target folder ("__target"), the Server Configurator's SSL keystore
 * comes with its password ("__password"); any other upload goes to the first module that takes
 * files (on a grid node, the grid's Extension Manager).
 */
public class FileUploadEvtHandler extends BaseServerEventHandler
{
	@SuppressWarnings("unchecked")
	@Override
	public void handleServerEvent(ISFSEvent event) throws SFSException
	{
		User uploader = (User) event.getParameter(SFSEventParam.USER);
		List<UploadedFile> files = (List<UploadedFile>) event.getParameter(SFSEventParam.UPLOAD_FILE_LIST);
		Map<String, String> httpParams = (Map<String, String>) event.getParameter(SFSEventParam.UPLOAD_HTTP_PARAMS);
		
		Class<?> moduleClass = IFileManagerModuleReqHandler.class;
		
		if (httpParams.containsKey("__target"))
			moduleClass = ExtensionManagerModuleReqHandler.class;
		else if (httpParams.containsKey("__password"))
			moduleClass = ServerConfigModuleReqHandler.class;
		
		Object handler = ((AdminExtension) getParentExtension()).getModuleReqHandler(moduleClass);
		
		if (handler instanceof IFileManagerModuleReqHandler)
			((IFileManagerModuleReqHandler) handler).onFilesUploaded(uploader, files, httpParams);
		else
			trace(ExtensionLogLevel.WARN, "Files uploaded by '" + uploader.getName() + "' discarded: no active module takes them");
	}
}
