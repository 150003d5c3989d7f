package com.smartfoxserver.v2.util;

/**
 * Stand-in for the host server: a file a client uploaded, kept in a temporary file.
 */
public class UploadedFile
{
	private final String originalName;
	private final String tempFilePath;
	
	public UploadedFile(String originalName, String tempFilePath)
	{
		this.originalName = originalName;
		this.tempFilePath = tempFilePath;
	}
	
	public String getOriginalName() { return originalName; }
	public String getTempFilePath() { return tempFilePath; }
}
