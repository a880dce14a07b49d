/*
 * Compares settings from several GPO reports and returns the results as JSON, split into settings
 * whose values differ, settings that are identical across GPOs, and all settings.
 * compareGPOSettings parses every report file in a directory. It passes each GPO's security and
 * ADMX sections to insertIntoResultant, which calls checkAndGetId to give every folder and setting
 * a numeric key shared by all GPOs, so one setting from several GPOs lands in one entry holding a
 * value per GPO. Empty folders are then dropped, and getDifferenceOrDuplicate runs twice on
 * separate deep copies, using compare to match per-GPO values. getSecuritySettings builds
 * per-setting state texts for one GPO's stored security settings into caller-supplied maps. The
 * remaining helpers supply labels, a temp path and display text.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.GPOSettingsMgmt;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.SecuritySettingsUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers with no instance state; the JSON objects passed between the methods
 * carry all shared state, and several methods change their arguments in place.
 */
public class GPOReportResultUtil {

	/**
	 * Used by compare to log value types it does not compare.
	 */
	private static Logger logger = Logger.getLogger(GPOReportResultUtil.class.getName());

	/**
	 *
	 * insertIntoResultant it is used to insert required data into resultant object for comparing,
	 * @param gpoId
	 * @param gpoDetails
	 * @param allFolderIds
	 * @param allSettingIds
	 * @param folderNameVsIds
	 * @param settingNameVsIds
	 * @param folderAndSettingDetails
	 * @param isADMX
	 * @param isMachineFolder
	 * @param rb
	 * @param searchText
	 */

	public static void insertIntoResultant(String gpoId, JSONObject gpoDetails, JSONArray allFolderIds, JSONArray allSettingIds, JSONObject folderNameVsIds,
			JSONObject settingNameVsIds, JSONObject folderAndSettingDetails, boolean isADMX, boolean isMachineFolder, AdventNetResourceBundle rb, String searchText) {
		
		// categoryNames lists the folder keys of gpoDetails in order; when it is missing,
		// folderCount is zero and the method adds nothing.
		JSONArray folderNames = gpoDetails.optJSONArray("categoryNames");
		int folderCount = folderNames != null ? folderNames.length() : 0;
		// ADMX sections keep a setting's display text under state and security sections under
		// value; the text found becomes curStateText.
		String settingValueKey = "value";

		if (isADMX) {
			settingValueKey = "state";
		}

		if (folderCount > 0) {

			for (int i = 0; i < folderCount; i++) {

				String folderName = folderNames.getString(i);

				// getJSONObject throws if a listed category name has no matching object.
				JSONObject gpoFolderDetails = gpoDetails.getJSONObject(folderName);

				// Folder ids are shared across GPOs: a folder with the same name and the same
				// machine/user flag gets its existing id back, so settings from several GPOs merge
				// under one folder entry.
				int folderId = checkAndGetId(folderName, allFolderIds, folderNameVsIds, folderAndSettingDetails, isMachineFolder, null);

				JSONObject folderDetails = folderAndSettingDetails.optJSONObject(String.valueOf(folderId));
				boolean folderSearch = false;
				// A null or empty search text turns filtering off; otherwise folderSearch is true
				// when the folder name contains the text, ignoring case.
				if(searchText != null && !searchText.isEmpty()) {
					if(StringUtils.containsIgnoreCase(folderName, searchText)) {
						folderSearch = true;
					}
				}

				// The folder entry is built only the first time its id is seen; later GPOs reuse
				// the name, path and header stored here.
				if (folderDetails == null) {

					folderDetails = new JSONObject();
					folderAndSettingDetails.put(String.valueOf(folderId), folderDetails);
					String path = gpoFolderDetails.optString("path");

					// optString gives an empty string for a missing path. ADMX folders without a
					// path get a prefix built from three localized labels, the first chosen by
					// isMachineFolder.
					if ((path == null || path.isEmpty()) && isADMX) {

						if (isMachineFolder) {
							path = rb.getString("admp.mgmt.gpoedit.computer_configuration");
						}

						else {
							path = rb.getString("admp.mgmt.gpoedit.user_configuration");
						}

						path += " / " + rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies") + " / " + rb.getString("admp.mgmt.gpo_mgmt.folder_name_administrative_templates");
					}

					// Every segment of a slash-separated name except the last is added to the
					// path, and the last segment becomes the display name: path P with name A/B/C
					// gives path "P / A / B" and name C. The id was already taken from the full
					// name.
					if (folderName.contains("/")) {

						String[] tempArray = folderName.split("/");

						int tempLength = tempArray.length - 1;

						for (int index = 0; index < tempLength; index++) {
							path += " / " + tempArray[index];
						}

						folderName = tempArray[tempLength];
					}

					folderDetails.put("name", folderName);
					folderDetails.put("path", path);
					// A folder without its own header gets the localized action-settings label.
					folderDetails.put("header", gpoFolderDetails.optString("header", rb.getString("admp.deleg.hdt_deleg.hdd_reports.action_settings")));
					folderDetails.put("isMachineFolder", isMachineFolder);
					// settings holds setting ids as strings, in the order they were first seen.
					folderDetails.put("settings", new JSONArray());

				}

				// settingsArr is required; getJSONArray throws if a folder lacks it.
				JSONArray gpoSettings = gpoFolderDetails.getJSONArray("settingsArr");

				Iterator itr = gpoSettings.iterator();

				while (itr.hasNext()) {
					
					boolean settingSearch = false;

					JSONObject gpoSettingDetails = (JSONObject) itr.next();

					String settingName = gpoSettingDetails.getString("name");
					
					if(searchText != null && !searchText.isEmpty()) {
						if(StringUtils.containsIgnoreCase(settingName, searchText)) {
							settingSearch = true;
						}
					}

					// Settings are matched by name within this folder id, so one setting name
					// under two folders yields two separate entries.
					int settingId = checkAndGetId(settingName, allSettingIds, settingNameVsIds, folderAndSettingDetails, isMachineFolder, folderId);

					JSONObject settingDetails = folderAndSettingDetails.optJSONObject(String.valueOf(settingId));

					// A new setting entry records its name and folder and is added to the folder's
					// settings list once; later GPOs only add their own key to it.
					if (settingDetails == null) {

						settingDetails = new JSONObject();
						folderAndSettingDetails.put(String.valueOf(settingId), settingDetails);

						folderDetails.getJSONArray("settings").put(String.valueOf(settingId));

						settingDetails.put("settingName", settingName);
						settingDetails.put("categoryId", folderId);
					}

					boolean showMoreLink = false;	
					JSONArray uiDetails = gpoSettingDetails.optJSONArray("uiDetails");
					// showMoreLink is true only when the setting has a non-empty uiDetails array.
					if(uiDetails != null && uiDetails.length() > 0) showMoreLink = true;
					JSONObject json = new JSONObject();
					json.put("curStateText", gpoSettingDetails.optString(settingValueKey));
					json.put("showMoreLink", showMoreLink);
					json.put("uiOrder", uiDetails == null ? new JSONArray() : uiDetails);
					// Each GPO's value is stored under its gpoId. A second occurrence of the
					// setting in the same GPO overwrites the first, so the entry holds at most one
					// key per GPO.
					settingDetails.put(gpoId, json);
					// When a search is active, a setting is kept only if its own name or its
					// folder's name matches. On a non-match it is removed from both the map and
					// the folder's settings list. folderSearch is evaluated on every occurrence
					// of a folder, so a folder name match keeps the setting for every GPO.
					if(searchText != null && !searchText.isEmpty() && !folderSearch && !settingSearch) {
						// The name still maps to this id in settingNameVsIds, but checkAndGetId
						// skips ids that have no entry, so a later occurrence of the name gets a
						// fresh id.
						folderAndSettingDetails.remove(String.valueOf(settingId));
						JSONArray searchSettings = folderDetails.getJSONArray("settings");
						FcJSONUtility.removeFromJSONArray(searchSettings, String.valueOf(settingId));
					}

				}

			}

		}

	}

