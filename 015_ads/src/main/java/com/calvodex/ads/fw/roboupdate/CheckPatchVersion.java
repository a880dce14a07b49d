/*
 * Fetches a remote patch list and keeps the patches whose build numbers are not in
 * RoboUpdateUtil.getExistingPatchBuild's list for this product. setProxy optionally supplies proxy
 * settings. isPatchAvailable fetches the list and passes its first line to updatePatchDetail,
 * which fills patchDetailList and latestpatchDetails; getPatchList and getPPMURLs read those
 * results. The results are never cleared, so a second isPatchAvailable call on the same instance
 * appends to the first call's results.
 */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 *  This class has functions for checking PPM
 *  
 * */
public class CheckPatchVersion{
	/**
	 * Null means a direct connection. Otherwise the object must hold SERVER_NAME, PORT, USER_NAME
	 * and PASSWORD as strings, since each is cast to String.
	 */
	JSONObject proxySettings = null;
	Properties latestpatchDetails = null;
	List<Properties> patchDetailList = new ArrayList<Properties>();
	private Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * @param proxySettings the proxySettings to set
	 */
	public void setProxy(JSONObject proxySettings) {
		this.proxySettings = proxySettings;
	}

	/**
	 *  checks the patch availability and populates patchList and latest PPM.
	 * @param productName Specified productName
	 * 
	 * @return boolean PPM Availability
	 * @throws Exception if the patch list cannot be fetched
	 */
	public boolean isPatchAvailable(String productName) throws Exception {
		URLConnection connection = null;
		BufferedReader br = null;
		String creatorURL = null;
		try {
			creatorURL = RoboUpdateUtil.getRUMParam(productName)+"&raw=true";
			URL url = new URL(creatorURL);
			String protocolType = url.getProtocol();
			if(proxySettings!=null){
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt((String)proxySettings.get("PORT"))));
				// Credentials go in a Basic Proxy-Authorization header as base64 of
				// "user:password"; for example, user "a" with password "b" gives "Basic YTpi".
				String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME") + ":" + (String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
				// Any protocol other than https is cast to HttpURLConnection, so another scheme
				// fails with a ClassCastException that the catch below wraps.
				if(protocolType.equals("https")){
					connection = (HttpsURLConnection) url.openConnection(proxy);
				}
				else{
					connection = (HttpURLConnection) url.openConnection(proxy);
				}
				connection.setRequestProperty("Proxy-Authorization", "Basic " +encodedUserPwd);

			}
			else{
				if(protocolType.equals("https")){
					connection = (HttpsURLConnection) url.openConnection();
				}
				else{
					connection = (HttpURLConnection) url.openConnection();
				}
			}
			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String patchString = null;
			// Only the first line of the response is read. An empty response leaves the lists
			// untouched, and the method then returns false unless an earlier call filled them.
			patchString = br.readLine();
			br.close();
			if(patchString!=null){
				updatePatchDetail(creatorURL,patchString);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Error in checking for a new patch");
			throw new Exception(e);
		} finally{
			try{
				if(br!=null){
					br.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return patchDetailList != null && !patchDetailList.isEmpty();
	}
	/**
	 * @return the latestPatch  Properties
	 */
	public Properties getPPMURLs(){
		return latestpatchDetails;
	}
	/** This method returns list 
	 * @return the patchList
	 */
	public List<Properties> getPatchList(){
		return patchDetailList;
	}
	
	/**
	 * @param productName Specified productName 
	 * @return CreatorURL
	 */
	public String getCreatorURL(String productName){
		String url = RoboUpdateUtil.getRUMParam(productName);
		return url;
	}
	public void updatePatchDetail(String creatorURL,String patchString){
		List<Properties> patchListFromCreator = RoboUpdateUtil.parseCreatorList(creatorURL,patchString);
		List<String> existingPatchBuild = RoboUpdateUtil.getExistingPatchBuild(CommonUtil.getProductName());
		Long latestPatchBuildNo = (long) 0;
		for(Properties patch : patchListFromCreator){
			// BUILD_NO is parsed before the existing-build check, so a non-numeric value throws
			// even for a build already in the list. The check itself compares raw strings. Worked
			// example: parsed builds 100, 105 and 103, with "100" existing, give a list of 105 and
			// 103, and 105 as the latest.
			long patchBuildNo = Long.parseLong(patch.getProperty("BUILD_NO"));
			if(!existingPatchBuild.contains(patch.getProperty("BUILD_NO"))){
				patchDetailList.add(patch);
				if(patchBuildNo > latestPatchBuildNo){
					latestpatchDetails = patch;
					latestPatchBuildNo = patchBuildNo;
				}
			}
		}
	}

}
