/*
 * Downloads one file named by a URL in the patch properties into a folder under the server.home
 * system property, on its own thread. A direct connection is used, or an HTTP proxy with optional
 * Basic credentials if setProxy was given settings first. The caller starts the thread, joins it,
 * then reads getDownloadStatus and getFilePath, which are set only after the whole body has been
 * written. doAction deletes a partly written file if the copy does not finish.
 */
package com.calvodex.ads.fw.onpremise.roboupdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RoboUpdateDownloader extends Thread
{	
	/**
	 * Set through setProxy before start; null or an empty object means a direct connection.
	 */
	JSONObject proxySettings = null;
	private Properties patchDetails;
	
	public RoboUpdateDownloader(){
	}
	private Logger logger  = Logger.getLogger("ADSLogger");
	
	private String filePath = null;
	/**
	 * Becomes true only after the full copy in doAction; a caller must join the thread before
	 * reading it.
	 */
	private boolean downloadStatus = false;
	
	public boolean getDownloadStatus(){
		return this.downloadStatus;
	}
	
	public void setDownloadStatus(boolean status){
		this.downloadStatus = status;
	}
	
	public String getFilePath(){
		return this.filePath;
	}
	
	public RoboUpdateDownloader(Properties patchDetails)
	{
		this.patchDetails = patchDetails; 
	}
	
	/**
	 * Exceptions are logged and swallowed here, so a caller learns of a failure only through
	 * getDownloadStatus returning false.
	 */
	@Override
	public void run()
	{
		try
		{
			doAction(patchDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}

	public void setProxy(JSONObject proxySettings)
	{
		this.proxySettings = proxySettings;
	}
	
	public void doAction(Properties patchDetails) throws Exception
	{
		URLConnection connection = null;
		FileOutputStream outputStream = null;
		File ppmFile = null;
		InputStream inputStream = null;
		String ppmName = null;
		// The folder is relative and createFolder prefixes server.home, e.g. "/Patch/Roboupdate"
		// becomes "<server.home>/Patch/Roboupdate".
		String folder = patchDetails.get("PATCH_LOCATION") != null ? (String)patchDetails.get("PATCH_LOCATION") : RoboUpdateUtil.PATCH_LOCATION ;
		folder = RoboUpdateUtil.createFolder(folder);
		try
		{
			// PPM_URL takes precedence over PATCH_URL.
			String httpAddress =  patchDetails.get("PPM_URL") != null ? (String)patchDetails.get("PPM_URL") : (String)patchDetails.get("PATCH_URL");
			URL url = new URL(httpAddress);
			String protocolType = url.getProtocol();
			
			if (proxySettings != null && proxySettings.length() > 0)
			{
				// PORT is read through toString, so a numeric or a string JSON value both parse.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt(proxySettings.get("PORT").toString())));
				if (protocolType.equals("http"))
				{
					connection = (HttpURLConnection) url.openConnection(proxy);
				}
				else
				{
					connection = (HttpsURLConnection) url.openConnection(proxy);
				}
				
				if (proxySettings.has("USER_NAME"))
				{
					// The credential is Base64 of the UTF-8 bytes of "user:password" and goes in
					// Proxy-Authorization, so it is sent to the proxy, not the server.
					String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
					connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
				}
			}
			else
			{
				if (protocolType.equals("http"))
				{
					connection = (HttpURLConnection) url.openConnection();
				}
				else
				{
					connection = (HttpsURLConnection) url.openConnection();
				}
			}
			// Reads may stall at most 10 seconds each; connecting may take 30 seconds.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(30000);
			// The local name is the text after the last slash, e.g. ".../a/fix.zip" gives
			// "fix.zip".
			ppmName = httpAddress.substring(httpAddress.lastIndexOf("/") + 1, httpAddress.length());
			ppmFile = new File(folder, ppmName);
			try
			{
				// If the file cannot be opened, folder permissions are adjusted and the open is
				// retried once; a second failure propagates.
				outputStream = new FileOutputStream(ppmFile);
			}
			catch(FileNotFoundException fne)
			{
				RoboUpdateUtil.setPatchFolderPermission();
				folder = RoboUpdateUtil.createFolder(folder);
				ppmFile = new File(folder, ppmName);
				outputStream = new FileOutputStream(ppmFile);
			}
			inputStream = connection.getInputStream();

			int bytesRead = 0;
			// A 150 KB buffer; each read writes only the bytesRead bytes it filled.
			byte[] buffer = new byte[150 * 1024];
			
			while ((bytesRead = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, bytesRead);
			}

			logger.log(Level.INFO, "Successfully downloaded the patch and stored in " + folder + " folder");
			this.downloadStatus = true ;
			// filePath is built only here, so it stays null after a failed download.
			this.filePath = folder + File.separator + ppmName;
			
		}
		catch (Exception e)
		{	
			logger.log(Level.INFO, " ",e);
			// Wraps the cause so callers of doAction see the failure after it is logged.
			throw new Exception(e);
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (outputStream != null)
			{
				outputStream.close();
				// A file left with downloadStatus false is partial and is removed so it cannot be
				// mistaken for a finished download.
				if(!downloadStatus && ppmFile!=null&&ppmFile.exists()){
					ppmFile.delete();
				}
			}
			if (connection != null)
			{
				connection = null;
			}
		}

	}
}