	/**
	 *
	 * checkAndRemoveEmptyFolders it is used to remove empty folders without settings
	 * @param folderAndSettingDetails
	 * @param allFolderIds
	 * @return
	 */

	public static JSONArray checkAndRemoveEmptyFolders(JSONObject folderAndSettingDetails, JSONArray allFolderIds) {
		// Walks allFolderIds in order and returns, as strings, the ids of folders that still list
		// at least one setting; entries of empty folders are deleted from the map, while
		// allFolderIds itself is left unchanged. Every listed id must have an entry, or
		// getJSONObject throws.
		JSONArray nonEmptyFolders = new JSONArray();
		for(int i = 0;i < allFolderIds.length();i++) {
			// String.valueOf accepts the ints stored by checkAndGetId as well as string ids.
			String folderId = String.valueOf(allFolderIds.get(i));
			JSONObject folderDetails = folderAndSettingDetails.getJSONObject(folderId);
			if(folderDetails.getJSONArray("settings").length() > 0) {
				nonEmptyFolders.put(folderId);
			}
			else {
				folderAndSettingDetails.remove(folderId);
			}
		}
		return nonEmptyFolders;
	}

	/**
	 *
	 * checkAndGetId it is used to check whether folder/setting has duplicate and returns their id
	 * @param folderName
	 * @param allFolderIds
	 * @param folderNameVsIds
	 * @param folderAndSettingDetails
	 * @param isMachineFolder
	 * @param categoryId
	 * @return
	 */

	private static int checkAndGetId(String folderName, JSONArray allFolderIds, JSONObject folderNameVsIds, JSONObject folderAndSettingDetails, boolean isMachineFolder, Integer categoryId) {

		// A new id is the current size of the given id list, so ids count up from 0 in creation
		// order. The first parameter is a folder or setting name, and a null categoryId marks a
		// folder lookup.
		int folderId = allFolderIds.length();
		JSONArray folderIds = folderNameVsIds.optJSONArray(folderName);
		boolean getIdForSetting = false;
		// Setting lookups match an existing id on its folder id; folder lookups match on the
		// machine/user flag.
		if(categoryId != null) getIdForSetting = true;
		if (folderIds != null) {
			if(getIdForSetting) {
				for(int i = 0;i < folderIds.length();i++) {
					int existingSettingId = folderIds.getInt(i);
					
					// optJSONObject returns null for ids removed by the search filter, so those
					// ids are never handed out again.
					JSONObject settingDetails = folderAndSettingDetails.optJSONObject(String.valueOf(existingSettingId));
					// categoryId is an Integer and getInt returns an int, so == unboxes it and
					// compares values.
					if(settingDetails != null && settingDetails.getInt("categoryId") == categoryId) {
						return existingSettingId;
					}
				}
			}
			else {
				for (int i = 0; i < folderIds.length(); i++) {

					int existingFolderId = folderIds.getInt(i);
	
					// insertIntoResultant creates a folder's entry right after its id is issued,
					// so every id found here has an entry with isMachineFolder.
					boolean existingIsMachineFolder = folderAndSettingDetails.getJSONObject(String.valueOf(existingFolderId)).getBoolean("isMachineFolder");
	
					// The flags must be equal, so a computer folder and a user folder with the
					// same name get separate ids.
					if ((isMachineFolder && existingIsMachineFolder) || (!isMachineFolder && !existingIsMachineFolder)) {
						return existingFolderId;
					}
				}
			}
		}
		if(getIdForSetting) {
			// Setting ids are offset by 1000: with two setting ids already issued, the next one is
			// 2 + 1000 = 1002.
			folderId += 1000;
		}
		// The id is added to this name's list and to the global list, so the next id issued from
		// that list is one higher.
		if (folderIds != null) {
			folderIds.put(folderId);

		} else {
			folderIds = new JSONArray().put(folderId);
			folderNameVsIds.put(folderName, folderIds);

		}

		allFolderIds.put(folderId);

		return folderId;
	}

