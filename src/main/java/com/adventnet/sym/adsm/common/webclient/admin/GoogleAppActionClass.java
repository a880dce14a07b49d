/*
 * Handles the G Suite admin page in two parts: uploading a p12 file into a "Google Apps" folder
 * under the JVM working directory, and updating a configured domain before refreshing its data.
 * Both entry points check the G Suite action id first and return isAuthorized false when that
 * check fails. updateGSuiteAccount runs a fixed chain: update the domain settings, run a report,
 * sync users, refresh groups, then refresh org units. The chain stops when the domain update
 * returns a message, or when the group or org-unit refresh reports isSuccess false. It then
 * localizes the resulting message key and reloads the apps configuration, and errors are logged or
 * printed rather than sent back.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class GoogleAppActionClass extends DispatchAction{

	/**
	 * The same "FcLogger" logger name is used by IntegrationChangeListenerImpl.
	 */
	Logger logg = Logger.getLogger("FcLogger");
	private static volatile GoogleAppActionClass instance = null;

	public static GoogleAppActionClass getInstance() {
		if (instance == null) {
			synchronized (GoogleAppActionClass.class) {
				if (instance == null) {
					instance = new GoogleAppActionClass();
				}
			}
		}
		return instance;
	}
	/**
	*  This Method is used to save the Uploaded file 
	*  into the Google Apps Folder
	* */
	public void uploadFile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.GSUITE_ACTION_ID)){
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String fileName = null;
			// The cast requires the request to arrive as a SecurityRequestWrapper. Only the first
			// file of the p12File multipart field is used, and an empty list throws into the
			// catch, where it is logged.
			ArrayList<UploadedFileItem> filesList=(ArrayList)((SecurityRequestWrapper)request).getMultipartParameters("p12File");
			UploadedFileItem uploadedFileItem=filesList.get(0);
			File f = uploadedFileItem.getUploadedFile();
			fileName = uploadedFileItem.getFileName();
			// With no file name nothing is stored, and, as on success, nothing is written to the
			// response.
			if(fileName!=null){
				storeFile(fileName,f);
			}else{
				//Google Apps P12 File is not present
				logg.log(Level.WARNING,"The Google Apps P12 file is not found");
			}
		}catch(Exception ex){
			// Exception while storing the Google Apps P12 file.
			logg.log(Level.WARNING, "Exception while storing the Google Apps P12 file ", ex);
			ex.printStackTrace();
		}

	}
	/**
	 *  This Method is used to Store the file into the GoogleApps folder.
	 * */
	private void storeFile(String fileName,File formFile) throws Exception{
		FileOutputStream fout=null;
		File saveFile = null;
		try{
			InputStream fileInput = new FileInputStream(formFile);
			byte[] file = new byte[fileInput.available()];
			fileInput.read(file);
			// Get the location of the file to be stored
			String currentPath = System.getProperty("user.dir");
			// Create the directory structure to store the p12 file
			String directory = currentPath + File.separator+"Google Apps";
			File saveDir = new File(directory);
			if(!saveDir.exists()){
				saveDir.mkdirs();
			}
			// Keep only the last name part so the file stays inside the directory
			String safeName = new File(fileName).getName();
			// For example, a name of ../conf/key.p12 is reduced to key.p12 and written to
			// <user.dir>/Google Apps/key.p12, overwriting any existing file of that name.
			saveFile = new File(directory+File.separator+safeName);
			fout = new FileOutputStream(saveFile);
			fout.write(file);
			fout.close();
			//The googleApps p12 File is stored successfully
			logg.log(Level.INFO,"The googleApps p12 File "+fileName+" is stored successfully");
		}catch(FileNotFoundException ex){
			//Exception while storing the p12 file under Google Apps directory 
			logg.log(Level.WARNING,"Exception while storing the p12 file under Google Apps directory ", ex);
			// Both handlers rethrow after logging, so uploadFile's catch logs the same failure a
			// second time.
			throw ex;
		}catch(IOException ex){
			// Exception while storing the p12 file under Google Apps directory.
			logg.log(Level.WARNING,"Exception while storing the p12 file under Google Apps directory ", ex);
			throw ex;
		}
	}
	
	/**
	 *  This Method is used to update the Google Workspace domain and refresh its users, groups and org units.
	 * */
	public void updateGSuiteAccount(HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			JSONObject jsonObj=new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.GSUITE_ACTION_ID)){
				jsonObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, jsonObj);
				return;
			}
			HttpSession session = request.getSession();
			// The session attribute is cast directly, so loginId is null when the session does not
			// hold it.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Hashtable statusHash = null;
            String domainIdString = request.getParameter("waadDomainId");
	        // A missing or non-numeric waadDomainId throws NumberFormatException, which the catch
	        // prints without writing any response.
	        Long domainId = Long.parseLong(domainIdString);
			
			Properties gAppsConfigProps = GAppsAdminConfiguration.getGAppsConfigData(domainId,loginId);
			String message = GoogleAppMgmtHandler.updateGSuiteDomains(gAppsConfigProps);
			// An empty message from updateGSuiteDomains means the domain update went through. A
			// non-empty one is kept as the resource key for the error text sent below.
			if (message.length() == 0){
				GAppsRefreshListener.runGAppsReport(68,loginId,domainId,rb,true);
				GAppsRefreshListener.syncGoogleWorkspaceUsers(domainId);
				// The report and user sync return no status. Only the group refresh and the
				// org-unit refresh can divert to the error branch, and both run under
				// CommonUtil.ADMIN_LOGIN_ID rather than the session login id.
				statusHash = GAppsRefreshListener.updateGroupsFromCloud(domainId,CommonUtil.ADMIN_LOGIN_ID);
				String isSuccess = (String) statusHash.get("isSuccess");
				// Only the exact string "false" counts as failure; any other value lets the chain
				// continue.
				if(isSuccess.equals("false")){
					jsonObj.put("status", "error");
					message = (String) statusHash.get("message");
				}else{
					statusHash = GAppsRefreshListener.updateOrgUnitsFromCloud(domainId,CommonUtil.ADMIN_LOGIN_ID);
					isSuccess = (String) statusHash.get("isSuccess");
					if(isSuccess.equals("false")){
						jsonObj.put("status", "error");
						message = (String) statusHash.get("message");
					}else{
						jsonObj.put("status", "success");
						message = "admp.deleg.hdt_deleg.mod_hdt.gsuite_updated_successfully";
					}
				}
            } else {
				jsonObj.put("status", "error");
			}	
			// Whichever branch ran, message is looked up here as a resource key: the domain-update
			// message, a refresh status message, or the fixed success key.
			jsonObj.put("message", rb.getString(message));
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			// The reload follows the printed response on every path that reaches here, error
			// outcomes included.
			FcIamAppsConfiguration.getInstance().reload();
        }catch(Exception ex){
			ex.printStackTrace();
		}           
	 }

}
