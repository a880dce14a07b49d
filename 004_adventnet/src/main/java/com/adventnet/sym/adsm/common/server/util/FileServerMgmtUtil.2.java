package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Util class for generic methods
 */
public class FileServerMgmtUtil {

	/**
	 * Method to get permissions of the given folder
	 * @param authObject The auth object, may be null
	 * @param folderPath The folder path
	 * @param loginId Login Id
	 * @param rb The resource bundle
	 * @param includeInherited Whether to include inherited permissions or not
	 * @param permObjectType Permission object type FOLDER or SHARE
	 * @param isHandleInherited [true , false] whether the inherited flag must also match when merging entries
	 * @param removeUnAuthorized [true,false] whether masks not authorized for the auth object should be removed
	 * @return The permission details
	 */
	public static ArrayList<Properties> getFolderPermissions(ADMPAuthObject authObject, String folderPath,
			Long loginId, AdventNetResourceBundle rb, boolean includeInherited, String permObjectType, Boolean isHandleInherited, Boolean removeUnAuthorized) {

		ArrayList<Properties> permissionProps = new ArrayList<Properties>();
		String domainName = getDomainForFolder(folderPath);

		try {
			ArrayList<Properties> permProps;

			if (permObjectType.equalsIgnoreCase("share")) {
				permProps = ADHandler.getSharePermissions(domainName, loginId, folderPath);
			} else {
				permProps = ADHandler.getFolderPermissions(domainName, loginId, folderPath);
			}
			
			// Nothing to read; an empty list is returned rather than null.
			if (permProps == null || permProps.isEmpty()) {
				return permissionProps;
			}
			ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
			ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
			ArrayList inheritTypeList = FileServerMgmtHandler.getInheritTypeList(permObjectType);
			Hashtable<String, Properties> sidPropHash = null;
			if (authObject != null) {
				sidPropHash = getSidDetails(authObject, permProps, domainName);// No I18N
			}
			for (Properties prop : permProps) {

				String sid = (String) prop.get("sid"); //No I18N
				String inheritedAce = rb.getString((String) prop.get("inheritedAce")); //No I18N

				// Inherited entries are recognised by comparing the localised inherited flag with
				// the localised "true" text.
				if(includeInherited == false && inheritedAce.equalsIgnoreCase(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true"))) {
					continue;
				}

				boolean isNewEntry = false;
				Properties permissionProp = new Properties();
				String permsn = (String) prop.get("permission"); //No I18N
				String trustee = (String) prop.get("trustee"); //No I18N
				// The display name replaces the trustee only when the trustee field is the raw
				// SID, and it is script-escaped then HTML-escaped before use; if authObject was
				// given, every SID in permProps must have an entry in sidPropHash or the lookup
				// throws and the outer catch returns the partial list.
				if (sid.equalsIgnoreCase(trustee) && sidPropHash != null && sidPropHash.get(sid).get("DISPLAY_NAME") != null) {
					trustee = (String) sidPropHash.get(sid).get("DISPLAY_NAME"); //No I18N
					trustee = EscapeUtil.htmlEscape(EscapeUtil.scriptEscape(trustee));
				}
				String appliesTo = rb.getString((String) prop.get("appliesTo"));
				Long appliesToVal = getPermissionVals(inheritTypeList, (String) prop.get("appliesTo"), "APPLIES_TO_STRING", "INHERIT_TYPE_FLAG", rb); //No I18N
				String aceType = rb.getString((String) prop.get("aceType"));
				// Any ACE type other than the localised allow string counts as deny (1).
				Long aceTypeVal = (aceType.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow"))) ? 0L : 1L;//1 for DENY
				

				permissionProp.put("sid", sid); //NO I18N
				permissionProp.put("trustee", trustee); //NO I18N
				permissionProp.put("appliesTo", appliesTo); //NO I18N
				permissionProp.put("appliesToVal", appliesToVal); //NO I18N
				permissionProp.put("aceType", aceType); //NO I18N
				permissionProp.put("aceTypeVal", aceTypeVal);
				permissionProp.put("isInherited", inheritedAce);//NO I18N

				permissionProp.put("objectType", sidPropHash != null ? sidPropHash.get(sid).get("TYPE_STRING") : "");// No I18N
				permissionProp.put("domainName", sidPropHash != null ? sidPropHash.get(sid).get("DOMAIN_NAME") : "");// No I18N

				// mask values already collected for a matching entry, empty if this entry is new
				ArrayList<Long> permissionVals = getNewPermissionProp(permissionProps, permissionProp, isHandleInherited);//No I18N
				if (permissionVals.isEmpty()) {
					isNewEntry = true;
				}
				if (permObjectType.equalsIgnoreCase("share")) {//No I18N
					// -1 is kept as the share mask when the entry has no accessMaskVal.
					Long maskVal = Long.valueOf(-1);
					/**
					 * For Shares the mask value comes with the entry itself, so no lookup in the mask lists
					 */
					if (prop.get("accessMaskVal") != null) {// No I18N
						maskVal = Long.valueOf((String) prop.get("accessMaskVal"));// No I18N
					}
					if (!permissionVals.contains(maskVal)) {
						permissionVals.add(maskVal);
					}
					permissionProp.put("permissionVals", permissionVals);//No I18N
					permissionProp.put("permObjectType", permObjectType);//No I18N
				} else if (permsn.contains("\\")) { //No I18N
					String[] permissions = permsn.split("\\\\");// NO I18N
					for (int i = 0; i < permissions.length; i++) {
						permissions[i] = rb.getString(permissions[i].trim());
					}
					ArrayList<String> permissionsArray = new ArrayList<String>(Arrays.asList(permissions));
					for (String prmsnStr : permissionsArray) {
						Long maskVal = getPermissionVals(accessMaskMapList, prmsnStr, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
						// Masks not in the basic list are looked up in the advanced list; if
						// neither has it, -1 is stored as the mask.
						if(maskVal == -1){
							maskVal = getPermissionVals(advancedAccessMaskMapList, prmsnStr, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
						}
						if(!permissionVals.contains(maskVal))
						{
							permissionVals.add(maskVal);
						}
					}
					permissionProp.put("permissionVals", permissionVals);//No I18N
				} else {
					Long maskVal = getPermissionVals(accessMaskMapList, permsn, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
					if(maskVal == -1){
						maskVal = getPermissionVals(advancedAccessMaskMapList, permsn, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
					}
					if(!permissionVals.contains(maskVal))
					{
						permissionVals.add(maskVal);
						// permissionVals is stored only when a new mask is added, so a new entry
						// whose single mask already matched an earlier one never gets this key.
						permissionProp.put("permissionVals", permissionVals);//No I18N
						
					}
					
				}

				// Only a new entry is added; a merged entry has already written its masks into the
				// list held by the earlier entry.
				if (isNewEntry) {
					permissionProps.add(permissionProp);
				}
			}
			if(removeUnAuthorized && authObject != null){
				removeUnauthorizedMasks(authObject, permissionProps,permObjectType);
			}
			// Runs even when nothing was removed; the last argument is the inverse of
			// removeUnAuthorized.
			updatePermissionProps(permissionProps, permObjectType, rb, !removeUnAuthorized);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return permissionProps;
	}

	private static Hashtable<String, Properties> getSidDetails(ADMPAuthObject authObject,
			ArrayList<Properties> permProps, String domainName) {
		Hashtable<String, Properties> sidVsDomainHash = new Hashtable<String, Properties>();
		ArrayList<String> sidList = new ArrayList<String>();
		for (Properties prop : permProps) {
			String sid = (String) prop.get("sid"); //NO I18N
			String domainFlatName = (String) prop.get("domainName"); //NO I18N
			String objType = (String) prop.get("objectType"); //NO I18N
			if (domainFlatName != null && DomainUtil.isValidDomainFlatName(authObject, domainFlatName)) {
				String objDomainName = DomainUtil.getDomainNameFromFlatName(authObject, domainFlatName);

				Properties sidProp = new Properties();
				sidProp.put("DOMAIN_NAME", objDomainName);
				sidProp.put("TYPE_STRING", objType);
				sidVsDomainHash.put(sid, sidProp);
			} else if (domainFlatName != null && !DomainUtil.isDomainFlatName(authObject, domainFlatName)) {
				Properties sidProp = new Properties();
				sidProp.put("DOMAIN_NAME", "");
				sidProp.put("TYPE_STRING", objType);
				sidVsDomainHash.put(sid, sidProp);
			} else {
				sidList.add(sid);
			}
		}
		if (!sidList.isEmpty()) {
			Hashtable<String, Properties> sidProps = UserMgmtUtil.getObjectPropsFromSIDList(authObject, sidList);
			sidVsDomainHash.putAll(sidProps);
			// These defaults are written after putAll, so for every SID that needed a lookup the
			// looked-up properties are replaced by the folder's domain and an empty type.
			for (String sid : sidList) {
				Properties sidProp = new Properties();
				sidProp.put("DOMAIN_NAME", domainName);
				sidProp.put("TYPE_STRING", "");
				sidVsDomainHash.put(sid, sidProp);
			}
		}
		return sidVsDomainHash;
	}

	/**
	 * Method to get Permission and Access Mask values
	 *
	 * @param permList        The ArrayList of permissions
	 * @param permission      The Permission string
	 * @param conditionStr    The String value to check
	 * @param requiredStr     The String value required
	 * @param rb The resource bundle
	 * @return permissionVal Permission value, -1 if not found
	 */
	private static Long getPermissionVals(ArrayList permList, String permission, String conditionStr, String requiredStr,
			AdventNetResourceBundle rb) {
		for (int i = 0; i < permList.size(); i++) {
			HashMap accessMaskMap = (HashMap) permList.get(i);
			// Both sides go through the resource bundle, so a key and its localised text compare
			// equal, case-insensitively.
			if (rb.getString(permission).equalsIgnoreCase(rb.getString((String) accessMaskMap.get(conditionStr)))) {
				return (Long) accessMaskMap.get(requiredStr);
			}
		}
		// -1 means no match; callers check it to try a second list.
		return -1L;
	}

	/**
	 * Method to get Permission from value
	 *
	 * @param permList        The ArrayList of permissions
	 * @param permission      The Permission value
	 * @param conditionStr    The String value to check
	 * @param requiredStr     The String value required
	 * @return The matching permission string, empty if not found
	 */
	public static String getPermissionFromVal(ArrayList permList, Long permission, String conditionStr,
			String requiredStr) {
		for (int i = 0; i < permList.size(); i++) {
			HashMap accessMaskMap = (HashMap) permList.get(i);
			Long mapVal = (Long) accessMaskMap.get(conditionStr);
			if (permission.equals(mapVal)) {
				return (String) accessMaskMap.get(requiredStr);
			}
		}
		// An empty string means no match, so rb.getString is then called with an empty key.
		return "";
	}

	private static ArrayList<Long> getNewPermissionProp(ArrayList<Properties> permissionProps, Properties currentProp, Boolean isHandleInherited) {
		String cSid = (String) currentProp.get("sid"); //No I18N
		Long cAppliesToVal = (Long) currentProp.get("appliesToVal"); //No I18N
		Long cAceTypeVal = (Long) currentProp.get("aceTypeVal"); //No I18N
		String cInheritType = (String) currentProp.get("isInherited"); //No I18N

		for (Properties p : permissionProps) {
			String sid = (String) p.get("sid"); //No I18N
			Long appliesToVal = (Long) p.get("appliesToVal"); //No I18N
			Long aceTypeVal = (Long) p.get("aceTypeVal"); //No I18N
			String inheritType = (String) p.get("isInherited"); //No I18N

			// Long values are compared with ==, so this matches by reference; it holds for small
			// boxed values such as aceTypeVal 0 or 1 from Long.valueOf, but equal large applies-to
			// flags held in different Long objects are treated as different entries.
			if (sid.equalsIgnoreCase(cSid) && appliesToVal == cAppliesToVal && aceTypeVal == cAceTypeVal) {
				if (isHandleInherited) {
					if (inheritType.equalsIgnoreCase(cInheritType))
						return (ArrayList<Long>) p.get("permissionVals");//No I18N
				} else {
					return (ArrayList<Long>) p.get("permissionVals");//No I18N
				}

			}
		}
		return new ArrayList<Long>();
	}

	
	/**
	 * Get Access Mask Mapping, The map depends on the permission for given permObjectType
	 * @param permObjectType permObjectType
	 * @param convertHashToJSON if true the hashmap will be converted to JSON data 
	 * @return accessMaskMap
	 */
	public static Map getAccessMaskMapping(String permObjectType, boolean convertHashToJSON) {
		return getAccessMaskMapping(permObjectType, convertHashToJSON, false);
	}
	
	
	/**
	 * Get Access Mask Mapping, The map depends on the permission for given permObjectType
	 * @param permObjectType permObjectType
	 * @param convertHashToJSON if true the hashmap will be converted to JSON data 
	 * @param skipAllPermission skipAllPermission 
	 * @return accessMaskMap
	 */
	public static Map getAccessMaskMapping(String permObjectType, boolean convertHashToJSON, boolean skipAllPermission) {

		// Hash to hold the values
		Map accessMaskMap = new Hashtable();
		// on select access mask mapping
		Hashtable<Long, ArrayList<Long>> selectMapping = new Hashtable();
		// on un select access mask mapping
		Hashtable<Long, ArrayList<Long>> unSelectMapping = new Hashtable();

		Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType);
		Set<Boolean> keys = accesMaskHash.keySet();
		for (Boolean key : keys) {
			HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(key);
			// This removes -1 from the map returned by the cache, so later callers of the cache no
			// longer see the all-permission entry either.
			if(skipAllPermission && accessMaskList.containsKey(-1L)){
				accessMaskList.remove(-1L);
			}
			for (Long accessMaskVal : accessMaskList.keySet()) {
				HashMap accessMask = accessMaskList.get(accessMaskVal);

				selectMapping.put(accessMaskVal, (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK"));//No I18N
				unSelectMapping.put(accessMaskVal, (ArrayList<Long>) accessMask.get("ON_UNSELECT_ACCESS_MASK"));//No I18N
			}
		}

		if (convertHashToJSON) {
			// Maps are turned into JSON strings, keyed by the mask values as text.
			accessMaskMap.put("onSelect", new JSONObject(selectMapping).toString()); //No I18N
			accessMaskMap.put("onUnSelect", new JSONObject(unSelectMapping).toString()); //No I18N
		} else {
			accessMaskMap.put("onSelect", selectMapping); //No I18N
			accessMaskMap.put("onUnSelect", unSelectMapping); //No I18N
		}
		return accessMaskMap;
	}
	
	/**
	 * Method to get the selected Permissions details from JSON
	 *
	 * @param jsonObject        The jsonObject containing the permission information
	 * @param permObjectType  Permission object type FOLDER or SHARE
	 * @param rb The resource bundle
	 * @return selectedPermissions Permission details of selected
	 */
	public static Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> getPermissionComponentData(
			JSONObject jsonObject, String permObjectType, AdventNetResourceBundle rb) {

		Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions = new Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>>();
		try {
			Properties permissionProp = null;
			ArrayList inheritTypes = FileServerMgmtHandler.getInheritTypeList(permObjectType);
			JSONArray jsonArray = (JSONArray) jsonObject.get("PERMISSION_COMPONENT");
			for (int i = 0; i < jsonArray.length(); i++) {
				permissionProp = new Properties();
				JSONObject object = (JSONObject) jsonArray.get(i);
				JSONObject accountJSON = (JSONObject) object.get("account");
				Iterator it2 = accountJSON.keys();
				// Only the first account type and the first SID inside it are read; further keys
				// are ignored.
				if (it2.hasNext()) {
					String accountType = (String) it2.next();
					JSONObject valuesJSON = (JSONObject) accountJSON.get(accountType);
					Iterator it3 = valuesJSON.keys();
					if (it3.hasNext()) {
						String sid = (String) it3.next();
						String trustee = (String) valuesJSON.get(sid);
						Long appliesToVal = (Long) object.get("inheritFlag");
						String appliesTo = rb.getString(getPermissionFromVal(inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));//NO 18N
						Long aceTypeVal = (Long) object.get("permissionType");
						String aceType = rb.getString(getAceTypeString(aceTypeVal));
						Long accessMaskVal = (Long) object.get("accessMask");
						Hashtable<Long, Hashtable<Long, Properties>> inheritTypeList = new Hashtable<Long, Hashtable<Long, Properties>>();
						Hashtable<Long, Properties> aceTypeList = new Hashtable<Long, Properties>();
						// Reuses the existing Properties for the same SID, applies-to and ACE
						// type, so repeated JSON rows collect their masks in one list.
						if (selectedPermissions.get(sid) != null) {
							inheritTypeList = selectedPermissions.get(sid);
							if (inheritTypeList.get(appliesToVal) != null) {
								aceTypeList = inheritTypeList.get(appliesToVal);
								if (aceTypeList.get(aceTypeVal) != null) {
									permissionProp = aceTypeList.get(aceTypeVal);//No I18N
								}
							}
						}
						ArrayList<Long> permissionVals = new ArrayList<Long>();

						if (permissionProp.get("permissionVals") != null) {
							permissionVals = (ArrayList<Long>) permissionProp.get("permissionVals");//No I18N
							// Masks are appended without a duplicate check, unlike
							// getFolderPermissions.
							permissionVals.add(accessMaskVal);
						} else {
							permissionProp.put("sid", sid); //NO I18N
							permissionProp.put("trustee", trustee); //NO I18N
							permissionProp.put("appliesToVal", appliesToVal); //NO I18N
							permissionProp.put("appliesTo", appliesTo); //NO I18N
							permissionProp.put("aceTypeVal", aceTypeVal); //No I18N
							permissionProp.put("aceType", aceType); //NO I18N
							permissionVals.add(accessMaskVal);
							permissionProp.put("permissionVals", permissionVals); //No I18N
							permissionProp.put("isInherited",
									rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_false"));
						}
						// Called after every row, including rows merged into an existing entry.
						updatePermissionProps(permissionProp, permObjectType, rb, true);

						aceTypeList.put(aceTypeVal, permissionProp);
						inheritTypeList.put(appliesToVal, aceTypeList);
						selectedPermissions.put(sid, inheritTypeList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selectedPermissions;
	}

	/**
	 * Method to combine the folder permissions with the selected permissions
	 *
	 * @param folderPermissions Permission details of selected folder from Folder Permissions component
	 * @param selectedPermissions        Permission details of selected folder from Permissions details component
	 * @param isInherited        whether to include inherited permission of folder
	 * @param removeExisting        whether permission details of selected folder from Permissions component should be removed
	 * @param permObjectType  Permission object type FOLDER or SHARE
	 * @param rb The resource bundle
	 * @return combinedPermissionHash The combined permissions grouped by permission type, ace type and applies to value
	 */
	public static HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> getCombinedPermissions(
			Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> folderPermissions,
			Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions,
			Boolean isInherited, Boolean removeExisting, String permObjectType, AdventNetResourceBundle rb) {

		/*
		 * combinedPermissionHash contains permissions in below format
		 * HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>>
		 * Key 1 - PermissionType value
		 * Key 2 - ACETYPE Value
		 * Key 3 - Appliesto value
		 * ArrayList - list of permissions
		 */
		HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> combinedPermissionHash = new LinkedHashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>>();
		// The nested maps are prefilled so only known permission type, ACE type and applies-to
		// keys receive entries.
		fillBasicsInCombinedPermissions(combinedPermissionHash,permObjectType);

		ArrayList<Properties> combinedPermissionProps = getCombinedPermissionList(folderPermissions,selectedPermissions,isInherited,removeExisting,permObjectType,rb);
		for (Properties props : combinedPermissionProps) {

			Integer permissionType = (Integer) props.get("permissionType"); //No I18N
			Long aceTypeVal = (Long) props.get("aceTypeVal"); //No I18N
			Long appliesToVal = (Long) props.get("appliesToVal"); //No I18N

			// An entry whose keys were not prefilled is dropped silently.
			if (combinedPermissionHash.get(permissionType) != null) {
				HashMap<Long, HashMap<Long, ArrayList<Properties>>> aceTypeHash = combinedPermissionHash.get(permissionType);
				if (aceTypeHash.get(aceTypeVal) != null) {
					HashMap<Long, ArrayList<Properties>> inheritTypeHash = aceTypeHash.get(aceTypeVal);
					if (inheritTypeHash.get(appliesToVal) != null) {
						ArrayList<Properties> permissionProps = inheritTypeHash.get(appliesToVal);
						permissionProps.add(props);
						// The list is already held by the map; this put only replaces it with
						// itself.
						inheritTypeHash.put(appliesToVal, permissionProps);
					}
				}
			}
		}
		return combinedPermissionHash;
	}

	
}