	/**
	 *
	 * getDifferenceOrDuplicate it is used to find difference or duplicate settings using resultant object
	 * @param resultData
	 * @param getDifferences
	 * @return
	 */

	public static JSONObject getDifferenceOrDuplicate(JSONObject resultData, boolean getDifferences) {

		// json is the same object as resultData, so every removal below changes the caller's
		// object; compareGPOSettings passes a fresh copy on each call.
		JSONObject json = resultData;

		boolean getDuplicates = !getDifferences;

		// Ids here may be strings; getInt parses them, so "3" reads as 3.
		JSONArray allFolderIds = resultData.getJSONArray("allFolderIds");

		JSONObject gpoIdVsName = resultData.getJSONObject("gpoIdVsName");

		JSONArray toBeRemovedFolders = new JSONArray();

		for (int i = 0; i < allFolderIds.length(); i++) {

			int folderId = allFolderIds.getInt(i);

			// Every id in allFolderIds needs a folder entry; a missing entry gives null here and
			// the next line throws.
			JSONObject folderDetails = resultData.optJSONObject(String.valueOf(folderId));

			JSONArray settingIdsArray = folderDetails.getJSONArray("settings");

			JSONArray toBeRemovedSettings = new JSONArray();

			for (int j = 0; j < settingIdsArray.length(); j++) {

				String settingId = settingIdsArray.getString(j);

				JSONObject settingDetails = resultData.getJSONObject(settingId);

				boolean isDifferent = false;

				// A setting can be identical only if every GPO has a value for it. With three GPOs
				// the entry needs five keys; a setting missing from any GPO counts as a
				// difference.
				if (settingDetails.length() == gpoIdVsName.length() + 2) {
					// length of settingDetails = length of gpoIdVsName + settingName + categoryId

					Iterator<String> gposIdsItr = gpoIdVsName.keys();
					// The first GPO returned by gpoIdVsName serves as the reference. With a single
					// GPO the loop below never runs, so every setting counts as identical.
					String gpoId = gposIdsItr.next();

					JSONObject firstGPOdetails = settingDetails.getJSONObject(gpoId);

					String curStateText = firstGPOdetails.getString("curStateText");
					JSONArray uiOrder = firstGPOdetails.getJSONArray("uiOrder");

					while (gposIdsItr.hasNext()) {

						String subsequentGPOId = gposIdsItr.next();

						JSONObject subsequentGPODetails = settingDetails.getJSONObject(subsequentGPOId);

						String settingValue = subsequentGPODetails.getString("curStateText");

						JSONArray curGPOUiOrder = subsequentGPODetails.getJSONArray("uiOrder");

						// A GPO matches only if its state text is equal, its uiOrder has the same
						// length, and every pair of uiOrder elements at the same position compares
						// equal.
						if (settingValue.equals(curStateText) && curGPOUiOrder.length() == uiOrder.length()) {
							for (int k = 0; k < uiOrder.length(); k++) {

								JSONObject uiDetails = uiOrder.getJSONObject(k);

								JSONObject curUIDetails = curGPOUiOrder.getJSONObject(k);

								isDifferent = compare(uiDetails, curUIDetails);

								if (isDifferent) {

									break;
								}
							}

							if (isDifferent) {
								break;
							}

						} else {
							// One differing GPO is enough, so the scan stops at the first
							// mismatch.
							isDifferent = true;
							break;
						}

					}

				}

				else {
					isDifferent = true;
				}

				// Mark the settings that do not belong to the requested result
				if ((getDifferences && !isDifferent) || (getDuplicates && isDifferent)) {

					toBeRemovedSettings.put(String.valueOf(settingId));
				}

			}

			// Check and remove
			// If all settings of the folder are to be removed, the folder is removed too
			if (toBeRemovedSettings.length() == settingIdsArray.length()) {
				// The folder entry and all its settings are deleted. The folder id is only
				// recorded here and removed from allFolderIds after this loop, because removing it
				// now would shift the indexes the outer loop is walking.
				json.remove(String.valueOf(folderId));
				toBeRemovedFolders.put(folderId);
				Iterator itrForNonduplicate = toBeRemovedSettings.iterator();

				while (itrForNonduplicate.hasNext()) {
					json.remove(itrForNonduplicate.next().toString());
				}

			} else {
				// We are removing same settings which are present in toBeRemovedSettings array
				Iterator itrForNonduplicate = toBeRemovedSettings.iterator();

				while (itrForNonduplicate.hasNext()) {
					String nonduplicate = itrForNonduplicate.next().toString();
					for (int j = 0; j < settingIdsArray.length(); j++) {

						if (nonduplicate.equals(settingIdsArray.getString(j))) {

							// remove(j) shifts later elements left; each id appears once in the
							// list, so stopping at the first match is enough.
							settingIdsArray.remove(j);
							json.remove(nonduplicate);
							break;
						}
					}

				}

				folderDetails.put("settings", settingIdsArray);
			}

		}

		// Folders whose settings were all removed are dropped from allFolderIds
		Iterator itrForNonduplicatefolders = toBeRemovedFolders.iterator();

		while (itrForNonduplicatefolders.hasNext()) {

			// The ids were stored as ints, and Integer.hashCode returns the value itself, so this
			// yields the folder id.
			int removeFolderId = itrForNonduplicatefolders.next().hashCode();

			for (int j = 0; j < allFolderIds.length(); j++) {
				// getInt parses string ids, so a stored "3" matches the recorded 3.
				if (removeFolderId == allFolderIds.getInt(j)) {
					allFolderIds.remove(j);
					break;
				}
			}
		}

		json.put("allFolderIds", allFolderIds);

		return json;
	}

