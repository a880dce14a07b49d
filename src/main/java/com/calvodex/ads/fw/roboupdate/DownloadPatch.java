/*
 * Downloads one patch file, given by the PPM_URL property, into the patch\roboupdate folder on its
 * own thread. The caller builds it with the patch properties, optionally calls setProxy, then
 * calls start(). run passes the stored properties to doAction, which sets downloadStatus to true
 * only after the whole body has been copied. Callers read getDownloadStatus after join.
 */
package com.calvodex.ads.fw.roboupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * This class has functions for downloading PPM in a Thread.
 * 
 */
public class DownloadPatch extends Thread{
	JSONObject proxySettings = null;
	private Properties patchDetails;
	/**
	 * Stays false when doAction throws, since run only prints the exception.
	 */
	private boolean downloadStatus=false;
	private Logger logger = Logger.getLogger("ADSLogger");

	public boolean getDownloadStatus(){
		return downloadStatus;
	}
	/**
	 * @param downloadStatus the downloadStatus to set
	 */
	public void setDownloadStatus(boolean downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	public DownloadPatch(){}
	public DownloadPatch(Properties patchDetails){
		this.patchDetails = patchDetails;
	}
	@Override
	public void run(){
		try {
			doAction(patchDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * @param proxySettings the proxySettings to set
	 */
	public void setProxy(JSONObject proxySettings) {
		this.proxySettings = proxySettings;
	}


	/** Download PPM from PPM_URL
	 * @param patchDetails Specifies PPM Details
	 * @throws Exception if the download fails
	 */

	public void doAction(Properties patchDetails) throws Exception{
		URLConnection connection = null;
		FileOutputStream outputStream = null;
		InputStream inputStream = null;	
		String ppmName =null;
		String folder = RoboUpdateUtil.createFolder("\\patch\\roboupdate");
		try{
			String httpAddress = (String)patchDetails.get("PPM_URL");
			URL url = new URL(httpAddress);
			String protocolType = url.getProtocol();
			if(proxySettings!=null){
				// PORT is read through toString, so both a numeric and a string PORT work.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt(proxySettings.get("PORT").toString())));
				String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME") + ":" + (String)proxySettings.get("PASSWORD")).getBytes("UTF-8"));
				// Any protocol other than http is cast to HttpsURLConnection, so another scheme
				// throws a ClassCastException, which is caught below.
				if(protocolType.equals("http")){
					connection = (HttpURLConnection) url.openConnection(proxy);
				}
				else{
					connection = (HttpsURLConnection) url.openConnection(proxy);
				}
				connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
			}
			else{
				if(protocolType.equals("http")){
					connection = (HttpURLConnection) url.openConnection();
				}
				else{
					connection = (HttpsURLConnection) url.openConnection();
				}
			}

			// The local name is the text after the last slash; for example, a PPM_URL ending in
			// /files/p1.ppm gives p1.ppm. An existing file of that name is overwritten.
			ppmName = httpAddress.substring((httpAddress.lastIndexOf("/") + 1), httpAddress.length());
			outputStream = new FileOutputStream(folder+"\\"+ppmName);
			inputStream = connection.getInputStream();
			int bytesRead = 0;
			// Copies in chunks of up to 153600 bytes until read returns -1 at the end of the
			// stream.
			byte[] buffer = new byte [153600];
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			logger.log(Level.INFO,"Successfully downloaded the patch and stored in patch\\roboupdate folder");
			downloadStatus=true;

		}catch(Exception e){ 
			// On any failure the partly written file is deleted and the error is rethrown wrapped,
			// so downloadStatus stays false.
			File f = new File(folder+"\\"+ppmName);
			if(f.exists()){
				f.delete();
			}
			e.printStackTrace();
			throw new Exception(e);
		}finally{
			if(inputStream != null){
				inputStream.close();
			}
			if(outputStream != null){
				outputStream.close();
			}
			if(connection!=null){
				connection = null;
			}
		}
	}
}
