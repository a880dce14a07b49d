/*
 * Shared base for handlers that read and edit a GPO's security settings through a session-local
 * copy of its GptTmpl.inf. init loads GPO, session and domain values from a map. folderId,
 * keyValueSplitter and settingNameInFile are not set here, yet the write helpers read them.
 * getValuesStringForGpt fills a setting's value format from UI component JSON, and
 * updateValuesToGPT and writeValuesToGpt put that text into the right section of the local
 * UTF-16LE file. writeInRemoteGpt then copies the file to gpoLocation and updates the GPO version
 * and extension attributes. Other helpers cache dependent-setting rows from the database and turn
 * security descriptor components into audit text.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SecuritySettings implements GPOSettingsMgmt {
	
	protected String gpoGuid = null;
	protected String domainName=null;
	protected String gpoLocation=null;
	protected String sessionId=null;
	protected String sessionSpecificFolderName=null;
	protected String serverName=null;
	protected String gpoUniqId=null;
	protected String gpoName=null;
	protected Long loginId=null;
	protected AdventNetResourceBundle rb=null;
	protected boolean isSecuritySettingsDefined;
	protected HashMap definedSecuritySettings=null;
	protected String gpoDN = null;
	/**
	 * Regular expression that writeValuesToGpt passes to String.split to cut a key line; init does
	 * not set it.
	 */
	protected String keyValueSplitter = null;
	/**
	 * Compared case-insensitively with LockoutDuration in getValuesStringForGpt; init does not set
	 * it.
	 */
	protected String settingNameInFile = null;
	protected String settingTitleInFile = null;
	protected String keyValueFormat = null;
	/**
	 * Folder constant that selects the SDDL prefix and the security-options descriptor handling in
	 * getValuesStringForGpt; init does not set it, so it must be assigned before that call.
	 */
	protected Long folderId=null;
	protected JSONArray rowDetails=null;
	protected JSONArray settingOrObjectIds = null;
	protected Properties serverDetails=null;
	/**
	 * Filled by the first getDependentDetailsDataObject call and returned unchanged after that.
	 */
	protected DataObject dependentDetails = null;
	/**
	 * Lists from UserHandler.getBuiltInObjects, keyed by domain and filled by init.
	 */
	protected HashMap<String, ArrayList<String>> domainVsBuiltinObjects = null;
	protected static Logger logger = Logger.getLogger(SecuritySettings.class.getName());
	
	public boolean getIsSecuritySettingsDefined(){
		return this.isSecuritySettingsDefined;
	}
	/**
	 * Reads each value by key with a cast, so a value of another type throws ClassCastException,
	 * and a missing isSecuritySettingsDefined entry throws NullPointerException when unboxed.
	 */
	public void init(HashMap securitySettingsObject){
		this.gpoGuid = (String)securitySettingsObject.get("gpoGuid");
		this.domainName=(String)securitySettingsObject.get("domainName");
		this.gpoLocation=(String)securitySettingsObject.get("gpoLocation");
		this.gpoDN = (String)securitySettingsObject.get("gpoDN");
		this.sessionId=(String)securitySettingsObject.get("sessionId");
		this.sessionSpecificFolderName = (String)securitySettingsObject.get("sessionSpecificFolderName");
		this.rb=(AdventNetResourceBundle)securitySettingsObject.get("resourceBundle");
		this.isSecuritySettingsDefined=(Boolean) securitySettingsObject.get("isSecuritySettingsDefined");
		this.definedSecuritySettings=(HashMap) securitySettingsObject.get("definedSecuritySettings");
		this.serverName= (String) securitySettingsObject.get("serverName");
		this.gpoUniqId= (String) securitySettingsObject.get("gpoUniqId");
		this.gpoName=(String) securitySettingsObject.get("gpoName");
		this.serverDetails= (Properties) securitySettingsObject.get("serverDetails");
		this.loginId= (Long) securitySettingsObject.get("loginId");
		
		{
			try
			{
				// The lookup runs only when this instance has no entry for the domain yet, so a
				// repeated init for the same domain reuses the stored list; a failed lookup is
				// printed and leaves the domain without an entry.
				if(this.domainVsBuiltinObjects == null || !this.domainVsBuiltinObjects.containsKey(this.domainName))
				{
					if(this.domainVsBuiltinObjects == null)
					{
						this.domainVsBuiltinObjects = new HashMap<String, ArrayList<String>>(); 
					}
					this.domainVsBuiltinObjects.put(this.domainName,UserHandler.getBuiltInObjects(this.domainName));
				}		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Strips every straight double quote and every &quot; entity, e.g. "a",&quot;b&quot; becomes
	 * a,b; a null argument throws NullPointerException.
	 */
	String removeQuotes(String csvToAdd) {
		String newValue = csvToAdd;
		if (newValue.contains("\"")) {
			newValue = newValue.replaceAll("\"", "");
		}
		if (newValue.contains("&quot;")) {
			newValue = newValue.replaceAll("&quot;", "");
		}
		return newValue;		
	}
	/**
	 * Delegates with a null settingId, so no component is remembered as the descriptor holder for
	 * settings 77, 78 and 176.
	 */
	String getValuesStringForGpt(JSONArray componentsValues,
			String valueFormat, HashMap valueMap) {
		return getValuesStringForGpt(null, componentsValues, valueFormat, valueMap);
	}
	
	/**
	 * Walks the components in order. For each one whose %uniqId_N% placeholder appears in
	 * valueFormat, it turns the value into text, substitutes it and stores it in valueMap under
	 * uniqId_N. For example, format Key = %uniqId_5% with component 5 valued 3 gives Key = 3 and
	 * uniqId_5=3. Exceptions are printed; a failure inside the loop returns an empty string, and a
	 * failure after it returns the filled format.
	 */
	String getValuesStringForGpt(Long settingId, JSONArray componentsValues,
			String valueFormat, HashMap valueMap) {
		
		String value = "",valueString="";
		try {
		Long sdUniqId=null;
		for (int i = 0; i < componentsValues.length(); i++) {
			JSONObject compVsdetails = componentsValues.getJSONObject(i);
			int compId = compVsdetails.getInt("compTypeId");
			long uniqId = compVsdetails.getLong("uniqId");

			if (valueFormat.contains("%uniqId_" + uniqId + "%")) {
				
				if (settingNameInFile.equalsIgnoreCase("LockoutDuration")
						&& compVsdetails.getString("value").equals("-1")) {
					value = "0"; // for LockoutDuration, value is 0 if never is
									// chosen.
				} else if (compId == 12) {
					JSONObject objectsList = compVsdetails.getJSONObject("value");
					JSONArray adList = objectsList.getJSONArray("adList");
					JSONArray nonADList = objectsList.getJSONArray("nonADList");

					for (int x = 0; x < adList.length(); x++) {
						JSONObject object = adList.getJSONObject(x);
						String temp = "*" + object.getString("sid");
						value = (value.isEmpty() ? temp : value + "," + temp);
					}

					for (int x = 0; x < nonADList.length(); x++) {
						String temp = nonADList.getString(x);
						value = (value.isEmpty() ? temp : value + "," + temp);
					}
				} else if (compId == 14) {
					// Type 14 is a security descriptor. If it was changed, GPOMgmtUtil.getSDDL
					// builds the text with a prefix chosen by folderId (empty for other folders);
					// otherwise the value is empty. isPermissionDefined records which case
					// applied.
					boolean isPermissionConfigured = compVsdetails.getBoolean("isSDChanged");
					if (isPermissionConfigured) {
						String sddlPrefix = "";
						if (folderId.equals(GPOConstants.SYSTEM_SERVICES_FOLDER)) {
							sddlPrefix = "D:AR";
						} else if (folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER)
								|| folderId.equals(GPOConstants.REGISTRY_FOLDER)) {
							sddlPrefix = "D:PAR";
						}
						
						JSONObject securityDescriptor = compVsdetails.getJSONObject("securityDescriptor");
						value = GPOMgmtUtil.getSDDL(sddlPrefix, securityDescriptor);
						
						//If permissions for services - Permissions tab retain the SACL(current value)
						if (folderId.equals(GPOConstants.SYSTEM_SERVICES_FOLDER)
								|| folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER)
								|| folderId.equals(GPOConstants.REGISTRY_FOLDER)) {
							// The part from S: onward of the value stored earlier under the same
							// key is appended to the new text; with no earlier value, only
							// services get a fixed default appended.
							if (valueMap.containsKey("uniqId_" + uniqId)) {
								// Searching for 'S:' symbol in order to get the existing SACL
								String oldSDDL = (String) valueMap.get("uniqId_" + uniqId);
								if (oldSDDL.contains("S:")) {
									String sacl = oldSDDL.substring(oldSDDL.indexOf("S:"));
									value = value + sacl;
								}
							} else {
								if (folderId.equals(GPOConstants.SYSTEM_SERVICES_FOLDER)) {
									value = value + "S:(AU;FA;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;WD)";
								}
							}
						}
					} else {
						value = "";
					}
					valueMap.put("isPermissionDefined", isPermissionConfigured);
				} else if (compId == 2 || compId == 15 || compId == 8) {
					value = CommonUtil.htmlDeEscape(compVsdetails.getString("value"));
					
				}
				else {
					value = compVsdetails.get("value").toString();
				}
				// replace substitutes every occurrence, so a placeholder used twice gets the same
				// value in both places.
				valueFormat = valueFormat.replace("%uniqId_" + uniqId + "%", value);
				valueMap.put("uniqId_" + uniqId, value);
			}
			else if (settingId != null && (settingId == 77 || settingId == 78 || settingId == 176)) {
				sdUniqId = uniqId;
			}

		}
		
		valueString = valueFormat;
		
		// The second comma-separated field of the filled string, without quotes, is the
		// descriptor. From 4,"X" it stores X under the remembered component and sets
		// isPermissionDefined true; from 4,"" it sets that flag false.
		if (folderId.compareTo(GPOConstants.SECURITY_OPTIONS_FOLDER) == 0
				&& (settingId == 77 || settingId == 78 || settingId == 176))	{
			String[] tempWords = valueString.split(",");

			if (tempWords.length > 0) {
				String sdString = tempWords[1];
				sdString = sdString.replaceAll("\"", "");
				if (sdString.isEmpty()) {
					valueMap.put("isPermissionDefined", false);
				} else {
					valueMap.put("isPermissionDefined", true);
					valueMap.put("uniqId_" + sdUniqId.toString(), sdString);
				}
			}
		}
		}catch(Exception e) {e.printStackTrace();}
		return valueString;
	}

	
	/**
	 * Builds the path of the session-local GptTmpl.inf from product.home, the session folder, the
	 * domain and the last backslash-separated part of gpoLocation, then passes key, title, value
	 * and state to writeValuesToGpt. Only the local copy changes here.
	 */
	void updateValuesToGPT(String key, String title, String value,
			boolean state) throws Exception {
		JSONObject writeJSON = new JSONObject();
		String gpoUniqId = gpoLocation.substring(gpoLocation.lastIndexOf("\\") + 1);
		String tempGptTmplLocation = System.getProperty("product.home")
				+ File.separator + "logs" + File.separator + "gpoPolicies"
				+ File.separator + sessionSpecificFolderName + File.separator
				+ domainName + File.separator + gpoUniqId + File.separator
				+ "Machine" + File.separator + "Microsoft"
				+ File.separator + "Windows NT" + File.separator
				+ "SecEdit" + File.separator + "GptTmpl.inf";
		writeJSON.put("gptTmplLocation", tempGptTmplLocation);
		writeJSON.put("key", key);
		writeJSON.put("title", title);
		writeJSON.put("value", value);
		writeJSON.put("isDefined", state);
		writeValuesToGpt(writeJSON);

	}
	/**
	 * Copies the local GptTmpl.inf, located through the gpoUniqId field, to the same relative path
	 * under gpoLocation via ADHandler.writeToFile. It then passes count to
	 * GPOMgmtUtil.updateGpoVersion and updates the Machine extension attributes. A throwing copy
	 * stops the method before the version call.
	 */
	void writeInRemoteGpt(String settingTitle, int count) throws LocalizedException, Exception {
		String tempGpoLocation = System.getProperty("product.home") + File.separator + "logs" + File.separator + "gpoPolicies" + File.separator + this.sessionSpecificFolderName + File.separator + domainName + File.separator + this.gpoUniqId;
		String tempGptTmplLocation = tempGpoLocation + File.separator + "Machine" + File.separator + "Microsoft" + File.separator + "Windows NT" + File.separator + "SecEdit" + File.separator + "GptTmpl.inf";
		String remoteGptTmplLocation = this.gpoLocation + File.separator + "Machine" + File.separator + "Microsoft" + File.separator + "Windows NT" + File.separator + "SecEdit" + File.separator  + "GptTmpl.inf";

		ADHandler.writeToFile(domainName, this.loginId, tempGptTmplLocation, remoteGptTmplLocation);
		
		// A count of -1 asks for the default: 1 for Group Membership, Registry Keys, File Security
		// and Service General Setting, and 2 for any other section title.
		if (count == -1) {
			String[] incrementBy1Folders = {"[Group Membership]", "[Registry Keys]", "[File Security]" , "[Service General Setting]"};
			if (Arrays.asList(incrementBy1Folders).contains(settingTitle)) {
				count = 1;
			}
			else {
				count = 2;
			}
		}
        GPOMgmtUtil.updateGpoVersion(tempGpoLocation, gpoLocation, this.domainName, loginId, gpoDN, count, "Machine");
	    GPOMgmtUtil.updateExtensionAttributes("Machine", "827D319E-6EAC-11D2-A4EA-00C04F79F83A","803E14A0-B4FB-11D0-A0D0-00A0C90F574B", "securitySettings", this.domainName, loginId, gpoDN, false);
        logger.log(Level.INFO, "Successfully modified GPO :: " + gpoName + " in domain :: " + this.domainName);
	}

	/**
	 * Rewrites one key in the UTF-16LE file by reading every line into memory, then takes one of
	 * three paths: the key was found, only its section was found, or neither was found.
	 */
	void writeValuesToGpt(JSONObject fileLocationAndSettingDetails)
			throws Exception {

		String line = "";
		List<String> allLines = new ArrayList<String>();
		String settingTitle = fileLocationAndSettingDetails.getString("title");
		String fileLocation = (String) fileLocationAndSettingDetails.get("gptTmplLocation");
		String settingKey = (String) fileLocationAndSettingDetails.get("key");
		String value = (String) fileLocationAndSettingDetails.get("value");
		boolean isDefined = (boolean) fileLocationAndSettingDetails.get("isDefined");
		boolean settingFound = false;
		boolean titleFound = false;
		boolean inSection = false;

		String replaceString = value;
		
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocation), "UTF-16LE"));

		while ((line = br.readLine()) != null) {
			
			if(line.contains("\"")){
				line = line.replaceAll("\"", "\\\"");
			}
			// Each header line resets inSection, so only keys below the setting's own header
			// match; titleFound stays true once any line begins with the title.
			if (line.startsWith("[")) {
				inSection = line.startsWith(settingTitle);
			}
			if (line.startsWith(settingTitle)) {
				titleFound = true;
			}
			// Only key lines inside the setting's own section are matched.
			if (line.startsWith(settingKey) && inSection) {
				String[] words = line.split(this.keyValueSplitter);
				words[0] = words[0].trim();
				// A key ending in a letter or digit must match whole, so a longer key that begins
				// with it is not taken. Keys ending in a delimiter (a quoted service or file name,
				// the "group__" prefix of Group Membership) still match the lines they begin.
				if (words[0].equals(settingKey) || (words[0].startsWith(settingKey)
						&& !Character.isLetterOrDigit(settingKey.charAt(settingKey.length() - 1))))
				{
					settingFound = true;
					if (!isDefined) { // if
										// isDefined=false,will
										// remove the previous
										// settings
						continue;
					}
					
					// Group Membership values are split on line breaks and each part is added. The
					// line after the matched key is read and dropped, and the matched line is
					// cleared so it is not kept.
					if (settingTitle.equals("[Group Membership]")) {
						String[] lines = replaceString.split("\n");
						for (String i : lines) {
							allLines.add(i);
						}
						line = br.readLine();
						line = "";
					} else {
					// For any other setting, the whole key line is replaced by the new text.
					line = line.replace(line, replaceString);
				}
			}
			}
			// Empty lines are skipped, so the rewritten file has no blank lines, including ones it
			// had before.
			if(!line.isEmpty())
			{
				allLines.add(line);	
			}
		}

		br.close();

		// The collected lines are written back only when the key was found; otherwise allLines is
		// discarded.
		if (settingFound) {
			GPOMgmtUtil.fileWrite(allLines, fileLocation, "UTF-16LE");
		} else if (titleFound) {
			allLines = new ArrayList<String>();
			BufferedReader br1 = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocation), "UTF-16LE"));

			while ((line = br1.readLine()) != null) {

				if(line.contains("\"")){
					line = line.replaceAll("\"", "\\\"");
				}

				allLines.add(line);
				if (line.contains(settingTitle)) {
					
					if (settingTitle.equals("[Group Membership]")) {
						String[] lines = replaceString.split("\n");
						for (String i : lines) {
							allLines.add(i);
						}
					} else {
						allLines.add(replaceString);
					}
				}
			}
			
			br1.close();
			
			GPOMgmtUtil.fileWrite(allLines, fileLocation, "UTF-16LE");
		} else {
			// When neither exists, the title and the value are appended at the end of the file.
			// Group Membership parts are separated by line breaks, and one final line break
			// follows.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileLocation, true), "UTF-16LE"));
			bw.append(settingTitle);    bw.newLine();
			if (settingTitle.equals("[Group Membership]")) {
				String[] lines = replaceString.split("\n");
				for(int lineIndex =0;lineIndex<lines.length;lineIndex++)
				{
					String templine=lines[lineIndex];
					bw.append(templine);
					if(lineIndex!=lines.length-1){
						bw.newLine();
					}
				}
			} else {
				bw.append(replaceString);
			}
			bw.newLine();
			bw.flush();
			bw.close();
		}
	}
	
	
	/**
	 * Returns a new empty JSONObject for any input; getSubNodeDetails below does the same.
	 */
	public JSONObject deleteObjects(JSONObject msgData) {
		return new JSONObject();
		
	}
	public JSONObject getSubNodeDetails(String nodeId,Long folderId, Long loginId) { 
		return new JSONObject();	
	}
	/**
	 * Returns the field as it stands, so the result is null until something assigns rowDetails;
	 * getSettingOrObjectIDs works the same way.
	 */
	public JSONArray getRowDetails() { 
		return rowDetails;	
	}
	public JSONArray getSettingOrObjectIDs() { 
		return settingOrObjectIds;	
	}

	/**
	 * Removes every entry whose value is an empty TreeSet, e.g. {a=[1], b=[]} becomes {a=[1]}.
	 * Keys are collected first and removed after the loop, because removing from a HashMap while
	 * iterating its entrySet throws ConcurrentModificationException. A non-TreeSet value or
	 * non-String key ends the method with a printed stack trace.
	 */
	void removeEntryfromMap(Map map) {

		try {
			List<String> toBeRemovedEntries = new ArrayList<String>();
			for (Object m : map.entrySet()) {

				Map.Entry<String, TreeSet<Long>> entry = (Map.Entry<String, TreeSet<Long>>) m;
				TreeSet value = entry.getValue();

				if (value.isEmpty()) {
					toBeRemovedEntries.add(entry.getKey());
				}
			}
			Iterator itr = toBeRemovedEntries.iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				map.remove(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The query runs only on the first call, and later calls on this instance return that cached
	 * DataObject.
	 */
	protected DataObject getDependentDetailsDataObject()throws Exception {
		if( this.dependentDetails == null)
		{

			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPODependentSettings"));
			sq.addSelectColumn(Column.getColumn("GPODependentSettings", "*"));
			sq.addSelectColumn(Column.getColumn("DependencyExceptionalValueMapping", "*"));
			sq.addSelectColumn(Column.getColumn("SettingUIDetails", "*"));
			sq.addSelectColumn(Column.getColumn("SettingRangeCompMapping", "*"));
			sq.addSelectColumn(Column.getColumn("SettingOptButtonMapping", "*"));
			sq.addSelectColumn(Column.getColumn("SettingOptButtonConfig", "*"));

			// Links each dependency to its exceptional values, the UI details of the dependent
			// setting, those components' range and option-button mappings, and the option-button
			// configuration.
			sq.addJoin(new Join("GPODependentSettings", "DependencyExceptionalValueMapping",
					new String[]{"DEPENDENCY_ID"}, new String[]{"DEPENDENCY_ID"}, 1));

			sq.addJoin(new Join("GPODependentSettings", "SettingUIDetails", new String[]{"DEPENDENT_SETTING_ID"},
					new String[]{"SETTING_ID"}, 1));

			sq.addJoin(new Join("SettingUIDetails" , "SettingRangeCompMapping",
					new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, 1));

			sq.addJoin(new Join("SettingUIDetails" , "SettingOptButtonMapping",
					new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, 1));

			sq.addJoin(new Join("SettingOptButtonMapping" , "SettingOptButtonConfig",
					new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));

			dependentDetails = CommonUtil.getPersistence().get(sq);
		}
		return dependentDetails;

	}		

	/**
	 * Uses only the first type 14 component. If its descriptor was not changed, it returns an
	 * empty array; otherwise it returns one object per trustee row with trustee, permission,
	 * inheritType and access. With no such component, or an exception before the array exists, it
	 * returns null; a later exception returns the rows built so far.
	 */
	protected JSONArray getPermissionsForAudit(JSONArray componentsValues) {
		JSONArray permissions = null;

		try {
			for (int i = 0; i < componentsValues.length(); i++) {
				JSONObject compVsdetails = componentsValues.getJSONObject(i);
				int compId = compVsdetails.getInt("compTypeId");

				if (compId == 14) {

					boolean isPermissionConfigured = compVsdetails.getBoolean("isSDChanged");
					permissions = new JSONArray();

					if (isPermissionConfigured) {

						JSONObject securityDescriptor = compVsdetails.getJSONObject("securityDescriptor");
						JSONArray trusteeRows = securityDescriptor.getJSONArray("trusteeRows");
						JSONObject basicPermissions = securityDescriptor.getJSONObject("basicPermissions");
						JSONObject advancedPermissions = securityDescriptor.getJSONObject("advancedPermissions");
						JSONObject appliesTo = securityDescriptor.getJSONObject("appliesTo");
						JSONObject aceTypes = securityDescriptor.getJSONObject("aceTypes");

						for (int j=0; j<trusteeRows.length(); j++) {

							JSONObject ACE = new JSONObject();
							StringBuffer permission = null;
							String inheritType = "-", aceType = "-";

							JSONObject trustee = trusteeRows.getJSONObject(j);

							// Trustee rows with an empty selectedList are left out.
							if (trustee.getJSONObject("selectedList").length() == 0)
								continue;

							JSONArray selectedBasic = trustee.getJSONArray("basicPermissionId");
							JSONArray selectedAdvanced = trustee.getJSONArray("advancedPermissionId");
							List selectedAdvancedList = FcJSONUtility.JSONArrayToList(selectedAdvanced);

							// Texts are joined with a comma and space, basic ones first, then the
							// advanced ones still listed. For example, basic Read with
							// onSelectPermissions 1 and 2, and advanced 1 and 3 selected, gives
							// Read followed by the text of 3.
							for (int itr=0; itr<selectedBasic.length(); itr++) {

								String basicPermId = selectedBasic.get(itr).toString();
								JSONObject basicPermJSON = basicPermissions.getJSONObject(basicPermId);
								permission = permission == null ? new StringBuffer() : permission.append(", ");
								permission = permission.append(basicPermJSON.getString("text"));

								if (selectedAdvancedList.size() > 0) { // advanced permissions implied by a selected basic permission are not listed again
									JSONArray onSelectBasic = basicPermJSON.getJSONArray("onSelectPermissions");
									for (int k=0; k<onSelectBasic.length(); k++) {
										int dependentId = onSelectBasic.getInt(k);
										if (selectedAdvancedList.contains(String.valueOf(dependentId))) {
											selectedAdvancedList.remove(selectedAdvancedList.indexOf(String.valueOf(dependentId)));
										}
									}
								}
							}

							for (int itr=0; itr<selectedAdvancedList.size(); itr++) {

								String advancedPermId = selectedAdvancedList.get(itr).toString();
								permission = permission == null ? new StringBuffer() : permission.append(", ");
								permission = permission.append(advancedPermissions.getJSONObject(advancedPermId).getString("text"));
							}

							// An appliesTo of -1 leaves inheritType as -; access is the text of
							// the selected ACE type.
							String selectedInheritType = trustee.get("appliesTo").toString();
							if (!selectedInheritType.equals("-1")) {
								inheritType = appliesTo.getJSONObject(selectedInheritType).getString("text");
							}

							aceType = aceTypes.getJSONObject(trustee.get("aceTypeId").toString()).getString("text");

							ACE.put("trustee", trustee.getString("name"));
							ACE.put("permission", permission.toString());
							ACE.put("inheritType", inheritType);
							ACE.put("access", aceType);

							permissions.put(ACE);
						}
					}
					return permissions;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}
		return permissions;

	}

	/**
	 * Formats each permission as [ trustee, permission, inheritType, access ] and separates
	 * entries with <br/>, e.g. [ A, Read, -, T ]<br/>[ B, Write, -, T ]. An empty array gives [],
	 * and null gives an empty string. A missing key prints the error and returns what was built so
	 * far.
	 */
	protected String getPermissionsStringForAudit(JSONArray permissions) {
		StringBuffer permissionsString = new StringBuffer();

		try {
			if (permissions != null) {
				if (permissions.length() == 0) {
					permissionsString = permissionsString.append("[]");
				}
				else {
					for (int i=0; i<permissions.length(); i++) {

						JSONObject permissionJSON = permissions.getJSONObject(i);
						StringBuffer perm = new StringBuffer("[ ");
						perm = perm.append(permissionJSON.getString("trustee"));
						perm = perm.append(", ");
						perm = perm.append(permissionJSON.getString("permission"));
						perm = perm.append(", ");
						perm = perm.append(permissionJSON.getString("inheritType"));
						perm = perm.append(", ");
						perm = perm.append(permissionJSON.getString("access")+" ]");

						permissionsString = i == 0 ? permissionsString.append(perm) : permissionsString.append("<br/>"+perm);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return permissionsString.toString();
	}
}