	/**
	 *
	 * compare it is used to compare two JSON objects
	 * @param json1
	 * @param json2
	 * @return
	 */

	private static boolean compare(JSONObject json1, JSONObject json2) {
		// 'json1' and 'json2' are the two JSONObjects you wish to compare

		boolean isDifferent = false;

		// Returns true when the two objects differ; a different key count is a difference straight
		// away.
		if (json1.length() != json2.length()) {

			// length of their objects are not equal
			return true;
		}

		// get all keys of object1;
		Iterator<String> keys = json1.keys();

		while (keys.hasNext()) {

			String key = keys.next();

			// json1's keys and value types drive the comparison; getString or getJSONArray on
			// json2 throws if json2 lacks the key or holds another type under it.
			Object ob1 = json1.get(key);

			if (ob1 instanceof String) {

				if (!json1.getString(key).equals(json2.getString(key))) {
					return true;
				}

			}

			else if (ob1 instanceof JSONArray) {

				// Arrays of different length differ; equal-length arrays are compared position by
				// position.
				if (json1.getJSONArray(key).length() != json2.getJSONArray(key).length()) {
					return true;
				} else {

					JSONArray arr1 = json1.getJSONArray(key);
					JSONArray arr2 = json2.getJSONArray(key);

					for (int i = 0; i < arr1.length(); i++) {

						Object ob2 = arr1.get(i);

						if (ob2 instanceof JSONObject) {

							// A differing nested object makes the arrays different; otherwise the
							// remaining elements are examined too. Nested objects are handled the
							// same way.
							if (compare(arr1.getJSONObject(i), arr2.getJSONObject(i))) {
								return true;
							}
						} else if (ob2 instanceof String) {

							if (!arr1.getString(i).equals(arr2.getString(i))) {
								return true;
							}
						} else {
							// Array elements that are neither objects nor strings, such as
							// numbers, are only logged, so they never make two arrays differ.
							logger.log(Level.INFO, "Different instance present in jsonarray ob2-> " + ob2.toString());
						}
					}
				}

			}

			else if (ob1 instanceof JSONObject) {

				if (compare(json1.getJSONObject(key), json2.getJSONObject(key))) {
					return true;
				}

			}

			else {
				// Any value other than a string, array or object, such as a number or boolean, is
				// only logged and not compared.
				logger.log(Level.INFO, "Different instance present in jsonObject ob1-> " + ob1.toString());
			}

		}

		// This is reached only when no checked value differed, and isDifferent is never set, so
		// the result is false.
		return isDifferent;
	}

	/**
	 *
	 * compareGPOSettings it is used to compare gpo settings and returns difference and duplicate and all settings
	 * @param filePath
	 * @param domainName
	 * @param rb
	 * @param searchText
	 * @return
	 */

