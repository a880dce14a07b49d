/*
 * Thread that downloads one patch file, from the PPM_URL in its properties, into the
 * Patch/Roboupdate folder, optionally through an HTTP proxy with Basic authentication. Callers set
 * the proxy before start() and read getDownloadStatus() after join(). The status turns true only
 * after the whole stream has been copied to disk. run() logs errors instead of rethrowing them, so
 * a failed download shows up only as a false status, and an opened but unfinished file is deleted.
 */
package com.calvodex.ads.fw.roboupdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DownloadPatch extends Thread{
    
    public DownloadPatch(){
    
  	}
	
	JSONObject proxySettings = null;
    private Properties patchDetails;
	private Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Stays false on any exception, which is how callers detect a failed download.
	 */
	private boolean downloadStatus = false;
	
	public boolean getDownloadStatus() {
		return this.downloadStatus;
	}
	
	public void setDownloadStatus(boolean status) {
		this.downloadStatus = status;
	}
	
	public DownloadPatch(Properties patchDetails)
	{
		this.patchDetails = patchDetails;
	}
	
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
     
	/**
	 * The folder is created outside the try, so a failure there skips this method's log and
	 * cleanup and is logged only by run().
	 */
	public void doAction(Properties patchDetails) throws Exception 
    {
    	URLConnection connection = null;
    	FileOutputStream outputStream = null;
    	File ppmFile = null;	
    	InputStream inputStream = null;
    	String ppmName = null;
    	String folder = RoboUpdateUtil.createFolder("/Patch/Roboupdate"); //Create folder
    	try
    	{
	    	String httpAddress = (String)patchDetails.get("PPM_URL");
	    	URL url = new URL(httpAddress);
	    	
			String protocolType = url.getProtocol();
		    // A proxy is used only when the settings are non-empty; PORT is parsed from its string
		    // form, so for example "8080" becomes port 8080.
		    if(proxySettings != null && proxySettings.length() > 0)
		    {
		    	java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,new java.net.InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt(proxySettings.get("PORT").toString())));
		    	// Only the exact scheme "http" takes this branch; every other scheme is cast to
		    	// HttpsURLConnection.
		    	if(protocolType.equals("http"))
		    	{
		    		connection = (HttpURLConnection) url.openConnection(proxy);
		    	}
		    	else
		    	{
		    		connection = (HttpsURLConnection) url.openConnection(proxy);
		    	}
		    	if(proxySettings.has("USER_NAME"))
		    	{
		    		// Credentials are joined as "user:password", encoded as UTF-8 and Base64, and
		    		// sent as a Basic Proxy-Authorization header.
		    		String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
		    		connection.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);
		    	}
		    }
		    else
		    {
		    	if(protocolType.equals("http"))
		    	{
		    		connection = (HttpURLConnection) url.openConnection();
		    	}
		    	else
		    	{
		    		  connection = (HttpsURLConnection) url.openConnection();
		    	}
		    }
		    // The read timeout (10 s) limits each wait for data, while the connect timeout (30 s)
		    // limits only the connection setup.
		    connection.setReadTimeout(10000);
		    connection.setConnectTimeout(30000);
		    //Create file
	    	ppmName = httpAddress.substring(httpAddress.lastIndexOf("/")+1, httpAddress.length());
		    ppmFile = new File(folder, ppmName);
		    //Write into file
		   	try
		   	{
		   	    outputStream  = new FileOutputStream(ppmFile);    	   
		   	
		   	}
		   	catch (FileNotFoundException fne) {
		   	    RoboUpdateHandler.setPatchFolderPermission();
		   	    folder = RoboUpdateUtil.createFolder("/Patch/Roboupdate");
		   	 	ppmFile = new File(folder, ppmName);
			   	outputStream  = new FileOutputStream(ppmFile);   
		  	}
		   	inputStream = connection.getInputStream();
		  	int bytesRead = 0;
		   	// 150 KB buffer (153600 bytes); each read copies only the bytesRead bytes actually
		   	// filled.
		   	byte[] buffer = new byte[150*1024];

		   	while((bytesRead=inputStream.read(buffer)) != -1)
		   	{
		   		 outputStream.write(buffer,0,bytesRead);
		     }
		   	
	    
		   	logger.log(Level.INFO, "Successfully downloaded the patch and stored in patch\\roboupdate folder");
		   	downloadStatus = true;
		  }
		  catch(Exception e)
		  {
			logger.log(Level.INFO, " ", e);
		  	// Logs here and rethrows, so run() logs the same failure a second time.
		  	throw new Exception(e);
          }
		  finally
		  {
			  if(inputStream != null)
				  inputStream.close();
			  if(outputStream != null)
			  {
				  outputStream.close();
				  // Cleanup is nested under the stream check, so a file is deleted only if it was
				  // opened and the download did not complete.
				  if(downloadStatus == false && ppmFile != null && ppmFile.exists()) {
		    	  ppmFile.delete();
				  }
			  }
			  if(connection != null)
				  connection = null;
			  }
    }
}
