package com.calvodex.rmp.workdrive.util;

/**
 * The data centre an account's WorkDrive data lives in. Its API and download hosts are read from
 * the settings "workdrive.datacenter.&lt;name&gt;.baseurl" and "workdrive.datacenter.&lt;name&gt;.downloadurl"
 * (system properties); each URL ends with "/", as callers append relative paths to it.
 */
public class WDDataCenter
{
	private final String name;
	private final String baseUrl;
	private final String downloadUrl;

	public WDDataCenter(String name)
	{
		// The URLs are read once here; later changes to the system properties do not reach this
		// instance.
		this.name = name;
		this.baseUrl = withSlash(System.getProperty("workdrive.datacenter." + name + ".baseurl", ""));
		this.downloadUrl = withSlash(System.getProperty("workdrive.datacenter." + name + ".downloadurl", ""));
	}

	private static String withSlash(String url)
	{
		// For example, "host/wd" becomes "host/wd/" and "host/wd/" is kept as is. An empty value
		// stays empty, so appended paths become relative.
		return url.isEmpty() || url.endsWith("/") ? url : url + "/";
	}

	public String getName()
	{
		return name;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}
}