	public static JSONObject compareGPOSettings(String filePath, String domainName, AdventNetResourceBundle rb, String searchText) {

		// Gathers five keys: difference, duplicate, all, text and domainName.
		JSONObject reportResult = new JSONObject();

		// These maps and lists are shared by every insertIntoResultant call below, so ids stay
		// consistent across all report files.
		JSONObject folderAndSettingDetails = new JSONObject();

		JSONArray allFolderIds = new JSONArray();
		JSONObject folderNameVsIds = new JSONObject();

		JSONObject gpoIdVsName = new JSONObject();

		JSONArray allSettingsIds = new JSONArray();
		
		JSONObject settingNameVsIds = new JSONObject();
		

		File dir = new File(filePath);

		// listFiles returns null when filePath is not a readable directory, and the loop then
		// throws. Files are read in array order, which sets the order in which ids are issued.
		for (File gpoReport : dir.listFiles()) {

			String reportPath = gpoReport.getPath();

			// The GPO id is the file name up to its first dot, so a file x.xml gives x; a name
			// without a dot makes substring throw.
			String gpoId = gpoReport.getName().substring(0, gpoReport.getName().indexOf("."));

			// The parsed report holds gpoName, configTypes and one object per config type.
			JSONObject gpoDetails = GPOParser.parseGpoReport(reportPath, domainName, rb, 525);

			JSONArray configTypes = gpoDetails.getJSONArray("configTypes");
			// Only these two sections of each config type are compared; a config type without a
			// section skips it.
			String[] supportedSettings = new String[] { "securitySettings", "admxSettings" };

			gpoIdVsName.put(gpoId, gpoDetails.getString("gpoName"));

			for (int i = 0; i < configTypes.length(); i++) {

				boolean isMachineFolder = false;

				String configType = configTypes.getString(i);

				// Only a config type named Computer, in any letter case, yields machine folders;
				// every other type is treated as user configuration.
				if (configType.equalsIgnoreCase("Computer")) {
					isMachineFolder = true;
				}

				JSONObject configTypeDetails = gpoDetails.getJSONObject(configType);

				for (int j = 0; j < supportedSettings.length; j++) {

					boolean isADMX = false;

					String section = supportedSettings[j];

					if (section.equals("admxSettings"))
						isADMX = true;

					JSONObject sectionDetails = configTypeDetails.optJSONObject(section);

					if (sectionDetails != null) {
						insertIntoResultant(gpoId, sectionDetails, allFolderIds, allSettingsIds, folderNameVsIds, settingNameVsIds, folderAndSettingDetails, isADMX,
								isMachineFolder, rb,searchText);
					}

				}

			}

		}

		// allSettings is a deep copy made by re-parsing the JSON text, taken before empty folders
		// are pruned from the working map. Its allFolderIds lists only non-empty folders as
		// strings, and that list drives the later passes.
		JSONObject allSettings = new JSONObject(folderAndSettingDetails.toString());
		allSettings.put("allFolderIds", checkAndRemoveEmptyFolders(folderAndSettingDetails, allFolderIds));
		allSettings.put("gpoIdVsName", gpoIdVsName);

		// Each pass gets its own copy because getDifferenceOrDuplicate removes entries in place;
		// this keeps the all result untouched.
		JSONObject differentSettings = getDifferenceOrDuplicate(new JSONObject(allSettings.toString()), true);
		JSONObject duplicates = getDifferenceOrDuplicate(new JSONObject(allSettings.toString()), false);
		reportResult.put("difference", differentSettings);
		reportResult.put("duplicate", duplicates);
		reportResult.put("all", allSettings);
		reportResult.put("text", getLocaleSpecificTexts(rb));
		reportResult.put("domainName", domainName);

		return reportResult;
	}
	
