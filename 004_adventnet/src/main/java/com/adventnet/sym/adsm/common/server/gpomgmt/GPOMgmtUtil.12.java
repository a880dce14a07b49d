package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.GPOSettingsMgmt;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {
	private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());

    /**
     * Removes the local copy of one GPO (named by the CN of gpoDN) under
     * logs/gpoPolicies/<session> and logs/gpoPolicies/backup, or, when deleteOnly is false, makes
     * sure the session and domain folders exist. With a null sessionSpecificFolderName only the
     * backup folder is touched.
     */
    public static void deleteLocalFolder(String gpoDN, String domainName, boolean deleteOnly, String sessionSpecificFolderName) throws Exception {
		String gpoCN = StrUtil.getNameFromDN(gpoDN);
		String productHome = System.getProperty("product.home");
		String[] folders = {"gpoPolicies", "gpoPolicyBackup"};


        for (String folderName : folders) {
			// Without a session folder the gpoPolicies path would end in "null", so that folder is
			// skipped entirely.
			if (folderName.equalsIgnoreCase("gpoPolicies") && sessionSpecificFolderName == null) {
				continue;
			}
	
			String baseLocation = productHome + File.separator+"logs" + File.separator + folderName;
			String sourceLocation = baseLocation + (folderName.equalsIgnoreCase("gpoPolicies") ? File.separator + sessionSpecificFolderName  : "") ;
			// For gpoPolicyBackup the source equals the base, and checkInsideFolder rejects the
			// base itself, so the check runs only when a session segment was appended.
			if (!sourceLocation.equals(baseLocation)) {
				checkInsideFolder(baseLocation, sourceLocation);
			}
			// All three levels are checked before anything is deleted or created, so a domainName
			// or CN containing ".." or separators fails here instead of reaching cleanDirectory.
			checkInsideFolder(baseLocation, sourceLocation + File.separator + domainName);
			checkInsideFolder(baseLocation, sourceLocation + File.separator + domainName + File.separator + gpoCN);
			File file = new File(sourceLocation);
			if(file.exists()){
			    sourceLocation = sourceLocation + File.separator + domainName ;
			    file = new File(sourceLocation);
				if (file.exists()) {
					sourceLocation = sourceLocation + File.separator + gpoCN ;
					file = new File(sourceLocation);
					// The GPO folder is emptied first because File.delete only removes empty
					// directories.
					if (file.exists()) {
						FileUtils.cleanDirectory(file);
						file.delete();
					}
				} else if(!deleteOnly) {
					file.mkdir();
				}
			}
			else if(!deleteOnly)
			{
				file.mkdir();
				sourceLocation = sourceLocation + File.separator + domainName;
				file =  new File(sourceLocation);
				file.mkdir();
			}
		}
	}
    
    public static void deleteHDTUserProfiles(String[] userNames) throws DataAccessException {
    	// comparator 8: NAME in userNames
    	Criteria cr = new Criteria(Column.getColumn("UserFoldersDomainMapping", "NAME"), userNames, 8);
    	CommonUtil.getPersistenceNT().delete(cr);
    }
	
    /**
     * Copies the GPO from sysvol to the session folder once per session, then groups the lines of
     * its GptTmpl.inf by section title into titleVsValues. The other maps are put into
     * definedGPODetails empty. Returns false when GPT.INI has Version=0, meaning nothing has been
     * configured and the template is not read.
     */
    public static boolean populateSettingsStateTable(JSONObject sessionAndGPODetails, HashMap definedGPODetails, HashMap gpoValues) throws Exception {
		HashMap fileDetails = new HashMap();
		HashMap registryDetails = new HashMap();
		HashMap settingIdVsValues = new HashMap();
		JSONObject restrictedGroupDetails = new JSONObject();
		HashMap serviceIdVsValues = new HashMap();
		Properties titleVsValues = new Properties();

		boolean settingsConfigured = true;
		String gpoLocation = sessionAndGPODetails.getString("gpoLocation");
		String domainName = sessionAndGPODetails.getString("domainName");
		String gpoUniqId = sessionAndGPODetails.getString("uniqId");
		String productHome = System.getProperty("product.home");
		String tempGpoLocation = productHome + File.separator + "logs" + File.separator+ "gpoPolicies" + File.separator +sessionAndGPODetails.getString("sessionSpecificFolderName")+ File.separator + domainName + File.separator+ gpoUniqId;
		checkInsideFolder(productHome + File.separator + "logs" + File.separator + "gpoPolicies", tempGpoLocation);

		// The flag makes the remote copy happen only once; later calls reuse the local files, so
		// local edits are not overwritten.
		if(!(Boolean) gpoValues.get("IS_GPO_FOLDER_COPIED_FROM_NATIVE")) {
			// Preferences folders are emptied before the copy so no files from an earlier copy
			// stay mixed with the new ones.
			clearLocalPreferenceFolder(tempGpoLocation);
			ADHandlerForMgmt.moveFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, gpoLocation, tempGpoLocation);
			gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", true);
			System.out.println("Session specific sysvol folder name for user id : "+sessionAndGPODetails.getLong("loginId") +" is "+sessionAndGPODetails.getString("sessionSpecificFolderName") );
		}

		BufferedReader buffReader = null;
		try {
			buffReader = new BufferedReader(new FileReader(tempGpoLocation + "\\GPT.INI"));
			String line;
			while((line =buffReader.readLine()) != null) {
				if(line.startsWith("Version")) {
					String[] lineWords = line.split("=");
					// Only the first "Version" line decides; a line without "=" would throw here.
					if(lineWords[1].trim().equals("0")) {
						settingsConfigured = false;
					}
					break;
				}
			}
		} finally {
			finallyCloseBufferedReader(buffReader);
		}
		ArrayList settingLines = new ArrayList();

		if(settingsConfigured) {
			String fileLocation = tempGpoLocation + "\\Machine\\Microsoft\\Windows NT\\SecEdit\\GptTmpl.inf";
			File f = new File(fileLocation);
			if(f.exists()) {
				try {
					// Security templates are stored as UTF-16LE, so reading with the platform
					// charset would garble every line.
					buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocation),"UTF-16LE"));
					String line;
					while( (line = buffReader.readLine()) != null) {
						if(line.isEmpty()) {
							continue; //proceeding reading the next line if the current line is empty
						}
						if(line.startsWith("[")) { //if line starts with [ then the line is a title
							if(titleVsValues.containsKey(line)) {
								// A section title seen twice keeps appending to the same list,
								// e.g. two "[Registry Values]" blocks become one list.
								settingLines = (ArrayList) titleVsValues.get(line); // to merge values with the same title but comes in different places.
							} else {
								settingLines = new ArrayList();
								titleVsValues.put(line, settingLines);
							}
						} else {
							// Lines before the first title go into the initial list, which is not
							// stored in titleVsValues.
							settingLines.add(line); // add the line to the list of other values of this title
						}
					}
				} finally {
					finallyCloseBufferedReader(buffReader);
				}
			}
		}

		definedGPODetails.put("titleVsValues", titleVsValues);
		definedGPODetails.put("settingIdVsValues", settingIdVsValues);
		definedGPODetails.put("serviceIdVsValues", serviceIdVsValues);
		definedGPODetails.put("restrictedGroupDetails", restrictedGroupDetails);
		definedGPODetails.put("fileDetails", fileDetails);
		definedGPODetails.put("registryDetails", registryDetails);
		return settingsConfigured;
	}

	/**
	 * Throws unless path resolves inside baseFolder. Canonical paths collapse ".." and links, and
	 * the trailing separator keeps a sibling such as "gpoPoliciesX" and the base folder itself
	 * from passing.
	 */
	private static void checkInsideFolder(String baseFolder, String path) throws IOException {
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base + File.separator)) {
			throw new IOException("Path is outside of " + baseFolder);
		}
	}

	public static void finallyCloseBufferedReader(BufferedReader buffReader){
		try{
			if(buffReader != null){
				buffReader.close();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "Exception has occured while closing the BufferedReader : "+e);
		}
	}
	
	/**
	 * Creates an empty security template for a GPO that has none. The Microsoft, Windows NT and
	 * SecEdit folders are created one level at a time on the remote side, the GPO is copied
	 * locally, a default template is written there and then written back to the remote path.
	 * Nothing happens when the remote template already exists.
	 */
	public static void checkAndCreateGptFile(JSONObject sessionAndGPODetails, HashMap gpoValues) throws LocalizedException, Exception {
		String gpoLocation = sessionAndGPODetails.getString("gpoLocation");
		Long loginId = sessionAndGPODetails.getLong("loginId");
		String domainName = (String) sessionAndGPODetails.get("domainName");
		// The domain name is validated before it is used in any remote or local path.
		if (!DomainUtil.isValidDomainName(domainName)) {
			throw new Exception("Invalid DomainName");
		}
		String temp = gpoLocation;
		String tempRemoteGPTLocation = gpoLocation + "\\Machine\\Microsoft\\Windows NT\\SecEdit\\GptTmpl.inf";
		gpoLocation = gpoLocation + "\\Machine\\Microsoft";
		if (!ADHandler.isFolderExists(domainName, loginId, tempRemoteGPTLocation)) {
			if (!ADHandler.isFolderExists(domainName, loginId, gpoLocation)) {
				ADHandler.createFolder(domainName, loginId, gpoLocation);
			}
			gpoLocation = gpoLocation + "\\Windows NT";
			if(!ADHandler.isFolderExists(domainName, loginId, gpoLocation)) {
				ADHandler.createFolder(domainName, loginId, gpoLocation);
			}
			gpoLocation = gpoLocation + "\\SecEdit";
			if(!ADHandler.isFolderExists(domainName, loginId, gpoLocation)) {
				ADHandler.createFolder(domainName, loginId, gpoLocation);
			}
			String tempGpoLocation = System.getProperty("product.home")+ File.separator + "logs" + File.separator+ "gpoPolicies" + File.separator +sessionAndGPODetails.getString("sessionSpecificFolderName") + File.separator + domainName + File.separator +sessionAndGPODetails.get("uniqId");
			checkInsideFolder(System.getProperty("product.home") + File.separator + "logs" + File.separator + "gpoPolicies", tempGpoLocation);
			ADHandlerForMgmt.moveFolder(domainName, loginId, temp, tempGpoLocation);
			tempGpoLocation = tempGpoLocation + "\\Machine\\Microsoft\\Windows NT\\SecEdit\\GptTmpl.inf";
			// The file is opened in append mode below, so it must exist and be empty here for the
			// BOM to come first.
			new File(tempGpoLocation).createNewFile();
			String[] defaultLines = { "[Unicode]", "Unicode=yes", "[Version]", "signature=\"$CHICAGO$\"", "Revision=1" };
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempGpoLocation, true), "UTF-16LE"));
			// The BOM and the "Unicode=yes" header are what mark the file as a UTF-16LE template
			// when it is read.
			bw.write("\ufeff"); // byte order mark, written as FF FE in UTF-16LE
			for (int i = 0; i < defaultLines.length; i++) {
				bw.write(defaultLines[i]);
				bw.newLine();
			}
			bw.flush();
			bw.close();
			// The local copy was just refreshed, so populateSettingsStateTable must not copy the
			// folder again.
			gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", true);
			ADHandler.writeToFile(domainName, loginId, tempGpoLocation, tempRemoteGPTLocation);
			System.out.println("Session specific sysvol folder name for user id : " + loginId + " is " + sessionAndGPODetails.getString("sessionSpecificFolderName") );
		}
	}

	/**
	 * Refreshes the local copy of the GPO from sysvol regardless of the copied flag.
	 */
	public static void copyGpoSettingFilesToLocal(JSONObject sessionAndGPODetails) throws LocalizedException, Exception {
		String domainName = sessionAndGPODetails.getString("domainName");
		String tempGpoLocation = System.getProperty("product.home")+ File.separator + "logs" + File.separator+ "gpoPolicies" + File.separator +sessionAndGPODetails.getString("sessionSpecificFolderName") + File.separator + domainName + File.separator+sessionAndGPODetails.getString("uniqId");
		checkInsideFolder(System.getProperty("product.home") + File.separator + "logs" + File.separator + "gpoPolicies", tempGpoLocation);
		clearLocalPreferenceFolder(tempGpoLocation);
		ADHandlerForMgmt.moveFolder(domainName, sessionAndGPODetails.getLong("loginId"), sessionAndGPODetails.getString("gpoLocation"), tempGpoLocation);
	}

	/**
	 * Only Machine/Preferences and User/Preferences are emptied; the folders themselves stay. An
	 * IOException is logged and not passed on.
	 */
	public static void clearLocalPreferenceFolder(String localGpoLocation) throws Exception {
		try {
			String[] subFolders = { "Machine", "User" };
			for (String subfolder : subFolders) {
				File file = new File(localGpoLocation + File.separator + subfolder + File.separator + "Preferences");
				if (file.exists()) {
					FileUtils.cleanDirectory(file);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Picks a seven or eight digit number, 1000000 to 10000000, whose folder does not yet exist
	 * under gpoPolicies. The folder is not created here, so two callers may pick the same name
	 * before either creates it.
	 */
	public static String getSessionSpecificFolderName() {
		// The string "null" is returned when the lookup fails.
		String uniqueFolderPath = "null";
		try {
			String gpoPoliciesFolderPath = new StringBuilder(System.getProperty("product.home")).
					append(File.separator).append("logs").append(File.separator).
					append("gpoPolicies").append(File.separator).toString();
			int randomNumber;
			File file;
			do {
				// Math.random() is in [0,1), so the product is below 9000001 and the cast gives at
				// most 10000000.
				randomNumber = (int)(Math.random() * 9000001 + 1000000);
				file = new File(gpoPoliciesFolderPath + randomNumber);
			} while (file.exists());
			uniqueFolderPath = String.valueOf(randomNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueFolderPath;
	}
	
	/**
	 * Returns all columns of rows where columnName equals folderId (comparator 0), optionally
	 * sorted ascending. Returns null when the query fails.
	 */
	public static DataObject getSubFoldersAndSecuritySettingsDO(String tableName, String columnName, String sortColumn, Long folderId) throws Exception{
		DataObject dataObj =null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(tableName, columnName), folderId, 0));
			if(sortColumn != null) {
				sq.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
			}
			dataObj = CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Builds an SDDL string: sddlPrefix followed by all deny ACEs, then all allow ACEs, each
	 * "(type;inheritance;rights;;;trustee)". Rows flagged isTemp are left out. On any error the
	 * partly built value or just the prefix is returned.
	 */
	public static String getSDDL(String sddlPrefix, JSONObject securityDescriptor) {
		String value = sddlPrefix;
		try {
			// Well-known SIDs are mapped to their SDDL alias from this table; unknown SIDs are
			// written as the SID itself.
			DataObject trusteeDO = CommonUtil.getPersistence().get("TrusteeValueMapping",(Criteria) null);
			JSONArray trusteeRows = securityDescriptor.getJSONArray("trusteeRows");
			JSONObject sdDetails = securityDescriptor.getJSONObject("sdDetails");
			JSONObject inheritTypes = securityDescriptor.getJSONObject("appliesTo");
			JSONObject aceTypes = securityDescriptor.getJSONObject("aceTypes");
			JSONObject basicPermissions = securityDescriptor.getJSONObject("basicPermissions");
			JSONObject advancedPermissions = securityDescriptor.getJSONObject("advancedPermissions");

			ArrayList denyAces = new ArrayList();
			ArrayList allowAces = new ArrayList();
			for (int i = 0; i < trusteeRows.length(); i++) {
				String ace = new String();
				JSONObject trusteeRow = trusteeRows.getJSONObject(i);
				if(trusteeRow.has("isTemp") && trusteeRow.getBoolean("isTemp")){
					continue;
				}
				String sid = trusteeRow.getString("trusteeId");
				JSONArray basicPermissionIds = trusteeRow.getJSONArray("basicPermissionId");
				JSONArray advancedPermissionIds = trusteeRow.getJSONArray("advancedPermissionId");
				ArrayList selectedBasicPerms = (ArrayList) FcJSONUtility.JSONArrayToList(basicPermissionIds);
				ArrayList selectedAdvancedPerms = (ArrayList) FcJSONUtility.JSONArrayToList(advancedPermissionIds);
				Long aceTypeId = trusteeRow.getLong("aceTypeId");
				Long appliesToId = trusteeRow.getLong("appliesTo");

				String allowOrDeny = "";
				allowOrDeny = aceTypes.getJSONObject(aceTypeId.toString()).getString("accessString");
				String inheritance = "";
				if(sdDetails.getBoolean("hasAppliesToColumn")){
					inheritance = inheritTypes.getJSONObject(appliesToId.toString()).getString("accessString");
				}
				String permissions = "";
				Long permAccessMask = 0L;
				boolean useAccessMask = false;
				// Permissions implied by a selected basic permission are dropped from both lists
				// so their rights are not repeated, e.g. a full-control entry removes the read and
				// write entries it includes.
				for (int permIndex = 0; permIndex < selectedBasicPerms.size(); permIndex++) {
					Object basicPermId = selectedBasicPerms.get(permIndex);
					JSONObject basicPerm = basicPermissions.getJSONObject(basicPermId.toString());
					JSONArray onSelectPermissions = basicPerm.getJSONArray("onSelectPermissions");
					for (int j = 0; j < onSelectPermissions.length(); j++) {
						Object dPerm = onSelectPermissions.get(j);
						selectedAdvancedPerms.remove(dPerm.toString());
						selectedBasicPerms.remove(dPerm.toString());
					}
				}
				Iterator itr = selectedBasicPerms.iterator();
				// If any remaining permission has no access string, rights are written as one hex
				// mask for the whole ACE instead of letter codes.
				while (itr.hasNext() && !useAccessMask) {
					Object basicPermId = itr.next();
					JSONObject basicPerm = basicPermissions.getJSONObject(basicPermId.toString());
					if(basicPerm.getString("accessString").isEmpty()){
						useAccessMask = true;
					}
				}
				itr = selectedAdvancedPerms.iterator();
				while (itr.hasNext() && !useAccessMask) {
					Object advancedPermId = itr.next();
					JSONObject advancedPerm = advancedPermissions.getJSONObject(advancedPermId.toString());
					if(advancedPerm.getString("accessString").isEmpty()){
						useAccessMask = true;
					}
				}
				for (int permIndex = 0; permIndex < selectedBasicPerms.size(); permIndex++) {
					Object basicPermId = selectedBasicPerms.get(permIndex);
					JSONObject basicPerm = basicPermissions.getJSONObject(basicPermId.toString());
					String accesStr = basicPerm.getString("accessString");
					if(!useAccessMask && !permissions.contains(accesStr)){
						if(!permissions.isEmpty()){
							// Access strings are made of two-letter rights, so only pairs not
							// already present are appended, e.g. "RPWP" then "RPLC" gives
							// "RPWPLC".
							for (int index=0; index<=accesStr.length()-1; index = index+2){
								String temp = accesStr.substring(index, index+2);
								if(!permissions.contains(temp)){
									permissions = permissions + temp;
								}
							}
						} else {
							permissions = permissions + accesStr;
						}
					} else if (useAccessMask) {
						Long accessMask = basicPerm.getLong("accessMask");
						if(permAccessMask.compareTo(0L) != 0){
							permAccessMask = new Long(permAccessMask | accessMask);
						} else {
							permAccessMask = accessMask;
						}
					}
				}
				itr = selectedAdvancedPerms.iterator();
				while (itr.hasNext()) {
					Object advancedPermId = itr.next();
					JSONObject advancedPerm = advancedPermissions.getJSONObject(advancedPermId.toString());
					String accessString = advancedPerm.getString("accessString");
					if(!useAccessMask && !permissions.contains(accessString) ){
						permissions = permissions + accessString;
					} else if (useAccessMask) {
						Long accessMask = advancedPerm.getLong("accessMask");
						if(permAccessMask.compareTo(0L) != 0){
							permAccessMask =  new Long(permAccessMask | accessMask);
						} else {
							permAccessMask =  accessMask;
						}
					}
				}
				if(useAccessMask) {
					// Masks are ORed together, e.g. 0x1 and 0x4 give "0x5".
					permissions = "0x" + Long.toHexString(permAccessMask);
				}
				String trustee = "";
				Row wellDefined = trusteeDO.getRow("TrusteeValueMapping",new Criteria(Column.getColumn("TrusteeValueMapping", "SID_STRING"), sid, 0));
				if (wellDefined == null) {
					trustee = sid;
				} else {
					String trusteeString = (String) wellDefined.get("VALUE");
					if(!trusteeString.isEmpty()) {
						trustee = trusteeString;
					} else {
						trustee = (String) wellDefined.get("SID_STRING");
					}
				}
				ace = "(" + allowOrDeny + ";" + inheritance + ";" + permissions + ";;;" + trustee + ")";
				// Any type other than "A" is put with the deny ACEs, which are written first.
				if(allowOrDeny.equalsIgnoreCase("A")) {
					allowAces.add(ace);
				} else {
					denyAces.add(ace);
				}
			}
			Iterator denyItr = denyAces.iterator();
			while(denyItr.hasNext()) {
				value = value + denyItr.next();
			}
			Iterator allowItr = allowAces.iterator();
			while (allowItr.hasNext()) {
				value = value + allowItr.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns column details, rows and ids for a folder or a GPO settings listener, filtered to
	 * entries whose name contains searchText ignoring case. With an empty searchText the
	 * unfiltered rows are returned. On error an empty object is returned.
	 */
	public static JSONObject getSecuritySearchResult(String searchText, Long folderId, String sessionId, String gpoGuid, Integer folderType, GPOMgmtBean gpoMgmtBean) {
		JSONObject rhsDetails = new JSONObject();
		try {
			JSONArray rowDetails = null;
			JSONArray colDetails = null;
			JSONArray settingOrObjectIds = new JSONArray();
			HashMap idVsRows = null;
			TreeMap nameVsId = null;
			if(folderType == GPOConstants.ALL_FOLDERS_TYPE) {
				Properties searchDetails = gpoMgmtBean.getFolderSearchDetails(folderId);
				nameVsId = (TreeMap)searchDetails.get("nameVsFolderId");
				idVsRows = (HashMap)searchDetails.get("IdVsRowDetails");
				rowDetails = (JSONArray)searchDetails.get("rowDetails");
				// colDetails are copied here because curText is written into the first column
				// below, and the cached details from the bean must stay unchanged.
				colDetails = new JSONArray(((JSONArray)searchDetails.get("colDetails")).toString());
			} else {
				HashMap gpoGuidVsValues = gpoMgmtBean.getGPOsInSession(sessionId);
				HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
				HashMap folderTypeVsListener = (HashMap) gpoValues.get("LISTENERS");
				GPOSettingsMgmt iGPOMgmt =(GPOSettingsMgmt)folderTypeVsListener.get(folderType);
				idVsRows = iGPOMgmt.getIdVsRowDetails();
				nameVsId = iGPOMgmt.getNameVsId();
				rowDetails = iGPOMgmt.getRowDetails();
				settingOrObjectIds = iGPOMgmt.getSettingOrObjectIDs();
				colDetails = iGPOMgmt.getColDetails();
			}

			if(!searchText.isEmpty()) {
				rowDetails = new JSONArray();
				settingOrObjectIds = new JSONArray();
				// nameVsId is a TreeMap, so matches come out in name order.
				for(Object e : nameVsId.entrySet()) {
					Map.Entry<String, Long> entry = (Map.Entry<String, Long>) e;
					String name = entry.getKey();
					if(name.toLowerCase().contains(searchText.toLowerCase())) {
						rowDetails.put((JSONObject) idVsRows.get(entry.getValue()));
						settingOrObjectIds.put(entry.getValue());
					}
				}
				for(int i = 0; i < colDetails.length(); i++) {
					JSONObject colDetail = colDetails.getJSONObject(i);
					if(i == 0) {
						if(!searchText.isEmpty())
							colDetail.put("curText", searchText);
					}
				}
			}
			rhsDetails.put("colDetails", colDetails);
			rhsDetails.put("rowDetails", rowDetails);
			rhsDetails.put("settingIdsOrObjectIds", settingOrObjectIds);
			rhsDetails.put("msg", "success");
			rhsDetails.put("msgType", "success");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rhsDetails;
	}
}
