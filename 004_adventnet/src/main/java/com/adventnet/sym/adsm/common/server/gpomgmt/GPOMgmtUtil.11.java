package com.adventnet.sym.adsm.common.server.gpomgmt;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.preferences.GPOPreferenceMgmt;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.GPOSettingsMgmt;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPOMgmtUtil
{
	/**
	 * This method populates drives table
	 * 
	 * @throws LocalizedException
	 *             , Exception
	 */
	public static void checkAndPopulateDrivesTable(Long loginId, Properties serverDetails, String domainName, AdventNetResourceBundle rb) throws LocalizedException, Exception
	{
		boolean populate = false;
		String usersFolderTable = "UserFoldersDomainMapping";
		String domainTable = "ADSMDomainConfiguration";
		String userName = null;
		String fullServerName = serverDetails.getProperty("DC_NAME");
		String serverName=fullServerName;
		Long folderId = null;
		Long tempFolderId = null;
		Row row = null;
		Criteria domainCriteria = null;
		Criteria criteria = null;
		
		// Ids are handed out sequentially from this starting value, one per added row.
		// tempFolderId keeps the start value so the method can tell at the end whether anything
		// was added.
		folderId = getUniqueIdForTable(usersFolderTable, "FOLDER_ID");
		tempFolderId = folderId;
		domainCriteria = new Criteria(Column.getColumn(usersFolderTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

		DataObject userFolders = CommonUtil.getPersistence().get(usersFolderTable, domainCriteria);
		if (userFolders.isEmpty())
		{
			populate = true;
		}
		else// in case of dc change
		{
			// If any stored row for this domain was recorded against a different domain
			// controller, every row for the domain is deleted and rebuilt. Folder paths embed the
			// server name, so rows from the old controller would point to the wrong host.
			Iterator itr = userFolders.getRows(usersFolderTable, new Criteria(Column.getColumn(usersFolderTable, "SERVER_NAME"), fullServerName, QueryConstants.NOT_EQUAL));
			if (itr.hasNext())
			{
				CommonUtil.getPersistence().delete(domainCriteria);
				populate = true;
			}
		}
		// Only the short host name is used in UNC paths. For example, "dc1.corp.local" becomes
		// "dc1", so drive C becomes "\\dc1\C$". fullServerName is still stored in SERVER_NAME,
		// because the change check above compares against it.
		if (serverName.contains("."))
		{
			serverName = serverName.substring(0, serverName.indexOf("."));
		}
		Criteria driveCriteria = new Criteria(Column.getColumn(usersFolderTable, "TYPE"), 1, QueryConstants.EQUAL);
		// so if dc is changed, we are resetting data
		DataObject folderDO = CommonUtil.getPersistence().constructDataObject();
		String systemDriveLocation = null;
		if (populate || !userFolders.getRows(usersFolderTable, driveCriteria).hasNext())
		{
			// This branch runs when the data was just reset, or when no local-disk row (TYPE 1)
			// exists for the domain yet. A domain that has drives but no profile rows skips it and
			// reuses the stored rows.
			String systemRoot = ADHandler.getRegistryKeyValue(domainName, "HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "SystemRoot", "\\\\" + serverName,
					CommonUtil.ADMIN_LOGIN_ID);
			row = new Row(usersFolderTable);
			row.set("FOLDER_ID", folderId);
			row.set("FOLDER_NAME", "%SystemRoot%");
			// The drive colon becomes an admin share. A SystemRoot of "C:\Windows" on server "dc1"
			// is stored as "\\dc1\C$\Windows".
			row.set("FOLDER_PATH", "\\\\" + serverName + "\\" + systemRoot.replace(":", "$"));
			row.set("DOMAIN_NAME", domainName);
			row.set("SERVER_NAME", fullServerName);
			row.set("TYPE", 3);
			folderDO.addRow(row);
			folderId = folderId + 1;
			String systemDriveLetter = systemRoot.substring(0, 1);
			// Probes every drive letter from A (65) to Z (90) through its admin share. A drive is
			// recorded only if the "\*" wildcard check finds it.
			for (int i = 65; i <= 90; i++)
			{
				String driveLetter = String.valueOf((char) i);
				String location = "\\\\" + serverName + "\\" + driveLetter + "$";
				if (ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, location + "\\*"))
				{
					row = new Row(usersFolderTable);
					row.set("FOLDER_ID", folderId);
					row.set("FOLDER_NAME", "Local Disk" + "(" + driveLetter + ":)");
					row.set("FOLDER_PATH", location);
					row.set("DOMAIN_NAME", domainName);
					row.set("SERVER_NAME", fullServerName);
					row.set("TYPE", 1); // Local Disk(C:)
					folderDO.addRow(row);
					folderId = folderId + 1;
					// The drive that holds SystemRoot also gets a %SystemDrive% row (TYPE 3). That
					// row is what later expands %SystemDrive% in the profile directory.
					if (systemDriveLetter.equalsIgnoreCase(driveLetter))
					{
						systemDriveLocation = "\\\\" + serverName + "\\" + driveLetter + "$";
						row = new Row(usersFolderTable);
						row.set("FOLDER_ID", folderId);
						row.set("FOLDER_NAME", "%SystemDrive%");
						row.set("FOLDER_PATH", systemDriveLocation);
						row.set("DOMAIN_NAME", domainName);
						row.set("SERVER_NAME", fullServerName);
						row.set("TYPE", 3);
						folderDO.addRow(row);
						folderId = folderId + 1;
					}
				}
			}
		}
		boolean populateProfiles = true;// if user credentials are provided
										// populateProfiles remains as true
		if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)
		        && !HelpdeskUtil.getUserCredentialForDomain(loginId, domainName))
		{
			if (HelpdeskUtil.isADMPLocalUser(loginId, false))
				populateProfiles = false;
			else
				userName = HelpdeskUtil.getName(loginId);
		}
		else
		{
			criteria = new Criteria(Column.getColumn(domainTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject domainDO = CommonUtil.getPersistence().get(domainTable, criteria);
			if (domainDO.get(domainTable, "USER_NAME").next() == null)
			{
				populateProfiles = false;
			}
			else
			{
				userName = domainDO.get(domainTable, "USER_NAME").next().toString();
			}
		}
		if (populateProfiles) // if user profile is not added for current logged in user , we will add.
		{
			// Profile rows are keyed by user name. If this user already has TYPE 2 rows, the
			// profile folders are not added again.
			Criteria userCriteria = new Criteria(Column.getColumn(usersFolderTable, "TYPE"), 2, QueryConstants.EQUAL);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn(usersFolderTable, "NAME"), userName, QueryConstants.EQUAL));
			Iterator data = userFolders.getRows(usersFolderTable, userCriteria);
			if (data.hasNext())
			{
				populateProfiles = false;
			}
		}
		if (populateProfiles)
		{
			String profileDirectory = ADHandler.getRegistryKeyValue(domainName, "HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList", "ProfilesDirectory", "\\\\" + serverName, CommonUtil.ADMIN_LOGIN_ID);
			if (profileDirectory.contains("%SystemDrive%"))
			{
				// When the drive scan was skipped, the %SystemDrive% row stored on an earlier run
				// is used. This assumes such a row exists; next() on an empty iterator would
				// throw.
				if(systemDriveLocation == null)
				{
					driveCriteria = new Criteria(Column.getColumn(usersFolderTable, "TYPE"), 3, QueryConstants.EQUAL);
					driveCriteria = driveCriteria.and(new Criteria(Column.getColumn(usersFolderTable, "FOLDER_NAME"), "%SystemDrive%", QueryConstants.EQUAL));
					Row systemDriveRow = (Row) userFolders.getRows(usersFolderTable, driveCriteria).next();
					systemDriveLocation = systemDriveRow.get("FOLDER_PATH").toString();
				}
				profileDirectory = profileDirectory.replace("%SystemDrive%", systemDriveLocation);
			}
			// The profile path is the expanded ProfilesDirectory plus the user name. Its folders
			// are added only if that directory is reachable over the share.
			String userProfilePath = profileDirectory + "\\" + userName;
			if (ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, userProfilePath))
			{
				row = new Row(usersFolderTable);
				row.set("FOLDER_ID", folderId);
				row.set("FOLDER_NAME", "%UserProfile%");
				row.set("NAME", userName);
				row.set("FOLDER_PATH", userProfilePath);
				row.set("DOMAIN_NAME", domainName);
				row.set("SERVER_NAME", fullServerName);
				row.set("TYPE", 3); // user profile for the domain
				folderDO.addRow(row);
				folderId = folderId + 1;
				String[] defaultFolders =
				{ "Desktop", "Documents", "Downloads", "Music", "Pictures", "Videos" };
				for (String folderName : defaultFolders)
				{
					row = new Row(usersFolderTable);
					row.set("FOLDER_ID", folderId);
					row.set("FOLDER_NAME", folderName);
					row.set("FOLDER_PATH", userProfilePath + "\\" + folderName);
					row.set("DOMAIN_NAME", domainName);
					row.set("SERVER_NAME", fullServerName);
					row.set("NAME", userName);
					row.set("TYPE", 2); // used under user profile folders
					folderDO.addRow(row);
					folderId = folderId + 1;
				}
			}
		}
		// The data is written only if at least one row was built, that is, if folderId moved past
		// its start value.
		if(!tempFolderId.equals(folderId))
		{
			CommonUtil.getPersistence().update(folderDO);
		}
	}
	public static JSONObject getNonAdmxSettings(Long folderId, boolean isWindowsFolder, String gpoGuid, String sessionId, String domainName, GPOMgmtBean gpoMgmtBean, Long loginId)
	{
		JSONObject foldersAndSettingsJSON = new JSONObject();
		JSONObject sessionAndGPODetails = new JSONObject();
		AdventNetResourceBundle rb = gpoMgmtBean.getGPOResourceBundle();
		HashMap guidVsValues = gpoMgmtBean.getGPOsInSession(sessionId);
		HashMap gpoValues = (HashMap)guidVsValues.get(gpoGuid);
		Properties serverDetails = (Properties)gpoValues.get("VALID_DC_DETAILS");
		String serverName =serverDetails.getProperty("DC_NAME");
		String gpoFolderTable = "GPOFolderDetails";
		String uniqId=null;
		String location=null;
		try
		{
			sessionAndGPODetails.put("folderId",folderId);
			sessionAndGPODetails.put("domainName",domainName);
			sessionAndGPODetails.put("loginId",loginId);
			Properties gpoDetails = gpoMgmtBean.getGpoDetails(gpoGuid);
			location = gpoDetails.getProperty("gpoLocation");
			uniqId = gpoDetails.getProperty("gpcId");
			sessionAndGPODetails.put("gpoLocation",location);
			sessionAndGPODetails.put("uniqId",uniqId);
			sessionAndGPODetails.put("sessionSpecificFolderName",gpoMgmtBean.getFilePath("sessionSpecificFolderName"));
			if(isWindowsFolder)
			{
				gpoFolderTable = "GPOSettingFolderDetails";
			}
			else
			{
				// Folders whose id lies strictly between the two security-settings bounds, both
				// ends excluded, need the gpt file checked and created before their settings are
				// read.
				if(folderId > GPOConstants.SECURITY_SETTINGS_FOLDER_ID_START_INDEX && folderId < GPOConstants.SECURITY_SETTINGS_FOLDER_ID_END_INDEX)
				{
					checkAndCreateGptFile(sessionAndGPODetails,gpoValues);
				}
			}
			SelectQuery folderSQ = new SelectQueryImpl(Table.getTable(gpoFolderTable));
			folderSQ.addSelectColumn(Column.getColumn(gpoFolderTable, "FOLDER_ID"));
			folderSQ.addSelectColumn(Column.getColumn(gpoFolderTable, "FOLDER_TYPE"));
			Criteria crit = new Criteria(Column.getColumn(gpoFolderTable, "FOLDER_ID"), folderId, QueryConstants.EQUAL);
			DataObject folderDO = CommonUtil.getPersistence().get(gpoFolderTable, crit);
			Row folderRow = folderDO.getFirstRow(gpoFolderTable);
			// FOLDER_TYPE decides which view is returned. ALL_FOLDERS_TYPE, or any Windows folder,
			// lists subfolders. Types above PREFERENCE_FOLDER_TYPE go to a preference handler, and
			// all others go to a security-settings handler.
			int folderType = (Integer)folderRow.get("FOLDER_TYPE");
			if(folderType == GPOConstants.ALL_FOLDERS_TYPE || isWindowsFolder)
			{
				JSONArray colDetailsArray = new JSONArray();
				JSONArray rowDetailsArray = new JSONArray();
				foldersAndSettingsJSON.put("colDetails", colDetailsArray);
				foldersAndSettingsJSON.put("rowDetails", rowDetailsArray);
				foldersAndSettingsJSON.put("folderId", folderId);
				foldersAndSettingsJSON.put("folderType", 0);
				foldersAndSettingsJSON.put("isWindowsFolder", isWindowsFolder);
				sessionAndGPODetails.put("isWindowsFolder", isWindowsFolder);
				getRHSForFolders(sessionAndGPODetails,colDetailsArray,rowDetailsArray,gpoMgmtBean,rb);
			}
			else
			{
				if(folderType > GPOConstants.PREFERENCE_FOLDER_TYPE)
				{
					// Handlers are cached per GPO in the session under "LISTENERS". Preference
					// handlers are keyed by folderId, and security handlers by folderType. Both
					// kinds share one map, so a folder id equal to some folder type would collide.
					HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");
					if(folderTypeVsListener == null)
					{
						folderTypeVsListener = new HashMap();
					}
					GPOPreferenceMgmt iGpoMgmt = (GPOPreferenceMgmt)folderTypeVsListener.get(folderId);
					if(iGpoMgmt == null)
					{
						// The GPO files are copied into the session-specific folder only once per
						// GPO session. The flag is set right after the copy so later preference
						// folders reuse the local copy.
						if(!((Boolean)gpoValues.get("IS_GPO_FOLDER_COPIED_FROM_NATIVE")))
		        	    {
		        	    	copyGpoSettingFilesToLocal(sessionAndGPODetails);
		        	    	gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", true);
		        	    	System.out.println("Session specific sysvol folder name for user id : "+loginId+" is "+gpoMgmtBean.getFilePath("sessionSpecificFolderName"));
		        	    }
						sessionAndGPODetails.put("folderType",folderType);
						sessionAndGPODetails.put("isMachineFolder",((Boolean)folderRow.get("IS_MACHINE_FOLDER")).booleanValue());
						sessionAndGPODetails.put("rb",rb);
						sessionAndGPODetails.put("serverName",serverName);
						sessionAndGPODetails.put("gpoDN",gpoDetails.getProperty("gpoDN"));
						sessionAndGPODetails.put("gpoDisplayName",gpoDetails.getProperty("displayName"));
						DataObject folderTypeDetails = CommonUtil.getPersistence().get("GPOFolderTypeDetails",new Criteria(Column.getColumn("GPOFolderTypeDetails","FOLDER_TYPE"),folderType,QueryConstants.EQUAL));
						Row folderTypeRow = folderTypeDetails.getRow("GPOFolderTypeDetails");
						String className = (String)folderTypeRow.get("CLASS_NAME");
						// The handler class is named in GPOFolderTypeDetails and created by
						// reflection. The class must have a no-arg constructor and implement the
						// interface it is cast to.
						Class listenerClass = Class.forName(className);
						iGpoMgmt = (GPOPreferenceMgmt)listenerClass.newInstance();
						iGpoMgmt.init(sessionAndGPODetails);
						folderTypeVsListener.put(folderId, iGpoMgmt);
						gpoValues.put("LISTENERS",folderTypeVsListener);
					}
					sessionAndGPODetails.put("gpoGuid",gpoGuid);
					foldersAndSettingsJSON = iGpoMgmt.getRHSForPreferences(sessionAndGPODetails);
				}
				else //security settings
				{
					boolean securitySettingsDefined = false;
					HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");
					if(folderTypeVsListener == null)
					{
						folderTypeVsListener = new HashMap();
					}
					GPOSettingsMgmt iGpoMgmt = (GPOSettingsMgmt)folderTypeVsListener.get(folderType);
					if(iGpoMgmt  == null)
					{
						HashMap initDetails = new HashMap();
						initDetails.put("sessionId",sessionId);
						initDetails.put("gpoGuid",gpoGuid);
						initDetails.put("loginId",loginId);
						initDetails.put("domainName",domainName);
						initDetails.put("gpoLocation",location);
						initDetails.put("gpoDN",gpoDetails.getProperty("gpoDN"));
						initDetails.put("gpoName",gpoDetails.getProperty("displayName"));
						initDetails.put("resourceBundle",rb);
						initDetails.put("serverName",serverName);
						initDetails.put("gpoUniqId",uniqId);
						initDetails.put("serverDetails",serverDetails);
						initDetails.put("sessionSpecificFolderName",gpoMgmtBean.getFilePath("sessionSpecificFolderName"));
						HashMap definedGPOdetails = new HashMap();
						// Fills definedGPOdetails with the settings already defined in the GPO.
						// Its boolean result is passed to the handler when it is created.
						securitySettingsDefined = populateSettingsStateTable(sessionAndGPODetails,definedGPOdetails,gpoValues);
						initDetails.put("isSecuritySettingsDefined",securitySettingsDefined);
						initDetails.put("definedSecuritySettings",definedGPOdetails);
						DataObject folderTypeDetails = CommonUtil.getPersistence().get("GPOFolderTypeDetails",new Criteria(Column.getColumn("GPOFolderTypeDetails","FOLDER_TYPE"),folderType,QueryConstants.EQUAL));
						Row folderTypeRow = folderTypeDetails.getRow("GPOFolderTypeDetails");
						String className = (String)folderTypeRow.get("CLASS_NAME");
						Class listenerClass = Class.forName(className);
						iGpoMgmt = (GPOSettingsMgmt)listenerClass.newInstance();
						iGpoMgmt.init(initDetails);
						folderTypeVsListener.put(folderType, iGpoMgmt);
						gpoValues.put("LISTENERS",folderTypeVsListener);
					}
					securitySettingsDefined = iGpoMgmt.getIsSecuritySettingsDefined();
					
					HashMap details = new HashMap();
					details.put("folderId",folderId);
					details.put("loginId",loginId);
					// The current state is loaded into the bean only when the GPO already defines
					// security settings.
					if(securitySettingsDefined)
					{
						iGpoMgmt.setCurrentStateInBean(details);
					}
					foldersAndSettingsJSON = iGpoMgmt.getRHS(details);
					
				}
			}
			// Any result that does not carry an explicit "error" msgType is reported as success,
			// so an existing msgType such as a warning is overwritten.
			if((foldersAndSettingsJSON.has("msgType") && !foldersAndSettingsJSON.getString("msgType").equalsIgnoreCase("error")) || !foldersAndSettingsJSON.has("msgType"))
			{
				foldersAndSettingsJSON.put("msg", "success");
				foldersAndSettingsJSON.put("msgType", "success");
			}
			foldersAndSettingsJSON.put("domainName", domainName);
		}		
		catch(LocalizedException le)
		{
			le.printStackTrace();
			try{
				// Falls back to a generic localized message when the exception has no message for
				// this bundle.
				updateErrorDetailsToJson(foldersAndSettingsJSON,((le.getMessage(rb)==null)?rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"):le.getMessage(rb)));
			}catch(JSONException je)
			{
				je.printStackTrace();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			try{
			updateErrorDetailsToJson(foldersAndSettingsJSON, e.getMessage());
			}
			catch(JSONException je)
			{
				je.printStackTrace();
			}
		}
		return foldersAndSettingsJSON;
	}
	public static void updateErrorDetailsToJson(JSONObject resultJson,String errorMessage) throws JSONException
	{
		resultJson.put("msgType", "error");
		resultJson.put("msg",errorMessage);
	}
	public static void getRHSForFolders(JSONObject sessionDetails,JSONArray colDetailsArray,JSONArray rowDetailsArray,GPOMgmtBean gpoMgmtBean,AdventNetResourceBundle rb)
	{
		try
		{
			Long folderId = (Long)sessionDetails.get("folderId");
			JSONObject colDetailsJson = new JSONObject();
			TreeMap<String,Long> nameVsFolderId = new TreeMap<String,Long>();
			HashMap<Long,JSONObject> folderIdVsRowDetails = new HashMap<Long,JSONObject>();
			
			JSONArray rowDetails = null;
			colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.name"));
			colDetailsJson.put("width", "50%");
			colDetailsJson.put("columnName", "FolderName");
			colDetailsJson.put("isSearchable", true);
			colDetailsJson.put("hasSearchIcon", true);
			colDetailsJson.put("iconClassName","gpo-search-icon");
			colDetailsJson.put("placeHolder",rb.getString("admp.mgmt.gpo_mgmt.placeholder.search_folder"));
			colDetailsArray.put(colDetailsJson);
			// Windows folders get one sortable name column. Other folders get an unsortable name
			// column plus a description column.
			if((Boolean)sessionDetails.get("isWindowsFolder"))
			{
				colDetailsJson.put("isSortable", true);
			}
			else
			{
				colDetailsJson.put("isSortable", false);
				colDetailsJson = new JSONObject();
				colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.description"));
				colDetailsArray.put(colDetailsJson);
			}
			String parentTableName = "GPOFolderDetails";
			String rowIdPrefix = "row_fol_";
			DataObject subFolderAndSettingsDO = getSubFoldersAndSecuritySettingsDO(parentTableName,"PARENT_ID","FOLDER_ID",folderId);
			Iterator iter = subFolderAndSettingsDO.getRows(parentTableName);
			// JSONArray of roeDetails for jtable
			while (iter.hasNext())
			{
				JSONArray dataArray = new JSONArray();
				JSONObject dataJSON = new JSONObject();
				JSONObject rowDetailJSON = new JSONObject();
				JSONObject linkJSON = new JSONObject();
				Row row = (Row)iter.next();
				String img = (String)row.get("ICON");
				String folderName = rb.getString((String)row.get("FOLDER_NAME_I18N_KEY"));
				// Icons other than these three stock ones get the "admp-tree-icon" CSS class.
				if(!img.equals("icn-line-file") && !img.equals("icn-gpo-settings") && !img.equals("icn-folder"))
				{
					dataJSON.put("iclass","admp-tree-icon");
				}
				dataJSON.put("img",img);
				dataJSON.put("text",folderName);
				dataArray.put(dataJSON);
				if(!(Boolean)sessionDetails.get("isWindowsFolder"))
				{
					dataJSON = new JSONObject();
					dataJSON.put("text",rb.getString((String)row.get("DESCRIPTION_I18N_KEY")));
					dataArray.put(dataJSON);
				}
				rowDetailJSON.put("data",dataArray);
				linkJSON.put("id",row.get("FOLDER_ID"));
				linkJSON.put("type","folder");
				rowDetailJSON.put("linkDetails",linkJSON);
				rowDetailJSON.put("rowId", rowIdPrefix + row.get("FOLDER_ID"));
				rowDetailsArray.put(rowDetailJSON);
				
				// Folder names are the localized names, so search is done in the user's language.
				// Two subfolders with the same localized name keep only the last id.
				nameVsFolderId.put(folderName,(Long)row.get("FOLDER_ID"));
				folderIdVsRowDetails.put((Long)row.get("FOLDER_ID"),rowDetailJSON);
			}
			rowDetails=rowDetailsArray;
			// The search details are cached per folder the first time it is opened. Later opens
			// rebuild the rows but keep the first cached copy.
			if(gpoMgmtBean.getFolderSearchDetails(folderId) == null) //will not build map again if folder is clicked twice
			{
				Properties searchDetails = new Properties();
				searchDetails.put("nameVsFolderId",nameVsFolderId);
				searchDetails.put("IdVsRowDetails",folderIdVsRowDetails);
				searchDetails.put("rowDetails",rowDetails);
				searchDetails.put("colDetails",colDetailsArray);
				gpoMgmtBean.setFolderIdVsSearchDetails(folderId,searchDetails);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