	/**
	 * Builds the localized labels the client shows next to compared permission and state values.
	 */
	public static JSONObject getLocaleSpecificTexts(AdventNetResourceBundle rb) {
		JSONObject json = new JSONObject();
		json.put("account", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_account"));
		json.put("permissionType", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type"));
		json.put("permission", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"));
		json.put("notDefined", rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined"));
		return json;
	}

	
	/**
	 * Builds home/temp/result_data/folderName with the platform separator, where home is the
	 * product.home system property or, when that is unset, server.home.
	 */
	public static String getPathForGPO(String folderName) {
		String productHome = System.getProperty("product.home");
		if (productHome == null) {
			productHome = System.getProperty("server.home");
		}
		String filePath = productHome + File.separator + "temp" + File.separator + "result_data" + File.separator + folderName;// NO I18N
		return filePath;
	}

	/**
	 * Fills gpoProp with one entry per security setting of the GPO, keyed by setting id, each
	 * holding curStateText and uiOrder and, in some cases, showMoreLink. folderIdVsNameVsId maps
	 * f_ plus a folder id to a name-to-setting-id map; because the caller keeps it across GPOs,
	 * objects with the same name get the same id in each GPO.
	 */
	public static void getSecuritySettings(JSONObject gpoProp, JSONObject folderIdVsNameVsId, Properties gpoDetails, Properties serverDetails, HashMap<String, DataObject> requiredDO,
			HashMap<String, ArrayList> settingIdsJson, ArrayList<String> builtInObjects, AdventNetResourceBundle rb) throws Exception {

		JSONObject gpoProps = new JSONObject();

		// definedSettings is passed to populateSettingsStateTable and then read for
		// settingIdVsValues, restrictedGroupDetails, serviceIdVsValues, fileDetails and
		// registryDetails.
		HashMap definedSettings = new HashMap();

		String domainName = gpoDetails.getProperty("domainName");
		
		String gpoUniqId = StrUtil.getNameFromDN(gpoDetails.getProperty("gpoDN"));

		// Builds a UNC path into the DC's sysvol Policies folder, such as
		// \\dc\sysvol\dom\Policies\ followed by the GPO's unique id.
		String gpoLocation = "\\\\" + serverDetails.getProperty("DC_NAME") + "\\sysvol\\" + domainName + "\\Policies\\" + gpoUniqId;// NO I18N

		gpoProps.put("domainName", domainName);
		gpoProps.put("uniqId", gpoUniqId);
		gpoProps.put("gpoLocation", gpoLocation);

		gpoProps.put("sessionSpecificFolderName", GPOMgmtUtil.getSessionSpecificFolderName());
		gpoProps.put("loginId", (Long) serverDetails.get("loginId"));

		DataObject uiDetails = requiredDO.get("uiDetails");
		DataObject folderTypeDetails = requiredDO.get("folderType");
		DataObject folderUIDetails = requiredDO.get("folderUIDetails");

		// The three lists give the predefined setting ids, the folder types to process, and the
		// file-system and registry folder ids that are present.
		ArrayList<String> settingIds = settingIdsJson.get("securitySettings");
		ArrayList<Integer> folderTypes = settingIdsJson.get("securityFolderTypes");
		ArrayList<Long> folderIds = settingIdsJson.get("securityFolderIds");

		HashMap initDetails = new HashMap();

		initDetails.put("sessionId", null);
		initDetails.put("gpoGuid", gpoDetails.getProperty("objectGuid"));
		initDetails.put("loginId", 1L);
		initDetails.put("domainName", domainName);
		initDetails.put("gpoLocation", gpoLocation);
		initDetails.put("gpoDN", gpoDetails.getProperty("gpoDN"));
		initDetails.put("gpoName", gpoDetails.getProperty("displayName"));
		initDetails.put("resourceBundle", rb);
		initDetails.put("gpoUniqId", gpoUniqId);
		initDetails.put("serverDetails", serverDetails);
		initDetails.put("definedSecuritySettings", definedSettings);

		HashMap<String, Object> gpoValues = new HashMap();
		gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", false);
		// When this returns false, each folder type still gets its map set up below but no
		// settings are read.
		boolean isSettingsDefined = GPOMgmtUtil.populateSettingsStateTable(gpoProps, definedSettings, gpoValues);
		initDetails.put("isSecuritySettingsDefined", isSettingsDefined);

		for (int i : folderTypes) {

			JSONObject objectNameVsId = null;

			HashMap settingIdVsValues = (HashMap) definedSettings.get("settingIdVsValues");

			// tempFolderIds holds up to two folder ids for this type; unused slots stay null and
			// are skipped.
			Long[] tempFolderIds = new Long[2];
			Long[] fileRegistryFolders = new Long[] { GPOConstants.FILE_SYSTEM_FOLDER, GPOConstants.REGISTRY_FOLDER };

			if (i == GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE) {

				tempFolderIds[0] = GPOConstants.RESTRICTED_GROUPS_FOLDER;
			} else if (i == GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE) {

				tempFolderIds[0] = GPOConstants.SYSTEM_SERVICES_FOLDER;
			} else if (i == GPOConstants.FILES_REGISTRY_FOLDER_TYPE) {

				tempFolderIds[0] = GPOConstants.FILE_SYSTEM_FOLDER;
				tempFolderIds[1] = GPOConstants.REGISTRY_FOLDER;
			}

			// A map for each folder is created before the defined check, so callers find one even
			// when the GPO defines nothing. After this loop, objectNameVsId points at the map of
			// the last non-null folder.
			for (Long folderId : tempFolderIds) {

				if (folderId != null) {
					objectNameVsId = folderIdVsNameVsId.optJSONObject("f_" + folderId);

					if (objectNameVsId == null) {
						objectNameVsId = new JSONObject();
						folderIdVsNameVsId.put("f_" + folderId, objectNameVsId);
					}
				}

			}

			if (!isSettingsDefined) {
				continue;
			}

			// The handler class for the folder type is named in the GPOFolderTypeDetails row and
			// instantiated reflectively; the cast throws if it does not implement GPOSettingsMgmt.
			Row r = (Row) folderTypeDetails.getRow("GPOFolderTypeDetails", new Criteria(Column.getColumn("GPOFolderTypeDetails", "FOLDER_TYPE"), i, 0));

			String className = (String) r.get("CLASS_NAME");

			Class listenerClass = Class.forName(className);
			GPOSettingsMgmt iGpoMgmt = (GPOSettingsMgmt) listenerClass.newInstance();

			iGpoMgmt.init(initDetails);

			if (i == GPOConstants.PREDEFINED_SETTINGS_FOLDER_TYPE) {

				HashMap temp = new HashMap<>();
				temp.put("populateSettingStateTable", false);

				iGpoMgmt.setCurrentStateInBean(temp);

				for (String setting : settingIds) {

					JSONObject settingsJson = new JSONObject();

					// The numeric setting id is the third underscore-separated part, so s_5_77
					// gives 77; an id with fewer than three parts makes parts[2] throw.
					String[] parts = setting.split("_");

					Long settingId = Long.parseLong(parts[2]);

					String settingState = null;

					JSONArray uiOrder = new JSONArray();

					if (settingIdVsValues.containsKey(settingId)) {

						HashMap valueMap = (HashMap) settingIdVsValues.get(settingId);

						HashMap settingInfo = new HashMap<>();
						settingInfo.put("settingId", settingId);
						settingInfo.put("value", valueMap);
						settingInfo.put("state", true);

						settingState = SecuritySettingsUtil.getSettingStateTextForUI(settingInfo, domainName, builtInObjects, uiDetails, rb);

						// settingId is a Long compared with int literals, so == unboxes it and
						// compares values.
						if (settingId == 77 || settingId == 78 || settingId == 176) {

							// 77 maps to 88, 78 to 92 and 176 to 193. That id keys the SDDL in the
							// value map and is then incremented, so setting 77 reads uniqId_88 and
							// passes 89 to the parser.
							long uniqCompId = settingId == 77 ? 88 : settingId == 78 ? 92 : 193;

							String sddlString = (String) valueMap.get("uniqId_" + uniqCompId);

							if (sddlString == null) {
								// A missing SDDL is replaced by the two-quote literal so the
								// parser always gets a non-null string.
								sddlString = "\"\""; // NO I18N
							}

							uniqCompId++;
							JSONObject uiDetail = new JSONObject();
							uiDetail.put("type", 14);
							uiDetail.put("acl", GPOParser.getSecurityDescriptorFromSDDL(uniqCompId, GPOConstants.SECURITY_OPTIONS_FOLDER, sddlString, domainName, rb));
							// put adds the element to uiOrder itself, so the later put of uiOrder
							// keeps it.
							settingsJson.put("uiOrder", uiOrder.put(uiDetail));
							settingsJson.put("showMoreLink", !uiDetail.getJSONArray("acl").isEmpty());
						}
					} else {

						// Settings the GPO does not define show the localized not-defined text
						// with an empty uiOrder.
						settingState = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
					}

					settingsJson.put("curStateText", settingState);
					settingsJson.put("uiOrder", uiOrder);

					gpoProp.put(setting, settingsJson);
				}
			}

			else if (i == GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE) {

				iGpoMgmt.setCurrentStateInBean(null);

				JSONObject restrictedGroupDetails = (JSONObject) definedSettings.get("restrictedGroupDetails");

				if (restrictedGroupDetails != null && !restrictedGroupDetails.isEmpty()) {

					// isDefined is stored in the same map as the group names, so it counts in
					// length(): when isDefined is the only key, the first new group id ends in _2.
					objectNameVsId.put("isDefined", true);

					Iterator<String> itr = restrictedGroupDetails.keys();

					while (itr.hasNext()) {

						JSONObject settingsJson = new JSONObject();

						String objectId = itr.next();

						JSONObject groupDetails = restrictedGroupDetails.getJSONObject(objectId);

						String objectName = groupDetails.getString("groupName");

						// A group name already mapped, possibly by an earlier GPO, keeps its id;
						// only new names get the next number.
						if (objectNameVsId.has(objectName)) {
							objectId = objectNameVsId.getString(objectName);
						} else {
							objectId = "s_" + GPOConstants.RESTRICTED_GROUPS_FOLDER + "_" + (objectNameVsId.length() + 1);
							objectNameVsId.put(objectName, objectId);
						}

						String[] membershipKeys = new String[] { "members", "memberOf" };
						String[] listKeys = new String[] { "adList", "nonADList" };

						StringBuilder settingState = new StringBuilder();

						for (int membershipIndex = 0; membershipIndex < 2; membershipIndex++) {

							String memberOrMemberOf = membershipKeys[membershipIndex];

							JSONObject details = groupDetails.getJSONObject("compDetails").getJSONObject(memberOrMemberOf);

							settingState.append(memberOrMemberOf + " : "); // NO I18N

							for (int listIndex = 0; listIndex < 2; listIndex++) {

								String adOrNonAD = listKeys[listIndex];

								JSONArray objects = details.getJSONArray(adOrNonAD);

								for (int j = 0; j < objects.length(); j++) {

									// adList holds objects with a name field, while nonADList
									// holds plain strings.
									String name = (listIndex == 0) ? (String) objects.getJSONObject(j).get("name") : objects.getString(j) ;

									settingState.append(name);

									// A comma follows every name except the last one of adList and
									// nonADList taken together: adList [A, B] with nonADList [C]
									// gives "A, B, C", and adList [A] with an empty nonADList
									// gives "A".
									if (j < objects.length() - 1 || (listIndex == 0 && details.getJSONArray(listKeys[listIndex + 1]).length() > 0)) {
										settingState.append(", "); // NO I18N
									}
								}
							}

							// A newline separates the members line from the memberOf line, giving
							// text such as "members : A" then "memberOf : B".
							if (membershipIndex == 0) {
								settingState.append("\n"); // NO I18N
							}
						}

						settingsJson.put("curStateText", settingState);

						settingsJson.put("uiOrder", new JSONArray());

						gpoProp.put(objectId, settingsJson);
					}
				}
			} else if (i == GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE) {

				iGpoMgmt.setCurrentStateInBean(null);

				HashMap serviceIdVsValues = (HashMap) definedSettings.get("serviceIdVsValues");

				Set keys = serviceIdVsValues.keySet();

				if (!keys.isEmpty()) {
					objectNameVsId.put("isDefined", true);
				}

				Iterator itr = keys.iterator();

				// One json object is reused for every service; only the builder under text is
				// replaced for each service.
				JSONObject json = new JSONObject();

				json.put("forPopup", false); // NO I18N

				Criteria folderCrit = new Criteria(Column.getColumn("FolderUIDetails", "FOLDER_ID"), GPOConstants.SYSTEM_SERVICES_FOLDER, 0);

				// The rows for components 11 and 14 of the services folder give the unique
				// component ids used for the startup text and for the SDDL key; both lookups run
				// once for all services.
				Row r1 = folderUIDetails.getRow("FolderUIDetails", folderCrit.and(new Criteria(Column.getColumn("FolderUIDetails", "COMPONENT_ID"), Integer.valueOf(11), 0)));

				Long startupTypeCompId = (Long) r1.get("UNIQUE_COMPONENT_ID");

				r1 = folderUIDetails.getRow("FolderUIDetails", folderCrit.and(new Criteria(Column.getColumn("FolderUIDetails", "COMPONENT_ID"), Integer.valueOf(14), 0)));

				Long permissionCompId = (Long) r1.get("UNIQUE_COMPONENT_ID");

				while (itr.hasNext()) {

					Long serviceId = (Long) itr.next();

					HashMap valueProp = (HashMap) serviceIdVsValues.get(serviceId);

					StringBuilder textBuilder = new StringBuilder();

					// A fresh builder goes under text before each call, and its content afterwards
					// becomes the startup text.
					json.put("text", textBuilder); // NO I18N

					SecuritySettingsUtil.getOptButtonDetails(startupTypeCompId, folderUIDetails, null, true, json, null, valueProp, rb);

					String startupText = textBuilder.toString();

					String sddlString = (String) valueProp.get("uniqId_" + permissionCompId);

					if (sddlString == null) {
						sddlString = "\"\""; // NO I18N
					}

					JSONObject settingsJson = new JSONObject();
					settingsJson.put("curStateText", startupText);

					JSONObject uiDetail = new JSONObject();
					uiDetail.put("type", 14);
					uiDetail.put("acl", GPOParser.getSecurityDescriptorFromSDDL(permissionCompId, GPOConstants.SYSTEM_SERVICES_FOLDER, sddlString, domainName, rb));
					settingsJson.put("uiOrder", new JSONArray().put(uiDetail));
					settingsJson.put("showMoreLink", !uiDetail.getJSONArray("acl").isEmpty());

					// Service setting ids are built from the service id itself, so they match
					// across GPOs without a counter.
					String settingId = "s_" + GPOConstants.SYSTEM_SERVICES_FOLDER + "_" + serviceId;
					objectNameVsId.put(String.valueOf(serviceId), settingId);

					gpoProp.put(settingId, settingsJson);
				}
			} else if (i == GPOConstants.FILES_REGISTRY_FOLDER_TYPE) {

				for (Long j : fileRegistryFolders) {

					// Only the file-system and registry folders listed in securityFolderIds are
					// processed.
					if (folderIds.contains(j)) {

						// objectNameVsId is read again for each folder because the setup loop left
						// it on the last folder's map.
						objectNameVsId = folderIdVsNameVsId.optJSONObject("f_" + j);

						HashMap folderInfo = new HashMap<>();
						folderInfo.put("folderId", j);
						folderInfo.put("loginId", CommonUtil.SUPER_ADMIN_ROLE_ID);

						iGpoMgmt.setCurrentStateInBean(folderInfo);

						HashMap objectDetails = null;

						// The file-system folder reads fileDetails; any other folder here reads
						// registryDetails.
						objectDetails = j.equals(GPOConstants.FILE_SYSTEM_FOLDER) ? (HashMap) definedSettings.get("fileDetails") : (HashMap) definedSettings.get("registryDetails");

						HashMap idVsValues = (HashMap) objectDetails.get("IdVsValues");
						HashMap idVsName = (HashMap) objectDetails.get("IdVsName");

						if (!idVsName.isEmpty()) {
							objectNameVsId.put("isDefined", true);
						}

						Set keys = idVsName.keySet();
						Iterator itr = keys.iterator();

						while (itr.hasNext()) {

							Long objectId = (Long) itr.next();

							// An object name already in the map keeps its id. Otherwise the
							// default uses the map size before the name is added, so when
							// isDefined is the only key the first new object gets suffix 2. Names
							// are the keys, so two objects with one name share an id.
							String settingId = objectNameVsId.optString((String) idVsName.get(objectId), "s_" + j + "_" + (objectNameVsId.length() + 1));

							JSONObject json = new JSONObject();

							StringBuilder text = new StringBuilder();

							json.put("text", text); // NO I18N

							json.put("forPopup", false); // NO I18N

							Criteria folderCrit = new Criteria(Column.getColumn("FolderUIDetails", "FOLDER_ID"), j, 0);

							// The component ids come from this folder's UI rows, in the same way
							// as for services.
							Row r1 = folderUIDetails.getRow("FolderUIDetails", folderCrit.and(new Criteria(Column.getColumn("FolderUIDetails", "COMPONENT_ID"), Integer.valueOf(11), 0)));

							Long textComp = (Long) r1.get("UNIQUE_COMPONENT_ID");

							r1 = folderUIDetails.getRow("FolderUIDetails", folderCrit.and(new Criteria(Column.getColumn("FolderUIDetails", "COMPONENT_ID"), Integer.valueOf(14), 0)));

							Long permissionCompId = (Long) r1.get("UNIQUE_COMPONENT_ID");

							HashMap valueMap = (HashMap) idVsValues.get(objectId);

							SecuritySettingsUtil.getOptButtonDetails(textComp, folderUIDetails, null, true, json, null, valueMap, rb);

							String sddlString = (String) valueMap.get("uniqId_" + permissionCompId);

							if (sddlString == null) {
								sddlString = "\"\""; // NO I18N
							}

							JSONObject settingsJson = new JSONObject();
							settingsJson.put("curStateText", text);
							JSONObject uiDetail = new JSONObject();
							uiDetail.put("type", 14);
							uiDetail.put("acl", GPOParser.getSecurityDescriptorFromSDDL(permissionCompId, j, sddlString, domainName, rb));
							settingsJson.put("uiOrder", new JSONArray().put(uiDetail));
							settingsJson.put("showMoreLink", !uiDetail.getJSONArray("acl").isEmpty());

							// A new name is recorded only after its id was used, so the next new
							// object sees a map one larger.
							if (!objectNameVsId.has((String) idVsName.get(objectId))) {

								objectNameVsId.put((String) idVsName.get(objectId), settingId);
							}
							gpoProp.put(settingId, settingsJson);
						}
					}
				}
			}

		}
	}
	
	/**
	 * Returns the display data of a parsed object: for type preference, the strings of the Data
	 * array joined by a semicolon, space and newline, so [a, b] gives "a; " then a newline then
	 * "b"; otherwise the Data string. Any failure, such as a missing Data key, prints the stack
	 * trace and returns an empty string.
	 */
	public static String getDataFromCurrentObj(JSONObject curObject) {
		try {
			if(curObject.has("type") && curObject.getString("type").equals("preference")) {
				StringBuilder preferenceData = new StringBuilder();
				JSONArray dataArray = curObject.getJSONArray("Data");
				int dataLength = dataArray.length();
				for(int dataIndex = 0;dataIndex < dataLength;dataIndex++) {
					if(dataIndex != 0) preferenceData.append("; \n");
					preferenceData.append(dataArray.getString(dataIndex));
				}
				return preferenceData.toString();
			}
			return curObject.getString("Data");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
