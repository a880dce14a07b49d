package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class GPOMgmtHandler {

	protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());
	
	/**
	 * Links one GPO to each OU GUID in the list and records the resulting message key per entry in
	 * linkGuidVsResult; entries that return no message are left out. All exceptions are swallowed.
	 */
	private static void setNewGPOLinks(String gpo, ArrayList<String> linkGuidList, String domainName, Long loginID, HashMap<String, String> linkGuidVsResult, AdventNetResourceBundle rb, HashMap<String, String> logGuidVsSettingsBit) {
		try{
			ArrayList<String> gpoDistinguishedNames = new ArrayList<String>();
			
			gpoDistinguishedNames.add(GPOMgmtUtil.getGPODNFromName(gpo, domainName));
				
			if (!gpoDistinguishedNames.isEmpty())
			{		 
				for (String ouGUID : linkGuidList)
				{
					// GUID without the surrounding braces
					String guid = ouGUID.substring(ouGUID.indexOf("{")+1, ouGUID.indexOf("}"));
				
					Properties linkGPOsEnforcedState = null;
				
					try
					{
						// The settings bit defaults to "0" when the map has no entry for this
						// GUID.
						linkGPOsEnforcedState = ADHandlerGPO.linkGPOs(domainName, loginID, guid, gpoDistinguishedNames, logGuidVsSettingsBit.get(ouGUID)!=null ? logGuidVsSettingsBit.get(ouGUID) : "0");
					}
					catch(LocalizedException le)
					{
						if (linkGPOsEnforcedState == null) {
							linkGPOsEnforcedState = new Properties();
						}
						linkGPOsEnforcedState.put("msgtype", "error");
						linkGPOsEnforcedState.put("msg", le.getMessage(rb));

						le.printStackTrace();
					}   
					// Link-service keys are mapped to copy-GPO keys; any other message is stored
					// unchanged.
					if (linkGPOsEnforcedState != null && linkGPOsEnforcedState.get("msg") != null )
					{
						String linkResult = (String) linkGPOsEnforcedState.get("msg");
						if(linkResult.equalsIgnoreCase("admp.mgmt.gpo_mgmt_prob_in_link_gpos")) {
							linkResult = "admp.mgmt.gpo_mgmt.copy_gpo.failed_to_link";
						}
						else if(linkResult.equalsIgnoreCase("admp.mgmt.gpo_mgmt_gpos_linked_success")) {
							linkResult = "admp.mgmt.gpo_mgmt.copy_gpo.successfully_linked";
						}
						linkGuidVsResult.put(ouGUID,linkResult);
					}
				}
			}         
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns raw PowerShell output into a localized message by its first matching substring; the
	 * order matters because a later, broader match such as "Access is denied" would otherwise take
	 * precedence. Anything that does not match is appended to generalMsg.
	 */
	public static String getErrorMessage(String msg, AdventNetResourceBundle rb, String srcPath, String destPath, String srcDomain, String destDomain,String path, String generalMsg) {
		
		if(msg.contains("already exists in the")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.duplicate_error"), destPath, destDomain);
		}
		else if(msg.contains("'Copy-GPO' is not recognized")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_cmd_not_recognized"), "Copy-GPO");
		}
		else if(msg.contains("'New-GPLink' is not recognized")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_cmd_not_recognized"), "New-GPLink");
		}
		else if(msg.contains("Cannot find path")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table_location_error"), path);
		}
		else if(msg.contains("Access to the path")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table_access_denied"), path, destDomain);
		}
		else if(msg.contains("Could not connect to session")) {
			msg = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.remote_session_error");
		}
		else if(msg.contains("0x8007000D")) {
			msg = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table_invalid_error");
		}
		else if(msg.contains("Access is denied")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_insufficient_permission"), destDomain);
		}
		else if(msg.contains("GPO was not found")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.source_gpo_not_found_error"), srcPath, srcDomain);
		}
		else if(msg.contains("admp.reports.gpo.error.unable_to_contact_DC")) {
			msg = rb.getString("admp.reports.gpo.error.unable_to_contact_DC");
		}
		else if(msg.contains("maximum acceptable length")) {
			msg =  rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_name_size_error");
		}
		else if(msg.contains("8007054B") || msg.contains("could not be contacted")) {
			msg =  rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.domain_error");
		}
		else {
			msg = generalMsg + " " + msg;
		}
		
		return msg;
	}
	
	/**
	 * Returns "result" and, when no exception occurs, "uniqueId"; the table file name comes from
	 * uniqueId, so each id maps to one file under server.dir/temp/copyGPO.
	 */
	public static JSONObject generateMigrationTableFromDomain(JSONObject copyParams, AdventNetResourceBundle rb) {
		JSONObject gpoInfo = new JSONObject();
		
		try {
			Long loginId = copyParams.getLong("loginId");
			String srcDomain = copyParams.getString("sourceDomain");
			String destDomain = copyParams.getString("destinationDomain");
			Boolean isMigGeneratedOnce = copyParams.getBoolean("isMigGeneratedOnce");
			Long uniqueId = copyParams.getLong("uniqueId");
			JSONObject sourceName = copyParams.getJSONObject("sourceGPODNVsName");
			// Only the first key of the map is used as the source GPO distinguished name; its
			// value is not read.
			String srcGPODN = (String) sourceName.keys().next();
			
			String msg = "Success";
			
			String host = CommonUtil.getServername(copyParams.getString("serverName"));
			String tableName = "CopyGPOMigrationTable_" + uniqueId + ".migtable";
			
			String tempPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "copyGPO" + File.separator + tableName;
			
			File file = new File(tempPath);
			
			// On a first request, a table left over for the same id is deleted so it is built
			// fresh; on later requests an existing file is reused.
			if(!isMigGeneratedOnce && file.exists()) {
				file.delete();
			}
			
			// This also rebuilds the table when a later request finds no file for the id.
			if(!file.exists()) {
				msg = createGPOMigrationTable(loginId, srcDomain, destDomain, uniqueId, host, srcGPODN, rb);
			}
			
			gpoInfo.put("result", msg);
			gpoInfo.put("uniqueId", uniqueId);
			
		}
		catch(Exception ex) {
			// Any exception, including a missing required key, gives "Failed" with no uniqueId in
			// the result.
			gpoInfo.put("result", "Failed");
			ex.printStackTrace();
		}
		return gpoInfo;
	}
	
	private static String createGPOMigrationTable(Long loginId, String srcDomain, String destDomain, Long uniqueId, String host, String srcGPODN, AdventNetResourceBundle rb) {
		String result = "";
		try {
			String tableName = "CopyGPOMigrationTable_" + uniqueId + ".migtable";
			String folderToShare = "copyGPO";
			String tempPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + folderToShare;
			// UNC path of the form \\host\copyGPO\<table>, so the remote session writes through
			// the share into the local temp folder.
			String destPath = File.separator + File.separator + host + File.separator + folderToShare + File.separator + tableName;
			
			// Escaped for use inside PowerShell quoted strings
			String escapedGPODN = String.valueOf(srcGPODN).replace("`", "``").replace("$", "`$").replace("\"", "`\"");
			// Inside a single-quoted PowerShell string only the quote itself is special, and it is
			// written twice to stand for one.
			String escapedDestPath = destPath.replace("'", "''");
			
			File file = new File(tempPath);
			
			if(!file.exists()) {
				file.mkdir();
			}
			
			String shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), ADHandler.getDomainDetails(srcDomain, loginId, null).getProperty("USER_NAME"), true);
			// If the domain user name from the domain details cannot be resolved on this host, the
			// share is granted to Everyone instead.
			if(shareResult.contains("Some or all identity references could not be translated")) {
				shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), "Everyone",true);
			}
			logger.log(Level.INFO, "Temp folder copyGPO share result - " + shareResult);
			String stringCommand = "";
			stringCommand += "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { ";
			stringCommand += "Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; try { $sourceGPODN = \"" + escapedGPODN + "\";";
			stringCommand += "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain().name;";
			stringCommand += "$gpm = new-object -ComObject gpmGMT.gpm;";
			stringCommand += "$constants=$gpm.getConstants();";
			stringCommand += "$gpmDomain=$gpm.GetDomain($domain,$null,$constants.useanydc);";
			stringCommand += "$gpmSearchCriteria=$gpm.CreateSearchCriteria();";
			stringCommand += "$gpoList=$gpmDomain.SearchGpos($gpmSearchCriteria);";
			stringCommand += "$migtable=$gpm.createMigrationTable();";
			stringCommand += "foreach($gpo in $gpoList){try{";
			stringCommand += "if($gpo.Path -eq $sourceGPODN){$gpo;";
			stringCommand += "$Right=$constants.ProcessSecurity;$migTable.Add($Right,$gpo);}}catch{}}";
			stringCommand += "$strpath='" + escapedDestPath + "';$migTable.save($strPath); } finally { Remove-Variable strPath; [System.Runtime.InteropServices.Marshal]::ReleaseComobject($migtable); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpoList); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmSearchCriteria); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmDomain); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($constants); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpm); } }};";
			
			logger.log(Level.INFO, "Create Migration Table for Copy GPO Started - " + stringCommand);
			
			result = ADHandlerGPO.executeRemotePowerShellCommands(srcDomain, loginId, stringCommand);
			
			if(result==null) {
				result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong");
			}
			
			logger.log(Level.INFO,"Create Migration Table for Copy GPO Result - "+result);
			
			// A non-empty result from the first run counts as failure, so only then is the table
			// built again, saved on the remote machine and copied back into the local temp folder.
			if(!result.isEmpty()) {
				// Save on the remote machine first, then copy the file back over the session
				String tempDestPath = "C:" + File.separator + tableName;
				stringCommand = "";
				stringCommand += "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { ";
				stringCommand += "Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; try { $sourceGPODN = \"" + escapedGPODN + "\";";
				stringCommand += "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain().name;";
				stringCommand += "$gpm = new-object -ComObject gpmGMT.gpm;";
				stringCommand += "$constants=$gpm.getConstants();";
				stringCommand += "$gpmDomain=$gpm.GetDomain($domain,$null,$constants.useanydc);";
				stringCommand += "$gpmSearchCriteria=$gpm.CreateSearchCriteria();";
				stringCommand += "$gpoList=$gpmDomain.SearchGpos($gpmSearchCriteria);";
				stringCommand += "$migtable=$gpm.createMigrationTable();";
				stringCommand += "foreach($gpo in $gpoList){try{";
				stringCommand += "if($gpo.Path -eq $sourceGPODN){$gpo;";
				stringCommand += "$Right=$constants.ProcessSecurity;$migTable.Add($Right,$gpo);}}catch{}}";
				// Unlike the first attempt, this path is put into a single-quoted string without
				// escaping; it is built only from "C:" and a table name made from the numeric id.
				stringCommand += "$strpath='" + tempDestPath + "';$migTable.save($strPath); } finally { Remove-Variable strPath; [System.Runtime.InteropServices.Marshal]::ReleaseComobject($migtable); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpoList); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmSearchCriteria); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmDomain); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($constants); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpm); } };};";
				stringCommand += "Copy-Item -FromSession $session -Path '" + tempDestPath + "' -Destination '" + tempPath + "'; ";
				stringCommand += "Invoke-Command -Session $session -ScriptBlock { Remove-Item -Path '" + tempDestPath + "' -Force -ErrorAction SilentlyContinue };";
				
				logger.log(Level.INFO, "Create Migration Table for Copy GPO Started (Second try) - " + stringCommand);
				
				result = ADHandlerGPO.executeRemotePowerShellCommands(srcDomain, loginId, stringCommand);
				
				if(result==null) {
					result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong");
				}
				logger.log(Level.INFO,"Create Migration Table for Copy GPO Result (Second try) - "+result);
			}
			
			// The share is removed with the same account fallback as when it was added, whatever
			// either run returned.
			shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), ADHandler.getDomainDetails(srcDomain, loginId, null).getProperty("USER_NAME"), false);
			if(shareResult.contains("Some or all identity references could not be translated")) {
				shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), "Everyone",false);
			}
			logger.log(Level.INFO, "Temp folder copyGPO un-share result - " + shareResult);
			
			// An empty result from the last run means success; any other text goes through
			// getErrorMessage with the local temp folder as the path.
			if(result.isEmpty()) {
				result = "Success";
			}
			else {
				result = getErrorMessage(result, rb, "", "", srcDomain, destDomain, tempPath, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong"));
			}
			
		}
		catch(Exception ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Both names are looked up with an IN over both names and both domains, so a row can match its
	 * name in either domain; the first row for each name is used.
	 */
	public static void setGPOResultDetails(String srcName, String srcDomain, String destName, String destDomain, JSONObject gpoInfo) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
			
			// Operator 8 is used for the IN on each array, and operator 0 below is used for the
			// equality lookup in the fetched rows.
			Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), new String[] {srcName, destName}, 8);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), new String[] {srcDomain, destDomain}, 8));
			sq.setCriteria(crit);
			
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			
			Row row = dataObj.getRow("ADSMGPODetails", new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), srcName, 0));
			
			if (row != null) {
				gpoInfo.put("srcGUID", (String)row.get("OBJECT_GUID"));
				gpoInfo.put("srcName", (String)row.get("DISPLAY_NAME"));
				gpoInfo.put("srcDN", (String) row.get("GPO_DN"));
				gpoInfo.put("srcDomain", srcDomain);
			}
			
			row = dataObj.getRow("ADSMGPODetails", new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), destName, 0));
			
			if (row != null) {
				gpoInfo.put("destGUID", (String)row.get("OBJECT_GUID"));
				gpoInfo.put("destName", (String)row.get("DISPLAY_NAME"));
				gpoInfo.put("destDN", (String) row.get("GPO_DN"));
				gpoInfo.put("destDomain", destDomain);
			}
			
			// If no destination row exists yet, the requested name and domain are still recorded,
			// but there are no destGUID or destDN.
			if(!gpoInfo.has("destDomain")) {
				gpoInfo.put("destDomain", destDomain);
			}
			
			if(!gpoInfo.has("destName")) {
				gpoInfo.put("destName", destName);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds one copy-history row. Missing destination fields are stored as "-" and a missing migDir
	 * is stored as null; other keys are read with get, which throws if absent, so no row is
	 * written.
	 */
	public static void addNewDataInDB(JSONObject gpoInfo) {
		
		try {
			String tabName = "ADSMGPOCopyDetails";
			DataObject dataObj = DataAccess.constructDataObject();
			
			Row row = new Row(tabName);
			
			row.set("UNIQUE_ID", gpoInfo.get("uniqueId"));
			row.set("LOGIN_ID",gpoInfo.get("loginId"));
			row.set("SOURCE_OBJECT_GUID",gpoInfo.get("srcGUID"));
			row.set("DEST_OBJECT_GUID",gpoInfo.has("destGUID") ? gpoInfo.get("destGUID") : "-");
			row.set("SOURCE_DISP_NAME",gpoInfo.get("srcName"));
			row.set("DEST_DISP_NAME",gpoInfo.has("destName") ? gpoInfo.get("destName") : "-");
			row.set("SOURCE_DISTINGUISHED_NAME",gpoInfo.get("srcDN"));
			row.set("DEST_DISTINGUISHED_NAME",gpoInfo.has("destDN") ? gpoInfo.get("destDN") : "-");
			row.set("SOURCE_DOMAIN_NAME",gpoInfo.get("srcDomain"));
			row.set("DEST_DOMAIN_NAME",gpoInfo.has("destDomain") ? gpoInfo.get("destDomain") : "-");
			row.set("ACL_SELECT_TYPE",gpoInfo.get("acl"));
			row.set("DEST_LINK_TYPE",gpoInfo.get("linkType"));
			row.set("LINKED_OU_LIST",gpoInfo.get("ouList"));
			row.set("MIG_TABLE_SELECT_TYPE",gpoInfo.get("migSelType"));
			row.set("MIG_TABLE_LOCATION",gpoInfo.has("migDir") ? gpoInfo.get("migDir") : null);
			row.set("MESSAGE",gpoInfo.get("result"));
			
			dataObj.addRow(row);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
