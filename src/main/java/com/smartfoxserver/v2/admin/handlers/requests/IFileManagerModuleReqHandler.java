package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.util.UploadedFile;

import java.util.List;
import java.util.Map;

/**
 * A module that takes the files an administrator uploads (FILE_UPLOAD event).
 */
public interface IFileManagerModuleReqHandler
{
	void onFilesUploaded(User uploader, List<UploadedFile> uploadedFiles, Map<String, String> httpParams);
}
