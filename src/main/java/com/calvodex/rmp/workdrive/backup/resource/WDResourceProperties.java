package com.calvodex.rmp.workdrive.backup.resource;

import org.json.JSONObject;

/**
 * One WorkDrive resource (file or folder) as the API describes it ("id" and "attributes"), with
 * what its backup adds: whether it is a folder, and for a downloaded file its local copy, size and
 * version.
 */
public class WDResourceProperties
{
	private final JSONObject resourceDetails;
	private boolean isFolder;
	/**
	 * This stays -1 until download sets it. Only files with a file path reach the index with a
	 * size.
	 */
	private long fileSize = -1L;
	private String filePath;
	/**
	 * This stays 1 unless setVersion is called; the full listing calls it for files only.
	 */
	private double version = 1;

	public WDResourceProperties(JSONObject resourceDetails)
	{
		this.resourceDetails = resourceDetails;
	}

	public String getResourceId()
	{
		return resourceDetails.getString("id");
	}

	public JSONObject getAttributes()
	{
		// Without "attributes", a new empty object is returned on each call, so changes made to it
		// are not kept.
		return resourceDetails.optJSONObject("attributes") == null ? new JSONObject() : resourceDetails.getJSONObject("attributes");
	}

	/** true for a folder (or workspace), false for a file. */
	public void setResourceType(boolean isFolder)
	{
		this.isFolder = isFolder;
	}

	public boolean isFolder()
	{
		return isFolder;
	}

	/** Bytes actually downloaded; -1 while the file has not been downloaded. */
	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	/** Local copy of the downloaded file; null when it has none. */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setVersion(double version)
	{
		this.version = version;
	}

	public double getVersion()
	{
		return version;
	}
}
