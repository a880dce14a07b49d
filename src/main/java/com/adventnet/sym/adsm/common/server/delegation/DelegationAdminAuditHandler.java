/*
 * Builds admin-audit entries that record how a help-desk technician's or technician group's
 * delegation settings changed, and turns stored entries back into display text. The
 * fillHDTAuditDetails overloads and fillOUBasedHDTAuditDetails pack their arguments into an
 * hdtProps map and feed into the seven-argument fillHDTAuditDetails. That method loads the stored
 * values as the old side, runs one fill step per kind of setting, and collects every changed
 * setting into a shared auditSettingsDetails map keyed by audit setting id. Each entry is a list
 * of HashMaps whose old_new flag marks the old (false) and new (true) rows, often with a
 * multiInput map of JSON strings holding data, added and removed lists. The getMultiValue override
 * renders those strings, with getChangedVals colouring the changed values. Because the stored
 * settings are read as the old side, these calls only show a difference when made before the new
 * settings are written.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every fill and compare helper here is static. Only getMultiValue and getChangedVals are instance
 * methods, and they are used when stored audit entries are shown rather than when they are built.
 */
public class DelegationAdminAuditHandler extends AdminAuditHandler {	
	/**
	 * Wraps the single-domain role and OU lists as one row each under configuredDomains[0], then
	 * runs the OU-based comparison. Only the first domain is used, and configuredDomains must not
	 * be empty.
	 */
	public static void fillOUBasedHDTAuditDetails(Long sessionLoginId, Long technicianId, Integer actionName, AdventNetResourceBundle rb, ArrayList roleIdsList, ArrayList ouList, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential, Boolean isExcludeChildOU, final String objectClass) throws Exception {
		// The OU-based path expects each domain to map to a list of rows. getOURoleSet pairs row i
		// of the role lists with row i of the OU lists and of the exclude-child flags. For that
		// reason the single role list is wrapped so it becomes row 0.
		final Hashtable domainVsRoleId = new Hashtable();
		final ArrayList rowroleList=new ArrayList();
		rowroleList.add(roleIdsList);
		domainVsRoleId.put(configuredDomains[0], rowroleList);
		final Hashtable domainVsOUs = new Hashtable();

		// A null OU list becomes an empty list, which getOURoleSet later turns into the all-OUs
		// marker.
		if (ouList == null) {
			ouList = new ArrayList();
		}
		final ArrayList rowouList=new ArrayList();
		rowouList.add(ouList);
		domainVsOUs.put(configuredDomains[0], rowouList);
		// The exclude-child flag is wrapped the same way, so rowExclChildList in getOURoleSet is a
		// one-element list. Row 0 then takes this flag instead of the default false that an empty
		// list would give.
		final Hashtable domainVsExclChild=new Hashtable();
		final ArrayList list=new ArrayList();
		list.add(isExcludeChildOU);
		domainVsExclChild.put(configuredDomains[0], list);
		HashMap hdtProps = new HashMap();
		hdtProps.put("technicianId", technicianId);
		hdtProps.put("configuredDomains", configuredDomains);
		hdtProps.put("domainVsRoleId", domainVsRoleId);
		hdtProps.put("domainVsOUList", domainVsOUs);
		hdtProps.put("domainVsIsExcludeChildOU", domainVsExclChild);
		hdtProps.put("credential", adminCredential);
		hdtProps.put("appendIncludedExcludedGroupOU", appendIncludedExcludedGroupOU);
		// The trailing true selects fillValuesForOuVsRolesVsExclChild, which reads
		// domainVsIsExcludeChildOU. The other overloads never put that key, because their path
		// does not need it.
		fillHDTAuditDetails(sessionLoginId,technicianId,objectClass, actionName,hdtProps,rb,true);
	}
	
	/**
	 * The domain maps are passed through unchanged, and the non-OU-based path is used.
	 */
	public static void fillHDTAuditDetails(Long sessionLoginId, Long technicianId, Integer actionName, AdventNetResourceBundle rb, Hashtable domainVsRoleId, Hashtable domainVsOUs, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential, final String objectClass) throws Exception {
		// These keys are the ones the seven-argument fillHDTAuditDetails reads back. Keys it reads
		// that are not set here, such as description, mail, includeGroupsMap or
		// fileServerListHash, come back null, and those fill steps then log nothing.
		HashMap hdtProps = new HashMap();
		hdtProps.put("technicianId", technicianId);
		hdtProps.put("configuredDomains", configuredDomains);
		hdtProps.put("domainVsRoleId", domainVsRoleId);
		hdtProps.put("domainVsOUList", domainVsOUs);
		hdtProps.put("credential", adminCredential);
		hdtProps.put("appendIncludedExcludedGroupOU", appendIncludedExcludedGroupOU);
		fillHDTAuditDetails(sessionLoginId,technicianId,objectClass, actionName,hdtProps,rb);
	}
	
	/**
	 * This overload uses the flat form: the lists themselves are the values for
	 * configuredDomains[0], with no row wrapping.
	 */
	public static void fillHDTAuditDetails(Long sessionLoginId, Long technicianId, Integer actionName, AdventNetResourceBundle rb, ArrayList roleIdsList, ArrayList ouList, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential, final String objectClass) throws Exception {
		// On the non-OU-based path the value for configuredDomains[0] is a flat list of role ids.
		// compareOURoles casts each element to Long and turns it into a role name, so nested row
		// lists must not be passed here.
		final Hashtable domainVsRoleId = new Hashtable();
		domainVsRoleId.put(configuredDomains[0], roleIdsList);
		final Hashtable domainVsOUs = new Hashtable();

		// A null OU list becomes an empty list. compareOURoles then shows an empty new OU list as
		// the all-OUs marker for that domain.
		if (ouList == null) {
			ouList = new ArrayList();
		}
		domainVsOUs.put(configuredDomains[0], ouList);
		HashMap hdtProps = new HashMap();
		hdtProps.put("technicianId", technicianId);
		hdtProps.put("configuredDomains", configuredDomains);
		hdtProps.put("domainVsRoleId", domainVsRoleId);
		hdtProps.put("domainVsOUList", domainVsOUs);
		hdtProps.put("credential", adminCredential);
		hdtProps.put("appendIncludedExcludedGroupOU", appendIncludedExcludedGroupOU);
		hdtProps.put("credential", adminCredential);
		fillHDTAuditDetails(sessionLoginId,technicianId,objectClass, actionName,hdtProps,rb);
	}
	
	/**
	 * This overload defaults to the non-OU-based comparison, so roles and OUs are compared
	 * separately by fillValuesForRoles and fillValuesForOUs.
	 */
	public static void fillHDTAuditDetails(Long sessionLoginId, Long technicianId,final String objectClass, Integer action, HashMap hdtProps, AdventNetResourceBundle rb) {
		fillHDTAuditDetails(sessionLoginId, technicianId,objectClass, action, hdtProps, rb, false);
	}
	
	/**
	 * This builds the audit entries for one technician (objectClass "User") or one group
	 * ("Group"). Each fill step compares stored values with hdtProps and adds only the settings
	 * that changed. A record is saved only if at least one entry was produced. Every exception is
	 * printed and swallowed, so a failure loses the audit silently.
	 */
	public static void fillHDTAuditDetails(Long sessionLoginId, Long technicianId,final String objectClass,  Integer action, HashMap hdtProps, AdventNetResourceBundle rb, Boolean isOUBasedDelegation) {
		// Every fill step below adds its rows to this map under its own audit setting id. A step
		// that finds no difference leaves the map unchanged, and the empty check at the end relies
		// on that.
		HashMap auditSettingsDetails = new HashMap();
		try {
			// technicianName is resolved from sessionLoginId, the session login. objectName below
			// names the technician or group identified by technicianId, which is the object being
			// changed.
			String technicianName = WorkFlowUtil.getFullName(sessionLoginId);
			String objectName ="";
			Properties prop = new Properties();
			// Any objectClass other than User or Group leaves objectName as "" and prop empty, so
			// the name suffix becomes "(null)".
			if(objectClass.equalsIgnoreCase("User")) {
				// For a technician, the full name is passed through the resource bundle, and the
				// domain for the suffix comes from the login details.
				objectName = rb.getString(WorkFlowUtil.getFullName(technicianId)); 
				prop = HelpdeskUtil.getLoginUserDetails(technicianId);
			}else if(objectClass.equalsIgnoreCase("Group")) {
				// In the Group case technicianId is passed to the group lookups, so it identifies
				// the group, and the group's LOGIN_NAME property is used as its name.
				prop = ADMPGroupDelegationUtil.getADMPGroupDetails(technicianId);
				objectName = prop.getProperty("LOGIN_NAME");
			}
			// The suffix appends the login domain in brackets. For example, the name Tech1 with
			// LOGIN_DOMAIN_NAME corp.local gives "Tech1 (corp.local)".
			objectName = objectName + " ("+prop.getProperty("LOGIN_DOMAIN_NAME")+")";
			String[] configuredDomains = (String[]) hdtProps.get("configuredDomains");
			// With no configuredDomains, no comparison runs, auditSettingsDetails stays empty, and
			// nothing is saved.
			if (configuredDomains != null) {
				// The stored domain list is the old side for the domain and role comparisons. It
				// stays empty for any object class other than User or Group, so every configured
				// domain then counts as new.
				ArrayList oldDomainList = new ArrayList();
				if(objectClass.equalsIgnoreCase("User")) {
					oldDomainList = HDTDomainHandler.getDomainNamesList(technicianId);
				}else if(objectClass.equalsIgnoreCase("Group")) {
					
					oldDomainList = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(technicianId);

				}
				// The array is copied into an ArrayList because the fill steps take ArrayList
				// parameters and call contains on them.
				ArrayList configuredDomainsList = new ArrayList(Arrays.asList(configuredDomains));
				Hashtable domainVsRoleId = (Hashtable) hdtProps.get("domainVsRoleId");
				Hashtable domainVsOUList = (Hashtable) hdtProps.get("domainVsOUList");
				// OU-based delegation needs both the role map and the OU map. Otherwise roles and
				// OUs are compared independently when present.
				if (isOUBasedDelegation) {
					Hashtable domainVsIsExcludeChildOU = (Hashtable) hdtProps.get("domainVsIsExcludeChildOU");
					if (domainVsRoleId != null && domainVsOUList != null) {
						fillValuesForOuVsRolesVsExclChild(technicianId, configuredDomainsList, oldDomainList, domainVsRoleId, domainVsOUList, domainVsIsExcludeChildOU, action, rb,objectClass, auditSettingsDetails);
					}
				} else {
					if (domainVsRoleId != null) {
						fillValuesForRoles(technicianId, configuredDomainsList, oldDomainList, domainVsRoleId, action, rb,objectClass, auditSettingsDetails);
					}
					if (domainVsOUList != null) {
						fillValuesForOUs(technicianId, configuredDomainsList, domainVsOUList, action, rb,objectClass, auditSettingsDetails);
					}
				}
				// modulesLayoutDetailsJsonObj maps a module's template category id (a Long) to a
				// JSONObject with layoutList, isAllSelected and defaultLayoutId. When it is
				// absent, fillValuesForTemplates logs nothing.
				HashMap modulesLayoutDetailsJsonObj = (HashMap) hdtProps.get("modulesLayoutDetailsJsonObj");
				fillValuesForTemplates(technicianId, configuredDomainsList, modulesLayoutDetailsJsonObj, rb, objectClass,auditSettingsDetails);
				// The new template values are HTML-decoded before comparison. The old values are
				// used as stored.
				if(hdtProps.containsKey("oldOrchestrationTemplate") && hdtProps.containsKey("newOrchestrationTemplate")){
					JSONObject newValue = getNewOrchestrationTemplate(
							new JSONObject(hdtProps.get("newOrchestrationTemplate").toString()));
					// The old template is parsed from hdtProps as it is stored. Both sides then go
					// to fillTemplateDetails, which compares them as joined strings.
					JSONObject oldValue = new JSONObject(hdtProps.get("oldOrchestrationTemplate").toString());
					fillTemplateDetails(oldValue, newValue, action, rb, auditSettingsDetails);
				}
				if(hdtProps.containsKey("orchestrationTemplateOld") && hdtProps.containsKey("orchestrationTemplateNew") && hdtProps.containsKey("appendConf")) {
                    JSONObject newValue = getNewOrchestrationTemplate(new JSONObject(hdtProps.get("orchestrationTemplateNew").toString()));
                    JSONObject oldValue = new JSONObject(hdtProps.get("orchestrationTemplateOld").toString());
                    // For bulk edit, the new value is the old template merged with or stripped of
                    // the new keys, unless the existing configuration is replaced outright.
                    newValue = getNewOrchestrationTemplateForBulkEdit(oldValue, newValue, (Boolean) hdtProps.get("appendConf"), (Boolean) hdtProps.get("replaceExistingTechConfiguration"));
                    Boolean replaceExisting = (Boolean) hdtProps.get("replaceExistingTechConfiguration");
                    // replaceExisting is unboxed here, so a missing
                    // "replaceExistingTechConfiguration" throws a NullPointerException once
                    // newValue is empty.
                    if(!newValue.isEmpty() || !replaceExisting) {
                        // A replace with an empty template set therefore logs nothing. A merge or
                        // a strip always goes through the string comparison, which decides on its
                        // own whether a row is written.
                        fillTemplateDetails(oldValue, newValue, action, rb, auditSettingsDetails);
                    }
				}
				// Only domains that have a submitted value in this map are compared. The
				// comparison walks the configuredDomains array, not the list copy.
				Hashtable adminCredential = (Hashtable) hdtProps.get("credential");
				if (adminCredential != null) {
					fillValuesForAdminCredential(technicianId, adminCredential, configuredDomains, action, rb,objectClass, auditSettingsDetails);
				}
				String appendIncludedExcludedGroupOU = (String) hdtProps.get("appendIncludedExcludedGroupOU");
				// compareAndFillValues chooses which stored value to load from the settings id, so
				// each value passed must go with its matching id: append groups, description, then
				// e-mail.
				compareAndFillValues(technicianId, appendIncludedExcludedGroupOU, action, rb, objectClass, AdminAuditConstants.HELP_DESK_USER_APPEND_GROUPS_ID,auditSettingsDetails);
				
				String description = (String) hdtProps.get("description");
				compareAndFillValues(technicianId, description, action, rb, objectClass, AdminAuditConstants.HELP_DESK_USER_DESCRIPTION_ID,auditSettingsDetails);
				
				String mail = (String) hdtProps.get("mail");
				compareAndFillValues(technicianId, mail, action, rb, objectClass, AdminAuditConstants.HELP_DESK_USER_EMAIL_ADDRESS_ID,auditSettingsDetails);
				
				
				HashMap includeGroupsMap = (HashMap) hdtProps.get("includeGroupsMap");
				HashMap excludeGroupsMap = (HashMap) hdtProps.get("excludeGroupsMap");
				// Include and exclude maps go through the same method. The type string chooses the
				// stored map to read and, together with the directory class, the audit setting id.
				fillValuesForIncludeExcludeGroups(technicianId, configuredDomainsList, includeGroupsMap, "INCLUDE", rb, objectClass,auditSettingsDetails);
				fillValuesForIncludeExcludeGroups(technicianId, configuredDomainsList, excludeGroupsMap, "EXCLUDE", rb, objectClass,auditSettingsDetails);
				
				
				Hashtable fileServerListHash = (Hashtable) hdtProps.get("fileServerListHash");
				// A null fileServerListHash skips the file server comparison entirely.
				fillValuesForFileServerDetails(technicianId, fileServerListHash, rb, objectClass,auditSettingsDetails);	
				boolean isBulkEditTech = false;
				Hashtable waadAccountsVsDetails = (Hashtable) hdtProps.get("waadAccountsVsDetails");
				// IS_BULK_EDIT_TECH is a control flag, not an account, so it is removed before the
				// map is walked as accountName to details. Note that this changes the caller's
				// map.
				if(waadAccountsVsDetails != null && waadAccountsVsDetails.containsKey("IS_BULK_EDIT_TECH")) {
				    isBulkEditTech = (boolean) waadAccountsVsDetails.get("IS_BULK_EDIT_TECH");
				    waadAccountsVsDetails.remove("IS_BULK_EDIT_TECH");
				}
				fillValuesForWaadAccountsDetails(technicianId,waadAccountsVsDetails, action, rb, objectClass, isBulkEditTech, auditSettingsDetails);
				// advancedSettings is compared as a whole table. Any difference logs the full old
				// and new tables, not just the keys that changed.
				fillValuesForAdvancedSettings(technicianId, action, objectClass, (Hashtable) hdtProps.get("advancedSettings"),auditSettingsDetails);
			}

			// Group audits go to a separate category from technician audits.
			Long categoryId = objectClass.equalsIgnoreCase("User") ? DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID : AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID;
			if (!auditSettingsDetails.isEmpty()) {
				AdminAuditUtil.saveAuditDetails(technicianName, categoryId, objectName, action, sessionLoginId, technicianId, auditSettingsDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Replaces each value in place with its HTML-decoded form, so the caller's object is changed.
     * Every value must be a String. The first failure stops decoding, and the object is returned
     * as it stands at that point.
     */
    private static JSONObject getNewOrchestrationTemplate(JSONObject newOrchTemplateList) {
       try{
               for (String key : newOrchTemplateList.keySet()) {
                newOrchTemplateList.put(key,EscapeUtil.decodeHTMLChars((String)newOrchTemplateList.get(key)));
            }
        }catch (Exception e){
            e.printStackTrace();
           
       }
        return newOrchTemplateList;
    }
    /**
     * Merges the old and new orchestration templates when bulk editing technicians.
     */
    private static JSONObject getNewOrchestrationTemplateForBulkEdit(JSONObject oldValue, JSONObject newValue, Boolean appendConf, Boolean replaceExistingTechConfiguration) {
        // oldValue1 starts empty and receives a copy of every old key, so the merge below never
        // touches the caller's old template. The caller still compares against that template
        // afterwards.
        JSONObject oldValue1 = new JSONObject();
        // With replace set, the submitted templates are returned as they are, so the caller
        // compares the old set with exactly the new one.
        if(replaceExistingTechConfiguration) {
            return newValue;
        }
        for (String key : oldValue.keySet()) {
            oldValue1.put(key,(String)oldValue.get(key));
         }
        try {
            // For example, old {1:"A",2:"B"} with new {2:"C"} gives {1:"A",2:"C"} when appending.
            // When not appending it gives {1:"A"}, because every new key is removed from the copy.
            if(appendConf ) {
                for (String key : newValue.keySet()) {
                    oldValue1.put(key,(String)newValue.get(key));
                 }
            }else {
                for (String key : newValue.keySet()) {
                    oldValue1.remove(key);
                 }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return oldValue1;
    }

	/**
	 * Compares the submitted advanced settings table with the stored one for the technician or
	 * group. On any difference it writes the old table (unless it is empty) and the new table as
	 * JSON under the advanced-settings id.
	 */
	private static void fillValuesForAdvancedSettings(Long technicianId, Integer action, final String objectClass, Hashtable advancedSettings, HashMap auditSettingsDetails) {
		try {
			if(advancedSettings != null){
				// Any object class other than Group reads the user's stored settings.
				Hashtable oldAdvancedSettings = objectClass.equalsIgnoreCase("Group") ? ADMPGroupDelegationUtil.getAdvancedSettings(technicianId)
					: ADMPUserHandler.getAdvancedSettings(technicianId, true);
				// The settings count as the same only when the sizes match and every old key maps
				// to an equal new value. A null old value would throw here.
				boolean isSame = oldAdvancedSettings.size() == advancedSettings.size() && oldAdvancedSettings.keySet().stream().allMatch(key -> oldAdvancedSettings.get(key).equals(advancedSettings.get(key)));
				ArrayList advancedSettingsDetails = new ArrayList();
				if(!isSame) {
					// A previously empty configuration logs only the new side.
					if(!oldAdvancedSettings.isEmpty()) {
						HashMap oldAdvancedSettingsDetails = new HashMap();
						oldAdvancedSettingsDetails.put("isMultiple", true);
						HashMap multiInputs = new HashMap();
						// The table is stored as a JSON string under the advancedSettings key.
						// getMultiValue renders it by reading only LAPS_SETTINGS.
						multiInputs.put("advancedSettings", new JSONObject(oldAdvancedSettings).toString());
						oldAdvancedSettingsDetails.put("multiInput", multiInputs);
						oldAdvancedSettingsDetails.put("old_new", false);
						advancedSettingsDetails.add(oldAdvancedSettingsDetails);
					}
					HashMap newAdvancedSettingsDetails = new HashMap();
					newAdvancedSettingsDetails.put("isMultiple", true);
					HashMap multiInputs = new HashMap();
					multiInputs.put("advancedSettings", new JSONObject(advancedSettings).toString());
					newAdvancedSettingsDetails.put("multiInput", multiInputs);
					newAdvancedSettingsDetails.put("old_new", true);
					advancedSettingsDetails.add(newAdvancedSettingsDetails);
				}
				if(!advancedSettingsDetails.isEmpty()) {
					auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_ADVANCED_SETTINSG, advancedSettingsDetails);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds OU-based delegation rows with getOURoleSet for the old and the new side, then lets
	 * compareAllOldVsNewValues log every row that differs. On a modify, the old rows come from the
	 * stored roles, OUs and exclude-child flags of each previously delegated domain.
	 */
	private static void fillValuesForOuVsRolesVsExclChild(Long technicianId, ArrayList<String> configuredDomainsList, ArrayList<String> oldDomainList, Hashtable domainVsRoleId, Hashtable domainVsOUList, Hashtable domainVsExclChild, Integer actionName, AdventNetResourceBundle rb, final String objectClass, HashMap auditSettingsDetails) {
		try {
			// Anything other than a modify is logged against an empty old table, so it records
			// only new values.
			if (actionName != AdminAuditConstants.ACTION_MODIFIED) {
				Hashtable domainVsValues = getOURoleSet(configuredDomainsList, domainVsRoleId, domainVsOUList, domainVsExclChild);
				compareAllOldVsNewValues(configuredDomainsList, AdminAuditConstants.HELP_DESK_OU_BASED_DELEGATION_ID, new Hashtable(), domainVsValues, auditSettingsDetails, rb);
			} else {
				ArrayList list = new ArrayList();
				// Domains that were delegated before but are no longer configured are collected
				// into this list. The list is not used after this loop.
				for (String oldDomain : oldDomainList) {
					if (!configuredDomainsList.contains(oldDomain)) {
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", oldDomain);
						detailsHash.put("VALUE", "admp.deleg.hdt_deleg.hdd_reports.deny_domain_access");
						list.add(detailsHash);
					}
				}
				Hashtable oldDomainVsRoleId = new Hashtable();
				// Old role rows are loaded for every previously delegated domain.
				// compareAllOldVsNewValues walks only the configured domains, so rows of a domain
				// that is no longer configured are not compared.
				for (String domain : oldDomainList) {
					// Each value put in oldDomainVsRoleId must be a list of role rows, because
					// getOURoleSet treats element i as the roles of row i.
					ArrayList roleList = new ArrayList();
					if(objectClass.equalsIgnoreCase("User")) {
						roleList = HelpdeskUtil.getOURoleList(domain, technicianId, true);
					}else if(objectClass.equalsIgnoreCase("Group")) {
						roleList = ADMPGroupDelegationUtil.getRolesListSetforADMPGroup(technicianId, domain);
					}
					oldDomainVsRoleId.put(domain, roleList);
				}
				Enumeration keys = domainVsOUList.keys();
				Hashtable newDomainVsOUList = new Hashtable();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					// Incoming OU keys are normalised through DomainUtil.getDomainName, so they
					// match the plain domain names used in the old tables. Unlike in
					// fillValuesForOUs, a null result is not replaced by the key.
					final String domain = DomainUtil.getDomainName(key);
					newDomainVsOUList.put(domain, domainVsOUList.get(key));
				}
				Hashtable oldDomainVsOUList = new Hashtable();
				if(objectClass.equalsIgnoreCase("User")) {
					oldDomainVsOUList = HelpdeskUtil.getOUListSet(technicianId, true);
				}else if(objectClass.equalsIgnoreCase("Group")) {
					oldDomainVsOUList = ADMPGroupDelegationUtil.getOUSetFromDelegatedGroups(technicianId);
				}
				// The exclude-child map is copied with its keys unchanged. It is not normalised
				// through DomainUtil the way the OU keys are.
				keys = domainVsExclChild.keys();
				Hashtable newDomainVsExclChild = new Hashtable();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					newDomainVsExclChild.put(key, domainVsExclChild.get(key));
				}
				Hashtable oldDomainVsExclChild = new Hashtable();
				if(objectClass.equalsIgnoreCase("User")) {
					oldDomainVsExclChild = HelpdeskUtil.getdomainVsExcludeChildOU(technicianId, true);
				}else if(objectClass.equalsIgnoreCase("Group")) {
					
					ArrayList groupIdList  = new ArrayList();
					groupIdList.add(technicianId);
					
					oldDomainVsExclChild  = ADMPGroupDelegationUtil.getExclChildFromDelegatedGroups(groupIdList);
					
				}
				// Old rows are built over oldDomainList and new rows over configuredDomainsList,
				// so each table holds only the domains of its own side. getOURoleSet also adds the
				// all-OUs marker to any empty OU row list it receives.
				Hashtable oldDomainVsValueList = getOURoleSet(oldDomainList, oldDomainVsRoleId, oldDomainVsOUList, oldDomainVsExclChild);
				// The role map is used as submitted, while the OU map is the normalised copy. The
				// role keys must therefore already equal the configured domain names, or
				// getOURoleSet finds no role rows for that domain.
				Hashtable newDomainVsValueList = getOURoleSet(configuredDomainsList, domainVsRoleId, newDomainVsOUList, domainVsExclChild);
				compareAllOldVsNewValues(configuredDomainsList, AdminAuditConstants.HELP_DESK_OU_BASED_DELEGATION_ID, oldDomainVsValueList,newDomainVsValueList, auditSettingsDetails, rb);
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
    /**
     * For each configured domain, compares the old and new OU-based rows index by index and writes
     * an old and a new setting for every row that changed, all under
     * HELP_DESK_OU_BASED_DELEGATION_ID. Each setting carries a variable JSON naming the domain and
     * row index, and a multiInput entry ouRoleSet<index>. That entry holds the OU paths, role ids
     * and exclude-child flag, split into kept values and removed or added values.
     */
    private static void compareAllOldVsNewValues(ArrayList<String> configuredDomainsList, final Long subCategoryId, Hashtable oldDomainVsValueList, Hashtable domainVsValueList, HashMap auditSettingsDetails, AdventNetResourceBundle resourceBundle) {
		try {
			// multiInputList is replaced for each changed row and again for its new side, so the
			// old and new settings of a row never share one map.
			HashMap multiInputList = null;
			ArrayList settingsList = new ArrayList();
			int index;
			for (final String domainName : configuredDomainsList) {
				// A domain that is missing from the old table compares as having no rows, so all
				// of its new rows count as added.
				final ArrayList oldrowValues = (oldDomainVsValueList.get(domainName) != null) ? ((ArrayList) oldDomainVsValueList.get(domainName)) : new ArrayList();
				// Every configured domain must have an entry in domainVsValueList, or
				// newrowValues.size() throws a NullPointerException.
				final ArrayList newrowValues = (ArrayList) domainVsValueList.get(domainName);
				// Both row lists are walked to the longer length. Rows that exist on only one side
				// compare against empty lists and "", so any added or removed row is logged.
				int rowLimit = newrowValues.size();
				if (oldrowValues.size() > newrowValues.size()) {
					rowLimit = oldrowValues.size();
				}
				// For example, two old rows and three new rows give a rowLimit of 3. Rows 0 and 1
				// compare both sides, and row 2 has only a new side.
				for (index = 0; index < rowLimit; ++index) {
					Hashtable oldhashset = new Hashtable();
					Hashtable newhashset = new Hashtable();
					ArrayList oldroleList = new ArrayList();
					ArrayList newroleList = new ArrayList();
					ArrayList oldouList = new ArrayList();
					ArrayList newouList = new ArrayList();
					String oldexclChildOU = "";
					String newexclChildOU = "";
					if (oldrowValues.size() > index) {
						oldhashset = (Hashtable) oldrowValues.get(index);
						oldroleList = (ArrayList) oldhashset.get("role_set");
						oldouList = (ArrayList) oldhashset.get("ou_set");
						// exclChild_set must be a Boolean. It is turned into a string so that an
						// absent side ("") differs from both "true" and "false".
						oldexclChildOU = String.valueOf(((Boolean) oldhashset.get("exclChild_set")).booleanValue());
					}
					if (newrowValues.size() > index) {
						newhashset = (Hashtable) newrowValues.get(index);
						newroleList = (ArrayList) newhashset.get("role_set");
						newouList = (ArrayList) newhashset.get("ou_set");
						newexclChildOU = String.valueOf(((Boolean) newhashset.get("exclChild_set")).booleanValue());
					}
					// The row is logged when its OUs, its roles or its exclude-child flag differ.
					final boolean isChange = CommonUtil.isDiffList(oldouList, newouList) || CommonUtil.isDiffList(oldroleList, newroleList) || !oldexclChildOU.equals(newexclChildOU);
					ArrayList<String> oldOUSArray = new ArrayList<String>();
					JSONObject oldOuRoleSettings = new JSONObject();
					if (isChange) {
						multiInputList = new HashMap();
						// The variable JSON carries the domain under variable and the row index
						// under set. The same string is put on both the old and the new setting of
						// the row, so the two can be matched when displayed.
						JSONObject varaiableObj = new JSONObject();
						varaiableObj.put("variable", domainName);
						varaiableObj.put("set", index);
						HashMap oldSettings = new HashMap();
						// An old row is written only when old data exists and the row had roles.
						// Created actions pass an empty old table, so they log only new values.
						if (!oldDomainVsValueList.isEmpty() && !oldroleList.isEmpty()) {
							for (int i = 0; i < oldouList.size(); ++i) {
								String value = "";
								final String dn = (String) oldouList.get(i);
								if (!dn.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.all_ous")) {
									// The naming context is taken from the first "DC=" onward. For
									// example, "OU=Sales,DC=corp,DC=local" gives
									// "DC=corp,DC=local". A DN with no "DC=" makes substring(-1)
									// throw.
									final String defaultNamingContext = dn.substring(dn.indexOf("DC="));
									// The displayed value is the OU_PATH property returned for the
									// DN. The all-OUs marker is not looked up and is kept as it
									// is.
									final Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
									final String ouPath = prop.getProperty("OU_PATH");
									value = ouPath;
								} else {
									value = dn;
								}
								value = StrUtil.getHTMLEscaped(value);
								oldOUSArray.add(value);
							}
							oldOuRoleSettings.put("exclude_child", oldexclChildOU);
							oldSettings.put("variable", varaiableObj.toString());
							oldSettings.put("isMultiple", true);
							oldSettings.put("old_new", false);
							settingsList.add(oldSettings);
						}
						JSONObject newOuRoleSettings = new JSONObject();
						final ArrayList newOUsArray = new ArrayList();
						// A new setting is written for every changed row, even a row that existed
						// only before. Its newouList is then empty, so the new side lists no OUs.
						for (int i = 0; i < newouList.size(); ++i) {
							String value = "";
							final String dn = (String) newouList.get(i);
							if (!dn.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.all_ous")) {
								final String defaultNamingContext = dn.substring(dn.indexOf("DC="));
								final Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
								final String ouPath = prop.getProperty("OU_PATH");
								value = ouPath;
							} else {
								value = dn;
							}
							value = StrUtil.getHTMLEscaped(value);
							newOUsArray.add(value);
						}
						// A row that exists only on the old side gets "" here. getMultiValue shows
						// that as "-".
						newOuRoleSettings.put("exclude_child", newexclChildOU);
						final HashMap newSettings = new HashMap();
						newSettings.put("variable", varaiableObj.toString());
						newSettings.put("isMultiple", true);
						newSettings.put("old_new", true);
						settingsList.add(newSettings);
						// The removed and added lists are computed from the display strings
						// (escaped OU paths), not from the raw DNs. This keeps them comparable
						// with what is shown.
						ArrayList<String> removedOUList = (ArrayList<String>) oldOUSArray.clone();
						removedOUList.removeAll(newOUsArray);
						ArrayList<String> addedOUList = new ArrayList<String>();
						ArrayList removedRoleList = (ArrayList) oldroleList.clone();
						removedRoleList.removeAll(newroleList);
						ArrayList addedRoleList = new ArrayList();
						// added* is filled only when an old row was written. Otherwise addedOUList
						// and addedRoleList stay empty and every new OU and role is listed as
						// plain data instead of as an addition.
						if (!oldSettings.isEmpty()) {
							addedOUList = (ArrayList) newOUsArray.clone();
							addedOUList.removeAll(oldOUSArray);
							addedRoleList = (ArrayList) newroleList.clone();
							addedRoleList.removeAll(oldroleList);
							// oldOUSArray loses its removed entries. For example, old paths [A, B]
							// and new [B, C] give removed [A] and added [C]. The old side then
							// shows [B] plus the removed A, and the new side shows [B] plus the
							// added C.
							oldOUSArray.removeAll(removedOUList);
							JSONObject ouListJson = new JSONObject();
							ouListJson.put("ouList", FcJSONUtility.listToJSONArray(oldOUSArray).toString());
							ouListJson.put("removed", FcJSONUtility.listToJSONArray(removedOUList).toString());
							oldOuRoleSettings.put("ou_set", ouListJson.toString());
							final JSONObject roleListJson = new JSONObject();
							oldroleList.removeAll(removedRoleList);
							// Roles are kept as role ids in the JSON. getMultiValue resolves them
							// to translated role names only when they are shown.
							roleListJson.put("roleList", FcJSONUtility.listToJSONArray(oldroleList).toString());
							roleListJson.put("removed",FcJSONUtility.listToJSONArray(removedRoleList).toString());
							oldOuRoleSettings.put("role_set", roleListJson.toString());
							// The key carries the row index, e.g. "ouRoleSet2". getMultiValue
							// matches any key that contains "ouRoleSet".
							multiInputList.put("ouRoleSet"+index, oldOuRoleSettings.toString());
							oldSettings.put("multiInput", multiInputList);
						}
						multiInputList = new HashMap();
						newOUsArray.removeAll(addedOUList);
						JSONObject ouListJson = new JSONObject();
						ouListJson.put("ouList", FcJSONUtility.listToJSONArray(newOUsArray).toString());
						ouListJson.put("added", FcJSONUtility.listToJSONArray(addedOUList).toString());
						newOuRoleSettings.put("ou_set", ouListJson.toString());
						newroleList.removeAll(addedRoleList);
						final JSONObject roleListJson = new JSONObject();
						roleListJson.put("roleList", FcJSONUtility.listToJSONArray(newroleList).toString());
						roleListJson.put("added", FcJSONUtility.listToJSONArray(addedRoleList).toString());
						newOuRoleSettings.put("role_set", roleListJson.toString());
						multiInputList.put("ouRoleSet"+index, newOuRoleSettings.toString());
						newSettings.put("multiInput", multiInputList);
					}
				}
			}
			if ((!settingsList.isEmpty())) {
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_OU_BASED_DELEGATION_ID, settingsList);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	

	/**
	 * Turns the parallel per-domain lists of role rows, OU rows and exclude-child flags into one
	 * list of row tables for each domain in domainList. Each row table has role_set, ou_set and
	 * exclChild_set keys, which is the shape compareAllOldVsNewValues reads. On an exception, the
	 * trace is printed and the domains finished so far are returned.
	 */
	public static Hashtable getOURoleSet(ArrayList<String> domainList, Hashtable domainVsRoleId, Hashtable domainVsOUList, Hashtable domainVsExclChild) {
		Hashtable domainVsValues = new Hashtable();
		try {

			for (String domain : domainList)
			{
				ArrayList rowRoleList=(ArrayList) domainVsRoleId.get(domain);
				ArrayList rowOUList= (ArrayList) domainVsOUList.get(domain);
				// domainVsExclChild needs an entry for every domain in domainList, because
				// rowExclChildList.isEmpty() is called without a null check.
				ArrayList rowExclChildList= (ArrayList)domainVsExclChild.get(domain);
				ArrayList newRowList=new ArrayList();
				// There is one row per role set, and the row count comes from the role list. Extra
				// OU lists are ignored, and a missing role list for a domain throws.
				for(int i=0;i<rowRoleList.size();i++)	
				{
					Hashtable rowSet = new Hashtable();
					// A row with no matching OU list gets the all-OUs marker. For example, roles
					// [[1,2],[3]] with OUs [[X]] give row 0 with roles [1,2] and OUs [X], and row
					// 1 with roles [3] and the marker.
					if(rowOUList!=null && rowOUList.size()>i ){
						ArrayList list=(ArrayList) rowOUList.get(i);
						// An empty OU list means all OUs. The marker is added to the caller's list
						// in place.
						if(list.size() == 0){
							list.add("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
						}
						rowSet.put("ou_set",list);
					}else{
						ArrayList list=new ArrayList();
						list.add("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
						rowSet.put("ou_set",list);
					}
					rowSet.put("role_set",rowRoleList.get(i));
					// If there are no exclude-child flags, every row defaults to false. Otherwise
					// there must be one flag per role row, or get(i) throws.
					if (rowExclChildList.isEmpty()) {
						rowSet.put("exclChild_set", false);
					}
					else{
						rowSet.put("exclChild_set", rowExclChildList.get(i));
					}
					newRowList.add(rowSet);
				}
				domainVsValues.put(domain, newRowList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainVsValues;
	}
	
	/**
	 * Compares the stored waad account selections of the technician or group with the submitted
	 * waadAccountsVsDetails. It logs changes to domains, licenses and the OU restriction, plus
	 * revoked accounts. The first loop walks the stored accounts, the second adds submitted
	 * accounts that were not selected before, and the last loops turn the collected maps into
	 * settings lists for each audit id.
	 */
	private static void fillValuesForWaadAccountsDetails(Long technicianId, Hashtable waadAccountsVsDetails, Integer action, AdventNetResourceBundle rb, String objectClass, boolean isBulkEditTech, HashMap auditSettingsDetails) {
		try {
			
			Hashtable prevWaadAccountsVsDetails = null;
			// domainVsWaadDomains, domainVsLicenses and domainVsOuRestriction are keyed by account
			// name and hold old_val and new_val. A missing side is shown as "-" when the rows are
			// built after both loops.
			HashMap domainVsWaadDomains = new HashMap();
			HashMap domainVsLicenses = new HashMap();
			HashMap domainVsOuRestriction = new HashMap();
			ArrayList processedAccountList = new ArrayList();
			ArrayList m365DomainsSettings = new ArrayList();
			ArrayList m365LicenseSettings = new ArrayList();
			ArrayList m365OuRestrictionSettings = new ArrayList();
			ArrayList gSuiteDomainsSettings = new ArrayList();
			if(waadAccountsVsDetails != null) {
				if(objectClass.equalsIgnoreCase("Group")) {		
					prevWaadAccountsVsDetails = HelpdeskUtil.getWAADAccountDetails(technicianId,"Group",true);
					
				}else {
					prevWaadAccountsVsDetails = HelpdeskUtil.getWAADAccountDetails(technicianId,"User",true);
				}
				// Each stored account's details must hold iamAppId, isWaadAccountSelected and
				// WaadSelectedDomainsHash, because they are unboxed or walked without null checks.
				Enumeration waadAccounts = prevWaadAccountsVsDetails.keys();
				boolean applyOURestriction = false;
				boolean prevApplyOURestriction = false;
				while(waadAccounts.hasMoreElements()) {
					String waadAccount = (String) waadAccounts.nextElement();
					Hashtable waadAccountDetails = (Hashtable) prevWaadAccountsVsDetails.get(waadAccount);
					
					// iamAppId 3 is routed to the O365 entries and 2 to the G Suite entries below.
					// Any other id produces no domain entry.
					int iamAppId = (int)waadAccountDetails.get("iamAppId");
					
					boolean isWaadAccountSelected = (boolean) waadAccountDetails.get("isWaadAccountSelected");
					
					if(isWaadAccountSelected) {
					     // The OU-restriction flags are ORed across accounts, so the comparison
					     // below uses cumulative values that depend on the Hashtable enumeration
					     // order.
					     prevApplyOURestriction = prevApplyOURestriction || (boolean) waadAccountDetails.get("ApplyOURestriction");
					     processedAccountList.add(waadAccount);
					}
					
					Hashtable selectedDomainsHash = (Hashtable) waadAccountDetails.get("WaadSelectedDomainsHash");
					
					Enumeration waadDomains = selectedDomainsHash.keys();
					
					ArrayList prevDomainList = new ArrayList();
					// Only domains flagged true in WaadSelectedDomainsHash count as previously
					// selected. Those flagged false are left out of the old list.
					while(waadDomains.hasMoreElements()) {
						String waadDomain = (String) waadDomains.nextElement();
						boolean isSelected = (boolean) selectedDomainsHash.get(waadDomain);
						if(isSelected) {
							prevDomainList.add(waadDomain);
						}
					}
					Hashtable curWaadAccountDetails = (Hashtable) waadAccountsVsDetails.get(waadAccount);
					// The submitted map decides the branch. An account present there is compared
					// with its stored domains and flags. An absent account falls to the revoke
					// branch and then skips the license comparison.
					if(curWaadAccountDetails != null) {
					    applyOURestriction = applyOURestriction || (boolean) curWaadAccountDetails.get("applyOURestriction");
					    ArrayList currDomainList = new ArrayList();
						
						// Submitted domains arrive as a JSONArray of strings under waadDomainList.
						// Without that key the current list stays empty.
						if(curWaadAccountDetails.containsKey("waadDomainList")) {
							JSONArray curWaadDomains = (JSONArray) curWaadAccountDetails.get("waadDomainList");
							for(int i = 0 ; i < curWaadDomains.length() ; i++) {
								currDomainList.add(curWaadDomains.getString(i));
							}
						}
						
						// An empty current domain list is not logged as a change.
						if(!currDomainList.isEmpty() && CommonUtil.isDiffList(prevDomainList, currDomainList)) {
							//changed domain details
							HashMap waadDomainMap = new HashMap();
							waadDomainMap.put("old_val", prevDomainList);
							waadDomainMap.put("new_val", currDomainList);
							waadDomainMap.put("iamappId", iamAppId);
							domainVsWaadDomains.put(waadAccount, waadDomainMap);
						}
						
						if(iamAppId == 3 && prevApplyOURestriction != applyOURestriction) {
							//ou restriction log
							
							HashMap ouRestrictionMap = new HashMap();
							ouRestrictionMap.put("old_val", prevApplyOURestriction);
							ouRestrictionMap.put("new_val", applyOURestriction);
							domainVsOuRestriction.put(waadAccount, ouRestrictionMap);
							
						}
						
					
					} else {
					    //user removed this particular waadAccount
					    
					    if(isWaadAccountSelected && !isBulkEditTech) {
    					    ArrayList settingsList = new ArrayList();
                            HashMap oldActionSettings = new HashMap();
                            oldActionSettings.put("variable", waadAccount);
                            oldActionSettings.put("isMultiple", false);
                            Long actionId;
                            if(iamAppId == 3) {
                                oldActionSettings.put("value", "admp.deleg.hdt_deleg.mod_hdt.text_revoked_o365_account");
                                actionId = AdminAuditConstants.HELP_DESK_USER_O365_ACCOUNT_ACTION;
                            }
                            else {
                                oldActionSettings.put("value", "admp.deleg.hdt_deleg.mod_hdt.text_revoked_gsuite_account");
                                actionId = AdminAuditConstants.HELP_DESK_USER_GSUITE_ACCOUNT_ACTION;
                            }
                            oldActionSettings.put("old_new", true);
                            settingsList.add(oldActionSettings);
                            if(!settingsList.isEmpty()) {
                                auditSettingsDetails.put(actionId, settingsList);
                            }
					    }
	                    // Skips the license comparison, because there is no current detail for
	                    // this account.
	                    continue;
					}
						
					
					// The license comparison runs only for iamAppId 3 accounts whose stored
					// details have SelectedLicenseServiceHash and whose submitted details have
					// licenseDetails.
					if(iamAppId == 3 && waadAccountDetails.containsKey("SelectedLicenseServiceHash") && curWaadAccountDetails != null && curWaadAccountDetails.containsKey("licenseDetails")) {
						Hashtable skuIdVsServices = (Hashtable) waadAccountDetails.get("SelectedLicenseServiceHash");
						Hashtable skuIdVsCountDetails = (Hashtable) waadAccountDetails.get("SelectedLicenseServiceCountHash");
						
						Hashtable curLicenseDetails = (Hashtable) curWaadAccountDetails.get("licenseDetails");
						Enumeration skuIds = skuIdVsServices.keys();
						HashMap oldSkuIdVsServices = new HashMap();
						HashMap newSkuIdVsServices = new HashMap();
						while(skuIds.hasMoreElements()) {
							String skuId = (String) skuIds.nextElement();
							// SelectedLicenseServiceCountHash needs an entry for every SKU in
							// SelectedLicenseServiceHash, holding the NoServicesSelected and
							// AllServicesSelected flags that are unboxed here.
							Hashtable countDetails = (Hashtable) skuIdVsCountDetails.get(skuId);
							
							Hashtable selectedServicesHash = (Hashtable) skuIdVsServices.get(skuId);
							JSONArray prevServicesArray = new JSONArray();
							Enumeration services = selectedServicesHash.keys();
							boolean noServicesSelected = (boolean) countDetails.get("NoServicesSelected");
							boolean allServicesSelected = (boolean) countDetails.get("AllServicesSelected");
							JSONArray servicesArray = new JSONArray();
							// When all services were selected before, the old list is just the
							// all-services key. Otherwise it holds the display names of the
							// services flagged true.
							if(allServicesSelected) {
								servicesArray.put("admp.mgmt.fc_layout.common.all_services");
							}
							else {
								while(services.hasMoreElements()) {
									String service = (String) services.nextElement();
									if((boolean)selectedServicesHash.get(service)) {
									    servicesArray.put(O365MgmtHandler.getDisplayNameForWAADServicePlan(service));
									}
								}
							}
							
							oldSkuIdVsServices.put(skuId, servicesArray);
							
							// curLicenseDetails maps an SKU id either to "All Services" or to a
							// JSON array string of service ids.
							String servicesString = (String) curLicenseDetails.get(skuId);
							// An SKU with no current services is compared as an empty list.
							if (servicesString == null) {
								servicesString = "[]";
							}
							boolean curAllServices = false;
							JSONArray curServices = new JSONArray();
							// For example, "All Services" gives the all-services key, while
							// "[\"a\",\"b\"]" gives the display names of services a and b.
							if(servicesString.equalsIgnoreCase("All Services")){
								curAllServices = true;
							} 
							else {
								curServices = new JSONArray(servicesString);
							}
							servicesArray = new JSONArray();
							if(curAllServices) {
								servicesArray.put("admp.mgmt.fc_layout.common.all_services");
							}else {
								for(int i = 0; i < curServices.length() ; i++) {
									String service = curServices.getString(i);
									servicesArray.put(O365MgmtHandler.getDisplayNameForWAADServicePlan(service));
								}
							}
							newSkuIdVsServices.put(skuId, servicesArray);
						}
						 // Only the old SKUs are checked. An SKU that exists only in the new
						 // details never marks a change.
						 boolean isLicenseSame =  oldSkuIdVsServices.keySet().stream().allMatch(skuId -> !CommonUtil.isDiffJSONArray((JSONArray)oldSkuIdVsServices.get(skuId), (JSONArray)newSkuIdVsServices.get(skuId)));
						
						
						if(!isLicenseSame) {
                            JSONObject oldLicense = new JSONObject();
                            JSONObject newLicense = new JSONObject();
                            // The display loop walks the stored SKU ids again. The JSON keys are
                            // therefore the SKU display names, and an SKU present only in the new
                            // details is not shown.
                            skuIds = skuIdVsServices.keys();
                            while (skuIds.hasMoreElements()) {
                                String skuId = (String) skuIds.nextElement();
                                JSONArray servicesArray = (JSONArray) oldSkuIdVsServices.get(skuId);
                                // SKUs with no services are left out of the displayed JSON, and an
                                // empty side is shown as "-".
                                if (servicesArray.length() != 0) {
                                    oldLicense.put(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId), servicesArray);
                                }
                                servicesArray = (JSONArray) newSkuIdVsServices.get(skuId);
                                if (servicesArray.length() != 0) {
                                    newLicense.put(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId), servicesArray);
                                }
                            }
                            HashMap licenseVals = new HashMap();
                            if (oldLicense.length() != 0) {
                                licenseVals.put("old_val", oldLicense.toString());
                            }
                            if (newLicense.length() != 0) {
                                licenseVals.put("new_val", newLicense.toString());
                            }
                            // licenseVals may lack old_val or new_val when that side had no SKU
                            // with services. The output loop then shows "-" for that side.
                            domainVsLicenses.put(waadAccount, licenseVals);
			            }
					}
					
				}
				// One pair of license rows is written for each changed account. The old row is
				// left out when its side is "-", while the new row is always written, even when it
				// holds "-".
				Iterator it = domainVsLicenses.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String waadDomainName = (String) entry.getKey();
					HashMap licenseValMap = (HashMap) entry.getValue();
					String oldVal = licenseValMap.get("old_val") != null ? licenseValMap.get("old_val").toString() : "-";
					String newVal = licenseValMap.get("new_val") != null ? licenseValMap.get("new_val").toString() : "-";
					if(!oldVal.equals("-")) {
						HashMap oldLicenseSettings = new HashMap();
						oldLicenseSettings.put("variable",waadDomainName);
						oldLicenseSettings.put("isMultiple", true);
						HashMap multiInputs = new HashMap();
						multiInputs.put("waadLicenses", oldVal);
						oldLicenseSettings.put("multiInput", multiInputs);
						oldLicenseSettings.put("old_new", false); 
						m365LicenseSettings.add(oldLicenseSettings);
					}
					HashMap newLicenseSettings = new HashMap();
					newLicenseSettings.put("variable",waadDomainName);
					newLicenseSettings.put("isMultiple", true);
					HashMap multiInputs = new HashMap();
					multiInputs.put("waadLicenses", newVal);
					newLicenseSettings.put("multiInput", multiInputs);
					newLicenseSettings.put("old_new", true); 
					m365LicenseSettings.add(newLicenseSettings);
				}
				
				
				Enumeration currAccounts = waadAccountsVsDetails.keys();
				while(currAccounts.hasMoreElements()) {
					String currWaadAccount = (String) currAccounts.nextElement();
					// Accounts that were not selected before are logged as newly added, with no
					// old value.
					if(!processedAccountList.contains(currWaadAccount)) {
						Hashtable curWaadAccountDetails = (Hashtable) waadAccountsVsDetails.get(currWaadAccount);
						int iamAppId = (int) curWaadAccountDetails.get("iamAppId");
						
						ArrayList currDomainList = new ArrayList();
						
						if(curWaadAccountDetails.containsKey("waadDomainList")) {
							JSONArray curWaadDomains = (JSONArray) curWaadAccountDetails.get("waadDomainList");
							for(int i = 0 ; i < curWaadDomains.length() ; i++) {
								currDomainList.add(curWaadDomains.getString(i));
							}
						}
						
						//domain added account log
						HashMap waadDomainMap = new HashMap();
						// New accounts get only new_val, so the output loop below writes no old
						// domain row for them.
						waadDomainMap.put("new_val", currDomainList);
						waadDomainMap.put("iamappId", iamAppId);
						domainVsWaadDomains.put(currWaadAccount, waadDomainMap);
						
						//ou restriction details
						if(iamAppId == 3) {
							// The OU-restriction flag keeps accumulating across the newly added
							// iamAppId 3 accounts as well.
							applyOURestriction = applyOURestriction || (boolean) curWaadAccountDetails.get("applyOURestriction");
							HashMap ouRestrictionMap = new HashMap();
							ouRestrictionMap.put("new_val", applyOURestriction);
							domainVsOuRestriction.put(currWaadAccount, ouRestrictionMap);
						}
					}
				}
				
				
				// Each side's domain list becomes a JSON array string, or "-" when empty. The old
				// row is left out when it is "-". The stored iamappId sends rows with 3 and 2 to
				// their two lists, and any other id writes no row.
				it = domainVsWaadDomains.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry domainEntry = (Map.Entry) it.next();
					String waadDomainName = (String) domainEntry.getKey();
					HashMap domainValMap = (HashMap) domainEntry.getValue();
					ArrayList oldDomainList = domainValMap.get("old_val") != null ? (ArrayList) domainValMap.get("old_val") : new ArrayList();
					ArrayList newDomainList = domainValMap.get("new_val") != null ? (ArrayList) domainValMap.get("new_val") : new ArrayList();
					
					String oldDomainStr = !oldDomainList.isEmpty() ?  FcJSONUtility.listToJSONArray(oldDomainList).toString() : "-";
					String newDomainStr = !newDomainList.isEmpty() ? FcJSONUtility.listToJSONArray(newDomainList).toString() : "-";
					int iamAppId = (int) domainValMap.get("iamappId");
					
					if(!oldDomainStr.equals("-")) {
						HashMap oldDomainSettings = new HashMap();
						oldDomainSettings.put("variable",waadDomainName);
						oldDomainSettings.put("isMultiple", true);
						HashMap multiInputs = new HashMap();
						multiInputs.put("waadDomains", oldDomainStr);
						oldDomainSettings.put("multiInput", multiInputs);
						oldDomainSettings.put("old_new", false); 
						if(iamAppId == 3) {
						    m365DomainsSettings.add(oldDomainSettings);
						}else if (iamAppId == 2) {
							gSuiteDomainsSettings.add(oldDomainSettings);
						}
						
					}
					HashMap newDomainSettings = new HashMap();
					newDomainSettings.put("variable",waadDomainName);
					newDomainSettings.put("isMultiple", true);
					HashMap multiInputs = new HashMap();
					multiInputs.put("waadDomains", newDomainStr);
					newDomainSettings.put("multiInput", multiInputs);
					newDomainSettings.put("old_new", true); 
					if(iamAppId == 3) {
					    m365DomainsSettings.add(newDomainSettings);
					}else if (iamAppId == 2) {
						gSuiteDomainsSettings.add(newDomainSettings);
					}
				}
				// OU-restriction rows are single values (isMultiple false) holding "true", "false"
				// or "-" as text, so getMultiValue is not needed to show them.
				it = domainVsOuRestriction.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry domainEntry = (Map.Entry) it.next();
					String waadDomainName = (String) domainEntry.getKey();
					HashMap domainOURestrictionMap = (HashMap) domainEntry.getValue();
					String oldVal = domainOURestrictionMap.get("old_val") != null ? domainOURestrictionMap.get("old_val").toString() : "-";
					String newVal = domainOURestrictionMap.get("new_val") != null ? domainOURestrictionMap.get("new_val").toString() : "-";
					
					if(!oldVal.equals("-")) {
						HashMap oldOURestrictionSettings = new HashMap();
						oldOURestrictionSettings.put("variable",waadDomainName);
						oldOURestrictionSettings.put("isMultiple", false);
						oldOURestrictionSettings.put("value", oldVal);
						oldOURestrictionSettings.put("old_new", false); 
						m365OuRestrictionSettings.add(oldOURestrictionSettings);
					}
					
					HashMap newOURestrictionSettings = new HashMap();
					newOURestrictionSettings.put("variable",waadDomainName);
					newOURestrictionSettings.put("isMultiple", false);
					newOURestrictionSettings.put("value", newVal);
					newOURestrictionSettings.put("old_new", true); 
					m365OuRestrictionSettings.add(newOURestrictionSettings);
				}
				
				
				
			}
			
			// Each non-empty list is stored under its own audit id, and empty lists add nothing.
			if(!m365DomainsSettings.isEmpty()) {
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_USER_O365_DOMAIN, m365DomainsSettings);
			}
			
			if(!m365LicenseSettings.isEmpty()) {
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_USER_O365_LICENSES, m365LicenseSettings);
			}
			
			if(!m365OuRestrictionSettings.isEmpty()) {
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_USER_APPLY_OU_RESTRICTION, m365OuRestrictionSettings);
			}
			if(!gSuiteDomainsSettings.isEmpty()) {
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_USER_GSUITE_DOMAIN, gSuiteDomainsSettings);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Groups template names by the domain that owns each layout id, appending to any list already
	 * in domainVsValue. templatesList holds layout ids as decimal strings. A non-numeric id ends
	 * the loop, and the ids before it have already been added.
	 */
	private static void fillTemplateValues(ArrayList<String> templatesList, HashMap domainVsValue) {
		try {
			Hashtable<Long, String> layoutIdVsDomainName = FcLayoutUtil.getLayoutIdVsDomainName();
			ArrayList templatesArray;
			for (String templateId : templatesList) {
				String domainName = layoutIdVsDomainName.get(Long.parseLong(templateId));
				// A template with no owning domain is grouped under the all-domains label.
				if (domainName == null || domainName.equals("")) {
					domainName = "admp.deleg.hdt_deleg.hdd_reports.all_domains";
				}
				if (domainVsValue.get(domainName) != null) {
					templatesArray = (ArrayList) domainVsValue.get(domainName);
				} else {
					templatesArray = new ArrayList();
				}
				// The value stored is the layout's name, not its id, so the later diffs in
				// fillValuesForTemplates compare names.
				final String templateName = FcLayoutViewHandler.getLayoutName(Long.parseLong(templateId), null);
				templatesArray.add(templateName);
				domainVsValue.put(domainName, templatesArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each module template category in modulesLayoutDetailsJsonObj, compares the submitted
	 * layout list, all-selected flag and default layouts with the layouts currently authorised for
	 * the technician or group. On any change it writes old and new rows for each owning domain,
	 * under the audit id mapped from that category.
	 */
	private static Hashtable fillValuesForTemplates(Long technicianId, ArrayList<String> configuredDomainsList, HashMap modulesLayoutDetailsJsonObj, AdventNetResourceBundle rb, final String objectClass,HashMap auditSettingsDetails) {
		final Hashtable detailsList = new Hashtable();
		try {
			// The return value is discarded here. fillTemplateValues looks up the same map again
			// for each template.
			FcLayoutUtil.getLayoutIdVsDomainName();
			if(modulesLayoutDetailsJsonObj != null){
				// templateVsCategoryId maps each module's template category id to the audit
				// setting id its changes are stored under.
				Hashtable templateVsCategoryId = new Hashtable();
				templateVsCategoryId.put(FcExecuteActionConstants.userCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_USER_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.userModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_USER_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.contactCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_CONTACT_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.contactModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_CONTACT_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.computerCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_COMPUTER_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.computerModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_COMPUTER_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.groupCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_GROUP_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.groupModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_GROUP_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.ouCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_OU_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.ouModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_OU_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_DL_GROUP_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_RM_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_RM_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_EQ_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_EQ_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_SH_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_SH_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, AdminAuditConstants.HELP_DESK_USER_LK_CREATION_TEMPLATE_ID);
				

				for(Object moduleTemplateCategoryId : modulesLayoutDetailsJsonObj.keySet()) {
				    JSONObject templates = (JSONObject)modulesLayoutDetailsJsonObj.get((Long)moduleTemplateCategoryId);
				    // defaultLayoutId is a bracketed list of layout ids held as a string. It is
				    // split into ids further down.
				    String newDefaultTemplates = (String)templates.get("defaultLayoutId");
				    Object isAllTempSelected = templates.get("isAllSelected");
				    Boolean isAllTemplateSelected = true;
				    // isAllSelected may arrive as a String or as a boolean, and both forms are
				    // accepted. Any other type fails the cast, and the exception is caught for the
				    // whole method.
				    if(isAllTempSelected instanceof String) {
				        isAllTemplateSelected = Boolean.valueOf((String) isAllTempSelected);
				    }else {
				        isAllTemplateSelected = (boolean) isAllTempSelected;
				    }

					JSONObject jsonObject = new JSONObject();
					if(objectClass.equalsIgnoreCase("User")) {
						// The stored side is the set of layouts authorised now. For a group, the
						// configured domains are also passed to the lookup.
						jsonObject = FcLayoutViewHandler.getAuthorizedLayouts(technicianId,(Long)moduleTemplateCategoryId, rb, false,true);
					}else if(objectClass.equalsIgnoreCase("Group")) {
						jsonObject = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(technicianId,(Long)moduleTemplateCategoryId, rb, false,StrUtil.getStringArray(configuredDomainsList));
					}
					String oldDefaultLayoutIds = (String) jsonObject.get("defaultLayoutId");
					Boolean isAllSelected = (Boolean)jsonObject.get("isAllSelected");
					JSONArray layoutList = (JSONArray) jsonObject.get("layoutList");
					JSONArray templateList = (JSONArray) templates.get("layoutList");
					ArrayList<String> newLayoutList = new ArrayList();
					ArrayList<String> oldLayoutList = new ArrayList();
					for(int i=0;i<templateList.length();i++)
					{
						JSONObject jsonObj = (JSONObject)templateList.get(i);
						// Layout ids are turned into strings on both sides, so a numeric id and
						// its string form compare as equal.
						Object layoutID = jsonObj.get("layoutId");
						String domainName ;
						// A layout tagged with a domain counts only when that domain is still
						// configured. A layout with no domain tag always counts.
						if(jsonObj.has("domainName") && (domainName = jsonObj.optString("domainName",null)) != null){
							if(configuredDomainsList.contains(domainName))
								newLayoutList.add(layoutID.toString());
						}else{
						newLayoutList.add(layoutID.toString());
						}
					}
					for(int i=0;i<layoutList.length();i++)
					{
						JSONObject jsonObj = (JSONObject)layoutList.get(i);
						oldLayoutList.add(jsonObj.get("layoutId").toString());
					}
					ArrayList newDefaultTemplatesList = new ArrayList();
			        if(!newDefaultTemplates.equals("[]") && !newDefaultTemplates.equals("")) {
			            // newDefaultTemplates is a bracketed list held as a string. Dropping the
			            // first and last characters and all whitespace before splitting on commas
			            // turns "[12, 15]" into "12" and "15".
			            String[] newDefaultTemplatesArray = newDefaultTemplates.substring(1, newDefaultTemplates.length()-1).replaceAll("\\s", "").split(",");
			            newDefaultTemplatesList = new ArrayList(Arrays.asList(newDefaultTemplatesArray));
			        }
					// The old defaults are split without an empty check. "[]" would give one empty
					// entry, so it is replaced with an empty list just below.
					String[] oldDefaultLayoutIdsArray = oldDefaultLayoutIds.substring(1, oldDefaultLayoutIds.length()-1).replaceAll("\\s", "").split(","); 
					ArrayList oldDefaultLayoutIdsList = new ArrayList(Arrays.asList(oldDefaultLayoutIdsArray));	
					if(oldDefaultLayoutIds.equals("[]")) {
						oldDefaultLayoutIdsList  = new ArrayList();
					}
					
					
                    ArrayList settingsList = new ArrayList();
                    boolean isTemplateChange = CommonUtil.isDiffList(oldLayoutList,newLayoutList);
                    boolean isDefaultTemplateChange = CommonUtil.isDiffList(oldDefaultLayoutIdsList,newDefaultTemplatesList);
                    if (isAllTemplateSelected != isAllSelected || isTemplateChange || isDefaultTemplateChange) {

                        HashMap oldDomainVsTemplateValue = new HashMap();
                        HashMap domainVsDefaultTemplateValue = new HashMap();
                        // When all templates were selected before, the old side shows only the all
                        // key under the all-domains label instead of individual template names.
                        if(isAllSelected) {
                            ArrayList templatesArray = new ArrayList();
                            templatesArray.add("admp.common.text.all");
                            oldDomainVsTemplateValue.put("admp.deleg.hdt_deleg.hdd_reports.all_domains", templatesArray);
                        }else if(isTemplateChange || isDefaultTemplateChange) {
                            fillTemplateValues(oldLayoutList, oldDomainVsTemplateValue);
                        }
                        
                        HashMap newDomainVsTemplateValue = new HashMap();
                        if(isAllTemplateSelected) {
                            ArrayList templatesArray = new ArrayList();
                            templatesArray.add("admp.common.text.all");
                            newDomainVsTemplateValue.put("admp.deleg.hdt_deleg.hdd_reports.all_domains", templatesArray);
                        }else if(isTemplateChange || isDefaultTemplateChange) {
                            fillTemplateValues(newLayoutList, newDomainVsTemplateValue);
                        }
                        
                        // The old default templates are also grouped by domain, so each domain's
                        // old row can list its defaults next to its templates.
                        if(isDefaultTemplateChange) {
                            fillTemplateValues(oldDefaultLayoutIdsList, domainVsDefaultTemplateValue);
                        }
                        // Old rows cover every domain that had templates or default templates
                        // before.
                        Set oldDomainSet = new HashSet();
                        oldDomainSet.addAll(oldDomainVsTemplateValue.keySet());
                        oldDomainSet.addAll(domainVsDefaultTemplateValue.keySet());
                        Iterator it = oldDomainSet.iterator();
                        while (it.hasNext()) {
                            String variableName = (String)it.next();
                            // The old list is cloned because removeAll below must not change
                            // oldDomainVsTemplateValue. The new-side loop reads that map again
                            // later.
                            ArrayList oldTemplatesArray = oldDomainVsTemplateValue.get(variableName) != null ? (ArrayList) ((ArrayList)oldDomainVsTemplateValue.get(variableName)).clone() : new ArrayList();
                            ArrayList newTemplatesArray = newDomainVsTemplateValue.get(variableName) !=null ? (ArrayList)newDomainVsTemplateValue.get(variableName) : new ArrayList();
                            // For example, old names [T1, T2] and new [T2, T3] give removed [T1],
                            // and the old row's data becomes [T2].
                            ArrayList removedArray = (ArrayList)oldTemplatesArray.clone();
                            removedArray.removeAll(newTemplatesArray);
                            oldTemplatesArray.removeAll(removedArray);
                            HashMap multiInputList = new HashMap();
                            HashMap oldSettings = new HashMap();
                            oldSettings.put("isMultiple", true);
                            oldSettings.put("variable", variableName);
                            JSONObject selectedTemplatesJson = new JSONObject();
                            selectedTemplatesJson.put("data", FcJSONUtility.listToJSONArray(oldTemplatesArray).toString());
                            selectedTemplatesJson.put("removed", FcJSONUtility.listToJSONArray(removedArray).toString());

                            JSONObject templatesJson = new JSONObject();
                            templatesJson.put("templatesList",(selectedTemplatesJson.toString()));
                            if(domainVsDefaultTemplateValue.get(variableName) !=null) {
                                templatesJson.put("defTemplatesList",  FcJSONUtility.listToJSONArray((ArrayList)domainVsDefaultTemplateValue.get(variableName)).toString());
                            }
                            multiInputList.put("templateProps",templatesJson);
                            oldSettings.put("multiInput", multiInputList);
                            oldSettings.put("old_new", false);
                            settingsList.add(oldSettings);
                        }
                        
                        // The map is cleared so the new-side rows carry the new default templates.
                        // The old-side rows have already taken the old defaults.
                        domainVsDefaultTemplateValue = new HashMap();

                        if(isDefaultTemplateChange) {
                            fillTemplateValues(newDefaultTemplatesList, domainVsDefaultTemplateValue);
                        }

                        // New rows cover every domain with new templates or new default templates.
                        // Each one is paired with the same domain's old list to find the
                        // additions.
                        Set newDomainsSet = new HashSet();
                        newDomainsSet.addAll(newDomainVsTemplateValue.keySet());
                        newDomainsSet.addAll(domainVsDefaultTemplateValue.keySet());
                        it = newDomainsSet.iterator();
                        while (it.hasNext()) {
                            String variableName = (String)it.next();
                            ArrayList newTemplatesArray = newDomainVsTemplateValue.get(variableName) != null ? (ArrayList)newDomainVsTemplateValue.get(variableName) : new ArrayList();
                            ArrayList oldTemplatesArray = oldDomainVsTemplateValue.get(variableName) !=null ? (ArrayList)oldDomainVsTemplateValue.get(variableName) : new ArrayList();
                            ArrayList addedList = (ArrayList)newTemplatesArray.clone();
                            // addedList is trimmed against the old side only when an old row was
                            // written. When there was none, every new template counts as added and
                            // "data" ends up empty.
                            if (!settingsList.isEmpty()) {
                                addedList.removeAll(oldTemplatesArray);
                            }
                            newTemplatesArray.removeAll(addedList);
                            HashMap multiInputList = new HashMap();
                            HashMap newSettings = new HashMap();
                            newSettings.put("isMultiple", true);
                            newSettings.put("variable", variableName);
                            JSONObject selectedTemplateJSon = new JSONObject();
                            selectedTemplateJSon.put("data", FcJSONUtility.listToJSONArray(newTemplatesArray).toString());
                            selectedTemplateJSon.put("added", FcJSONUtility.listToJSONArray(addedList).toString());
                            JSONObject templatesJson = new JSONObject();
                            templatesJson.put("templatesList",(selectedTemplateJSon.toString()));
                            if(domainVsDefaultTemplateValue.get(variableName) !=null) {
                                templatesJson.put("defTemplatesList",  FcJSONUtility.listToJSONArray((ArrayList)domainVsDefaultTemplateValue.get(variableName)).toString());
                            }
                            multiInputList.put("templateProps",templatesJson);
                            newSettings.put("multiInput", multiInputList);
                            newSettings.put("old_new", true);                    
                            settingsList.add(newSettings);
                        }
                    }
                    if (!settingsList.isEmpty()) {
                        // The audit row is stored under the audit category mapped from the
                        // module's template category. A category missing from templateVsCategoryId
                        // gives a null key.
                        auditSettingsDetails.put(templateVsCategoryId.get(moduleTemplateCategoryId), settingsList);
                    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detailsList;
	}
	/**
	 * Compares one single-valued setting with its stored value and writes an old and a new row
	 * when they differ. The stored value comes from the config properties for append groups, from
	 * the resource bundle for the description, and from the login's e-mail for a User.
	 */
	private static void compareAndFillValues(Long technicianId, String newValue, Integer actionName, AdventNetResourceBundle rb, String objectClass, Long settingsId, HashMap auditSettingsDetails) {
		try {
			String oldValue = null;
			if (settingsId.equals(AdminAuditConstants.HELP_DESK_USER_APPEND_GROUPS_ID)) {
				Properties hdtConfigProps;
				if(objectClass.equalsIgnoreCase("Group")) {
					hdtConfigProps = ADMPGroupDelegationUtil.getAdmpGroupConfigProps(technicianId);
				}else {
					 hdtConfigProps = HelpdeskUtil.getUserConfigProps(technicianId, true);
				}
				// Only the append-groups, description and (for users) e-mail settings have a
				// stored value. Any other setting keeps oldValue null and is never logged.
				oldValue = (String) hdtConfigProps.get("APPEND_GROUPS");
			} else if (settingsId.equals(AdminAuditConstants.HELP_DESK_USER_DESCRIPTION_ID)) {
				
				if(objectClass.equalsIgnoreCase("User")) {
					oldValue = rb.getString(HelpdeskUtil.getUserDescription(technicianId));
				}else if(objectClass.equalsIgnoreCase("Group")) {
					oldValue = rb.getString(ADMPGroupDelegationUtil.getADMPGroupDescription(technicianId));	
				}
				
				
				// "-" stands for no description, so it is normalised to "" before the comparison.
				oldValue = oldValue.equals("-") ? "" : oldValue;
			}else if(settingsId.equals(AdminAuditConstants.HELP_DESK_USER_EMAIL_ADDRESS_ID) && objectClass.equalsIgnoreCase("User")) {
				ArrayList<Long> loginId = new ArrayList<Long>();
				loginId.add(technicianId);
				// The e-mail lookup takes a list of login ids and returns a table keyed by login
				// id. The single technicianId is therefore wrapped and then used as the key.
				Hashtable loginIdVsMailId = HelpdeskUtil.getEmailIdsOfTechniciansFromAaaUser(loginId);
				oldValue = (String) loginIdVsMailId.get(technicianId);
			}
			// A null new value means the setting was not submitted, and nothing is logged.
			if (newValue != null && oldValue!=null && !newValue.equals(oldValue)) {
				
				final ArrayList settingsList = new ArrayList();
				// An empty or "-" old value produces only the new row.
				if (!oldValue.isEmpty() && !oldValue.equals("-")) {
					final HashMap oldSettings = new HashMap();
					oldSettings.put("value", oldValue);
					oldSettings.put("old_new", false);
					settingsList.add(oldSettings);
				}
				final HashMap newSettings = new HashMap();
				newSettings.put("value", newValue);
				newSettings.put("old_new", true);
				settingsList.add(newSettings);
				auditSettingsDetails.put(settingsId, settingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the submitted file server names, including those in dfsServerList, with the stored
	 * mapping for the technician or group. It writes one old and one new row under the file-server
	 * id.
	 */
	private static void fillValuesForFileServerDetails(Long technicianId, Hashtable fileServerListHash, AdventNetResourceBundle rb, final String objectClass, HashMap auditSettingsDetails) {
		try {

			if (fileServerListHash != null) {
				Long[] loginIds = new Long[] { technicianId };
				Boolean isAllSelected = (Boolean) fileServerListHash.get("isAllSelected");
				String allFSMappigTable = objectClass.equalsIgnoreCase("Group") ? "ADMPGroupAllfileserverMap" : "ADMPUserAllfileserverMap";
				String columnName = objectClass.equalsIgnoreCase("Group") ? "GROUP_ID" : "LOGIN_ID";
				// actualAllSelection tells whether the stored mapping is set to all file servers.
				// The table and column names follow the object class.
				Boolean actualAllSelection =  HelpdeskUtil.getAllFileServerMapping(loginIds, allFSMappigTable, columnName, DelegationUtil.RESULT_DATA,objectClass);
				// No comparison is made when all file servers were selected before and are still
				// selected.
				if(!isAllSelected || !actualAllSelection){
				    Hashtable actualFileServerListHash;
				    if(objectClass.equalsIgnoreCase("Group")) {
				        actualFileServerListHash = HelpdeskUtil.getFileServersList(technicianId, "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap", "GROUP_ID", "Group", true);
				    }else {
                        actualFileServerListHash = HelpdeskUtil.getFileServersList(technicianId, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID", "User", true);
				    }
	                ArrayList<Properties> fileServerList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
	                ArrayList<Properties> dfsFileServerList = new ArrayList<Properties>();
	                if(fileServerListHash.containsKey("dfsServerList")) {
	                    dfsFileServerList = (ArrayList<Properties>) fileServerListHash.get("dfsServerList");
	                }
	                ArrayList<Properties> actualFileServerList = (ArrayList<Properties>)actualFileServerListHash.get("fileServerList");
	                ArrayList oldFileServers = new ArrayList(); 
	                ArrayList newFileServers = new ArrayList(); 
	                // Old names come only from the stored fileServerList. New names combine the
	                // submitted fileServerList and dfsServerList.
	                for(Properties fsProps : actualFileServerList) {
	                    oldFileServers.add(fsProps.get("NAME"));
	                }
	                
	                for(Properties fsProps : fileServerList) {
	                    newFileServers.add((String) fsProps.get("NAME"));
	                }
	                for(Properties fsProps : dfsFileServerList) {
                        newFileServers.add((String) fsProps.get("NAME"));
                    }
	                if(CommonUtil.isDiffList(oldFileServers, newFileServers)) { //changed mapping
	                    ArrayList settingsList = new ArrayList();
	                    HashMap oldSettings = new HashMap();
	                    oldSettings.put("isMultiple", true);
	                    HashMap multiInputList = new HashMap();
	                    // An all-servers side is replaced by the single "all" marker before the
	                    // diff, so switching to or from "all" shows as a swap.
	                    if(actualAllSelection) {
	                        oldFileServers = new ArrayList();
	                        oldFileServers.add("admp.common.text.all");
	                    }
	                    if(isAllSelected) {
	                        newFileServers = new ArrayList();
	                        newFileServers.add("admp.common.text.all");
	                    }
	                    // For example, old [FS1, FS2] changed to all gives removed [FS1, FS2] and
	                    // added [all key]. The old data is then empty.
	                    ArrayList removedList = (ArrayList)oldFileServers.clone();
	                    removedList.removeAll(newFileServers);
	                    ArrayList addedList = new ArrayList();
	                    JSONObject fileServerJson = new JSONObject();
	                    // With no old servers, no old row is written and addedList stays empty, so
	                    // every new server is listed as plain data.
	                    if (!oldFileServers.isEmpty()) {
                            addedList = (ArrayList)newFileServers.clone();
                            addedList.removeAll(oldFileServers);
	                        oldFileServers.removeAll(removedList);
	                        fileServerJson.put("data", FcJSONUtility.listToJSONArray(oldFileServers).toString());
	                        fileServerJson.put("removed", FcJSONUtility.listToJSONArray(removedList).toString());
	                        multiInputList.put("fileServersList", fileServerJson.toString());
	                        oldSettings.put("multiInput", multiInputList);
	                        oldSettings.put("old_new", false);
	                        settingsList.add(oldSettings);
	                    }
	                    newFileServers.removeAll(addedList);
	                    HashMap newSettings = new HashMap();
	                    newSettings.put("isMultiple", true);
	                    multiInputList = new HashMap();
	                    fileServerJson = new JSONObject();
	                    fileServerJson.put("data", FcJSONUtility.listToJSONArray(newFileServers).toString());
	                    fileServerJson.put("added", FcJSONUtility.listToJSONArray(addedList).toString());
	                    multiInputList.put("fileServersList", fileServerJson.toString());
	                    newSettings.put("multiInput", multiInputList);
	                    newSettings.put("old_new", true);
	                    settingsList.add(newSettings);
	                    auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_USER_FILE_SERVER_LIST, settingsList);
	                }				
				}
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the submitted credential for each configured domain with the stored one and writes
	 * old and new rows, each carrying the domain name as variable, under the admin-credential id.
	 */
	private static void fillValuesForAdminCredential(Long technicianId, Hashtable adminCredential, String[] configuredDomains, Integer action, AdventNetResourceBundle rb, final String objectClass, HashMap auditSettingsDetails) {
		try {
			// Stored credentials are keyed by domain. Any object class other than User or Group
			// leaves this table empty.
			Hashtable credential = new Hashtable();
			if(objectClass.equalsIgnoreCase("User")) {
				credential = HelpdeskUtil.getDomainVsCredential(technicianId, true);
			}else if(objectClass.equalsIgnoreCase("Group")) {
				credential = ADMPGroupDelegationUtil.getCredentialForGroup(technicianId);
			}
			
			String oldCred=null;
			String newCred=null;
			final ArrayList credSettingsList = new ArrayList();
			for (final String domainName : configuredDomains) {
				// Only domains with a submitted credential are compared, and the comparison
				// ignores case.
				if(adminCredential.get(domainName)!=null){
					newCred = adminCredential.get(domainName) != null ? adminCredential.get(domainName).toString() : "";
					// On create, the old credential is treated as empty, so only the new value is
					// logged.
					oldCred = (credential.get(domainName) != null && !action.equals(AdminAuditConstants.ACTION_CREATED))? credential.get(domainName).toString() : "";
					if (!oldCred.equalsIgnoreCase(newCred)) {
						// On create oldCred is always "", so no old row is written. For any other
						// action the old row is written whenever the values differ, and it holds
						// the raw stored object.
						if (!oldCred.isEmpty() || !action.equals(AdminAuditConstants.ACTION_CREATED)) {
							final HashMap oldCredSettings = new HashMap();
							oldCredSettings.put("value", credential.get(domainName));
							oldCredSettings.put("old_new", false);
							oldCredSettings.put("variable", domainName);
							credSettingsList.add(oldCredSettings);
						}
						final HashMap newCredSettings = new HashMap();
						newCredSettings.put("variable", domainName);
						newCredSettings.put("value", adminCredential.get(domainName));
						newCredSettings.put("old_new", true);
						credSettingsList.add(newCredSettings);
					}
				}
			}
			if ((!credSettingsList.isEmpty())) {
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_USER_ADMIN_CREDENTIAL_ID, credSettingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Normalises the submitted OU map's keys to domain names, loads the stored OU lists, and lets
	 * compareOURoles log the differences for each domain under the technician OU id.
	 */
	private static void fillValuesForOUs(Long technicianId, ArrayList<String> configuredDomainsList, Hashtable domainVsOUList, Integer action, AdventNetResourceBundle rb, final String objectClass,  HashMap auditSettingsDetails) {
		try {
			final Enumeration keys = domainVsOUList.keys();
			Hashtable newDomainVsOUList = new Hashtable();
 			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				String domain = DomainUtil.getDomainName(key);
				domain = (domain != null) ? domain : key;
				final ArrayList ouList = (ArrayList) domainVsOUList.get(key);
				newDomainVsOUList.put(domain, ouList);
			}
			Hashtable oldDomainVsOUList = new Hashtable();
			if(objectClass.equalsIgnoreCase("User")) {
				oldDomainVsOUList = HelpdeskUtil.getOUList(technicianId, true);			
			}else if(objectClass.equalsIgnoreCase("Group")) {
				// The group lookup takes a list of group ids, so the single id is wrapped.
				ArrayList groupIdList  = new ArrayList();
				groupIdList.add(technicianId);
				
				oldDomainVsOUList  = ADMPGroupDelegationUtil.getOUFromDelegatedGroups(groupIdList);
			}
			compareOURoles(configuredDomainsList, AdminAuditConstants.HELP_DESK_TECHNICIAN_OU_ID, oldDomainVsOUList, newDomainVsOUList, action, rb, auditSettingsDetails);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result is 0 for any type other than INCLUDE or EXCLUDE. objectClass here is the
	 * directory class ("group" or "organizationalUnit").
	 */
	private static Long getSettingsIdForIncludeExclude(String type, String objectClass) {
	    // Any directory class other than group falls through to the OU id. For example, EXCLUDE
	    // with organizationalUnit gives HELP_DESK_USER_EXCLUDE_OU_ID.
	    if(type.equalsIgnoreCase("INCLUDE") ) {
	        if(objectClass.equalsIgnoreCase("group") ) {
	            return AdminAuditConstants.HELP_DESK_USER_INCLUDE_GROUP_ID;
	        }
	        return AdminAuditConstants.HELP_DESK_USER_INCLUDE_OU_ID;
	    }
	    if(type.equalsIgnoreCase("EXCLUDE") ) {
            if(objectClass.equalsIgnoreCase("group") ) {
                return AdminAuditConstants.HELP_DESK_USER_EXCLUDE_GROUP_ID;
            }
            return AdminAuditConstants.HELP_DESK_USER_EXCLUDE_OU_ID;
        }
        return 0L;
	}
	
	/**
	 * Compares submitted include or exclude entries with the stored delegation map for the
	 * technician or group. Both maps hold, for each directory class, a list of HashMaps whose NAME
	 * values are compared, and type chooses which stored map is read.
	 */
	private static void fillValuesForIncludeExcludeGroups(Long technicianId, ArrayList<String> configuredDomainsList, HashMap includeGroupsMap, String type, AdventNetResourceBundle rb, final String objectType, HashMap auditSettingsDetails) {
		try {
			if (includeGroupsMap != null) {
				HashMap oldDelegatedMap = new HashMap();
				if(objectType.equalsIgnoreCase("User")) {
					oldDelegatedMap = ADMPUserHandler.getGroupDelegationMap(technicianId, type,true);			
				}else if(objectType.equalsIgnoreCase("Group")) {
					 oldDelegatedMap = ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationMap(technicianId, type);
				}
				
				// Groups and OUs are compared separately. Each kind that changed gets its own
				// audit setting.
				final String[] keys = {"group","organizationalUnit"};
				for (final String objectClass : keys) {
					final ArrayList oldDelegatedList = new ArrayList();
					final ArrayList delegatedList = new ArrayList();
					if (includeGroupsMap.get(objectClass) !=null) {
						ArrayList list = (ArrayList) includeGroupsMap.get(objectClass);
						for(int i = 0; i < list.size() ; i++) {
							HashMap hash = (HashMap) list.get(i);
							String dn = (String) hash.get("NAME");
							delegatedList.add(dn);
						}
					}
					if (oldDelegatedMap.get(objectClass) !=null) {
						ArrayList oldList = (ArrayList) oldDelegatedMap.get(objectClass);
						for(int i = 0; i < oldList.size() ; i++) {
							HashMap hash = (HashMap) oldList.get(i);
							String dn = (String) hash.get("NAME");
							oldDelegatedList.add(dn);
						}
					}
					if(CommonUtil.isDiffList(oldDelegatedList, delegatedList)) {     //changed mapping
					    ArrayList settingsList = new ArrayList();
					    ArrayList addedList = new ArrayList();
					    // Without old entries no old row is written and addedList stays empty, so
					    // every new entry shows as plain data.
					    if (!oldDelegatedList.isEmpty()) {
					        HashMap oldSettings = new HashMap();
					        oldSettings.put("isMultiple", true);
					        HashMap multiInputList = new HashMap();
					        JSONObject groupOUListJson = new JSONObject();
					        ArrayList removedList = (ArrayList)oldDelegatedList.clone();
					        // For example, old [G1, G2] and new [G2, G3] give removed [G1] and
					        // added [G3], with data [G2] on both rows.
					        removedList.removeAll(delegatedList);
					        addedList = (ArrayList)delegatedList.clone();
					        addedList.removeAll(oldDelegatedList);
					        oldDelegatedList.removeAll(removedList);
					        groupOUListJson.put("data", FcJSONUtility.listToJSONArray(oldDelegatedList).toString());
					        groupOUListJson.put("removed", FcJSONUtility.listToJSONArray(removedList).toString());
					        multiInputList.put("includeExcludeGroupOUList", groupOUListJson.toString());
					        oldSettings.put("multiInput", multiInputList);
					        oldSettings.put("old_new", false);
					        settingsList.add(oldSettings);
					    }
					    HashMap newSettings = new HashMap();
	                    newSettings.put("isMultiple", true);
	                    HashMap multiInputList = new HashMap();
					    if (!delegatedList.isEmpty()) {
					        JSONObject groupOUListJson = new JSONObject();
					        delegatedList.removeAll(addedList);
					        groupOUListJson.put("data", FcJSONUtility.listToJSONArray(delegatedList).toString());
					        groupOUListJson.put("added", FcJSONUtility.listToJSONArray(addedList).toString());
					        multiInputList.put("includeExcludeGroupOUList", groupOUListJson.toString());	
					    }else {
					        // "-" marks that nothing is selected now.
					        multiInputList.put("includeExcludeGroupOUList", "-");
					    }
					    newSettings.put("multiInput", multiInputList);
                        newSettings.put("old_new", true);
                        settingsList.add(newSettings);
					    // The setting id depends on both the type and the directory class, so
					    // include and exclude of groups and of OUs land in four separate entries.
					    auditSettingsDetails.put(getSettingsIdForIncludeExclude(type,objectClass), settingsList);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by the OU and role comparisons. For each configured domain whose old and new lists
	 * differ, it writes an old row on modify and always a new row, each as a JSON array under
	 * roleOUList. For the role id, values are role ids shown as role names; otherwise they are DNs
	 * shown as escaped OU paths.
	 */
	private static void compareOURoles(ArrayList<String> configuredDomainsList, Long settingsId, Hashtable oldData, Hashtable newData, Integer action, AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
		try {
			final ArrayList settingsList = new ArrayList();
			for (final String domainName : configuredDomainsList) {
				final ArrayList oldValues = (ArrayList) oldData.get(domainName);
				// A configured domain that is missing from the new data compares as an empty list,
				// which for the OU setting means all OUs.
				final ArrayList newValues = (newData.get(domainName) != null) ? ((ArrayList) newData.get(domainName)) : new ArrayList();
				// A domain that has no old entry is always logged.
				if ((oldValues == null && newValues != null) || CommonUtil.isDiffList(oldValues, newValues)) {
					JSONArray valArray = new JSONArray();
					HashMap multiInputList = new HashMap();
					// The old side is written only on modify. An empty old list is shown as all
					// OUs, but only for the OU setting.
					if (action == AdminAuditConstants.ACTION_MODIFIED && oldValues != null) {
						final HashMap oldSettings = new HashMap();
						oldSettings.put("variable", domainName);
						oldSettings.put("isMultiple", true);
						if (oldValues.isEmpty()) {
							if(settingsId == AdminAuditConstants.HELP_DESK_TECHNICIAN_OU_ID){
								valArray.put("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
							}
						} else {
							for (int i = 0; i < oldValues.size(); ++i) {
								if(settingsId == AdminAuditConstants.HELP_DESK_TECHNICIAN_ROLE_ID){
									valArray.put(HelpDeskRoleUtil.getRoleName((Long) oldValues.get(i)));
								}
								else{
									final String dn = (String) oldValues.get(i);
									String value = "";
									if (!dn.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.all_ous")) {
										final String defaultNamingContext = dn.substring(dn.indexOf("DC="));
										final Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
										final String ouPath = prop.getProperty("OU_PATH");
										value = ouPath;
									} else {
										value = dn;
									}
									value = StrUtil.getHTMLEscaped(value);
									valArray.put(value);
								}
							}
						}
						multiInputList.put("roleOUList", valArray.toString());
						oldSettings.put("multiInput", multiInputList);
						oldSettings.put("old_new", false);
						settingsList.add(oldSettings);
					}
					final HashMap newSettings = new HashMap();
					newSettings.put("variable", domainName);
					newSettings.put("isMultiple", true);
					valArray = new JSONArray();
					// For the role setting an empty list gives the JSON array "[]", which
					// getMultiValue renders as empty text.
					if (newValues.isEmpty()) {
						if(settingsId == AdminAuditConstants.HELP_DESK_TECHNICIAN_OU_ID){
							valArray.put("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
						}
					}else {
						for (int i = 0; i < newValues.size(); ++i) {
							if(settingsId == AdminAuditConstants.HELP_DESK_TECHNICIAN_ROLE_ID){
								valArray.put(HelpDeskRoleUtil.getRoleName((Long) newValues.get(i)));
							}
							else{
								final String dn = (String) newValues.get(i);
								String value = "";
								if (!dn.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.all_ous")) {
									final String defaultNamingContext = dn.substring(dn.indexOf("DC="));
									final Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
									final String ouPath = prop.getProperty("OU_PATH");
									value = ouPath;
								} else {
									value = dn;
								}
								value = StrUtil.getHTMLEscaped(value);
								valArray.put(value);
							}
						}
					}
					multiInputList = new HashMap();
					multiInputList.put("roleOUList", valArray.toString());
					newSettings.put("multiInput", multiInputList);
					newSettings.put("old_new", true);
					settingsList.add(newSettings);
				}
			}
			if ((!settingsList.isEmpty())) {
				auditSettingsDetails.put(settingsId, settingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs a change of the domain list as a whole, then loads the stored roles for each previously
	 * delegated domain. Both sides go to compareOURoles under the technician role id.
	 */
	private static void fillValuesForRoles(Long technicianId, ArrayList<String> configuredDomainsList, ArrayList<String> oldDomainList, Hashtable domainVsRoleId, Integer action, AdventNetResourceBundle rb, final String objectClass, HashMap auditSettingsDetails) {
		try {
			// The domain list change is logged once, separately from the role lists for each
			// domain.
			if (CommonUtil.isDiffList(oldDomainList, configuredDomainsList)) {
				ArrayList domainSettingsList = new ArrayList();
				// A first delegation, with no old domains, writes only the new domain list.
				if (!oldDomainList.isEmpty()) {
					HashMap oldDomainSettings = new HashMap();
					oldDomainSettings.put("value", StrUtil.getCommaSeperatedString(oldDomainList));
					oldDomainSettings.put("old_new", false);
					domainSettingsList.add(oldDomainSettings);
				}
				HashMap newDomainSettings = new HashMap();
				newDomainSettings.put("value", StrUtil.getCommaSeperatedString(configuredDomainsList));
				newDomainSettings.put("old_new", true);
				domainSettingsList.add(newDomainSettings);
				auditSettingsDetails.put(AdminAuditConstants.HELP_DESK_TECHNICIAN_DOMAIN_ACTION, domainSettingsList);			
			}			
			final Hashtable oldDomainVsRoleId = new Hashtable();
			// Roles are loaded only for old domains. A newly configured domain has no old entry,
			// so compareOURoles logs it with a new row only.
			for (final String domain : oldDomainList) {
				ArrayList roleList = new ArrayList();
				
				if(objectClass.equalsIgnoreCase("User")) {			
					roleList = new ArrayList(HelpdeskUtil.getRoleList(domain, technicianId, true));
				}else if(objectClass.equalsIgnoreCase("Group")) {
					roleList = ADMPGroupDelegationUtil.getRolesListForADMPGroup(technicianId, domain);
				}
				oldDomainVsRoleId.put(domain, roleList);
			}
			compareOURoles(configuredDomainsList, AdminAuditConstants.HELP_DESK_TECHNICIAN_ROLE_ID, oldDomainVsRoleId, domainVsRoleId, action, rb, auditSettingsDetails);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders a multiInput map written by the fill methods into display text, with the format
	 * chosen by key: the list keys, waadDomains, templateProps, waadLicenses, ouRoleSet<index> and
	 * advancedSettings. Each map written here holds a single key, and multiVal keeps the text of
	 * the last key rendered. An unknown key gives "". On an exception the text rendered before it
	 * is returned.
	 */
	@Override
	protected String getMultiValue(HashMap multiValueMap, AdventNetResourceBundle rb, boolean isNoHtml) {
		String multiVal = "";
		try {
			final Iterator multiValIt = multiValueMap.entrySet().iterator();
			while (multiValIt.hasNext()) {
				final Map.Entry multiValEntry = (Map.Entry) multiValIt.next();
				final String clientVal = (String) multiValEntry.getKey();
				final String serverVal = (String) multiValEntry.getValue();
				// The list keys share one format. The value is a JSON object with data plus added
				// or removed, a plain JSON array, or a resource key such as "-".
				if (clientVal.equalsIgnoreCase("roleOUList") || clientVal.equalsIgnoreCase("includeExcludeGroupOUList") || clientVal.equalsIgnoreCase("fileServersList")) {
					final StringBuilder builder = new StringBuilder();
					if (serverVal.startsWith("{")) {
						final JSONObject valJson = new JSONObject(serverVal);
						final JSONArray dataArray = new JSONArray(valJson.getString("data"));
						// Exactly one of "added" or "removed" is expected. A value with neither
						// makes getString throw, which returns "" for the whole value.
						final JSONArray changedArray = valJson.has("added") ? new JSONArray(valJson.getString("added")) : new JSONArray(valJson.getString("removed"));
						final String change = valJson.has("added") ? "added" : "removed";
						// For example, data [A] with added [B] renders as "A, " followed by B,
						// which is shown in green in HTML mode.
						if (!dataArray.isEmpty()) {
							builder.append(StrUtil.getCommaSeperatedHTMLEscStr(dataArray, rb));
							if (!changedArray.isEmpty()) {
								builder.append(", ");
							}
						}
						builder.append(getChangedVals(changedArray, clientVal, change, rb, isNoHtml));
						multiVal =  builder.toString();
					}else if (serverVal.startsWith("[")) {
						final JSONArray valArray = new JSONArray(serverVal);
						multiVal =  StrUtil.getCommaSeperatedHTMLEscStr(valArray, rb);
					}else{
						multiVal = rb.getString(serverVal);
					}
				
				} else if (clientVal.equalsIgnoreCase("waadDomains")) {
					// waadDomains holds either a JSON array of domain names or "-", which is shown
					// as it is.
					if(serverVal.startsWith("[")) {
						final JSONArray valArray = new JSONArray(serverVal);
						multiVal = StrUtil.getCommaSeperatedString(valArray, rb);
					}else {
						multiVal = serverVal;
					}
				}else if(clientVal.equalsIgnoreCase("templateProps")){
				    JSONObject templatesJSON = new JSONObject(serverVal);
				    StringBuilder builder = new StringBuilder();
				    // The templates part is labelled, then lists the kept templates and then the
				    // changed ones. "-" is shown when both lists are empty.
				    if(templatesJSON.has("templatesList")) {
				        JSONObject selectedTemplates = new JSONObject(templatesJSON.getString("templatesList"));
				        final JSONArray templatesArray = new JSONArray(selectedTemplates.getString("data"));
				        final JSONArray changedTemplates = selectedTemplates.has("added") ? new JSONArray(selectedTemplates.getString("added"))  : new JSONArray(selectedTemplates.getString("removed"));
				        final String change = selectedTemplates.has("added") ? "added" : "removed";
				        if(isNoHtml) {
				            builder.append(rb.getString("admp.deleg.hdt_deleg.hdd_reports.selected_templates") + ": ");
				        }else {
				            builder.append("<span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.selected_templates") + ": </span>");
				        }
				        if(!templatesArray.isEmpty()) {
				            builder.append(StrUtil.getCommaSeperatedString(templatesArray, rb));
				            if (!changedTemplates.isEmpty()) {
				                builder.append(", ");
				            }
				        }else if(templatesArray.isEmpty() && changedTemplates.isEmpty()) {
				            builder.append("-");
				        }
				        if(!changedTemplates.isEmpty()) {
				            builder.append(getChangedVals(changedTemplates, "template", change, rb, isNoHtml));
				        }
				    }
				    if(templatesJSON.has("defTemplatesList")) {
                        // The line break is always HTML, even when isNoHtml is true.
                        builder.append("<br><br>");
                        final JSONArray defTemplatesArray = new JSONArray(templatesJSON.getString("defTemplatesList"));
                        if(isNoHtml) {
                            builder.append(rb.getString("admp.deleg.hdt_deleg.hdd_reports.default_template") + ": ");
                        }else {
                            builder.append("<span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.default_template") + ": </span>");
                        }
                        builder.append(StrUtil.getCommaSeperatedString(defTemplatesArray, rb));
				    }
				    multiVal = builder.toString();
				}else if(clientVal.equalsIgnoreCase("waadLicenses")){
					// waadLicenses holds "-" or a JSON object that maps an SKU display name to its
					// service names. Each SKU becomes a bold line, and lines are joined with <br>
					// whatever the value of isNoHtml.
					if(serverVal.equals("-")) {
						multiVal = serverVal;
					}else {
						JSONObject licenseJSON = new JSONObject(serverVal);
						Iterator it = licenseJSON.keys();
						StringBuilder licenseStr = new StringBuilder();
						while(it.hasNext()) {
							String license = (String) it.next();
							if(licenseStr.length()!=0){
								licenseStr.append("<br>");
							}
							licenseStr.append("<b>"+rb.getString(license)+": </b>");
							JSONArray servicesArray = (JSONArray) licenseJSON.get(license);
							for(int i = 0; i < servicesArray.length();i++) {
								if(i!=0) {
									licenseStr.append(", ");
								}
								licenseStr.append(rb.getString(rb.getString(servicesArray.getString(i))));
							}
							
						}
						multiVal = licenseStr.toString();
					}
				}else if(clientVal.contains("ouRoleSet")) {
					StringBuilder valBuilder = new StringBuilder();
					// The row is rendered in three labelled parts: OUs, roles and the
					// exclude-child flag. The parts are separated by " | " in plain mode and by
					// <br><br> in HTML mode.
					JSONObject ouRoleObj = new JSONObject(serverVal);
					if(isNoHtml) {
					    valBuilder.append(rb.getString("admp.deleg.hdt_deleg.hdt_export.delegated_ou") + ": ");
					}else {
					    valBuilder.append("<span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdt_export.delegated_ou") + ": </span>");
					}
					JSONObject ouListJson = new JSONObject(ouRoleObj.getString("ou_set"));
					JSONArray ouArray = new JSONArray(ouListJson.getString("ouList"));
					final JSONArray changedOus = ouListJson.has("added") ? new JSONArray(ouListJson.getString("added")) : new JSONArray(ouListJson.getString("removed"));
					// The role changes reuse the OU change direction. Both are written as "added"
					// on the new side and "removed" on the old side.
					final String change = ouListJson.has("added") ? "added" : "removed";
					if(!ouArray.isEmpty()) {
						valBuilder.append(StrUtil.getCommaSeperatedHTMLEscStr(ouArray, rb));
						if(!changedOus.isEmpty()) {
							valBuilder.append(", ");
						}
					}
					valBuilder.append(getChangedVals(changedOus, "ou", change, rb, isNoHtml));
					
					if(isNoHtml) {
					    valBuilder.append(" | " + rb.getString("admp.deleg.hdt_deleg.hdt_export.role_name") + ": ");
					}else {
					    valBuilder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdt_export.role_name") + ": </span>");
					}
					JSONObject roleListJson = new JSONObject(ouRoleObj.getString("role_set"));
					JSONArray roleArray = new JSONArray(roleListJson.getString("roleList"));
					final JSONArray chanedRoles = roleListJson.has("added") ? new JSONArray(roleListJson.getString("added")) : new JSONArray(roleListJson.getString("removed"));
					if(!roleArray.isEmpty()) {
						for(int i=0;i<roleArray.length();i++) {
							if(i!=0) {
								valBuilder.append(", ");
							}
							// Role ids are resolved to role names here, translated through the
							// bundle and HTML-escaped.
							valBuilder.append(CommonUtil.htmlEscape(rb.getString(HelpDeskRoleUtil.getRoleName((Long.valueOf(roleArray.getLong(i)))))));
						}
						if(!chanedRoles.isEmpty()) {
							valBuilder.append(", ");
						}
					}
										
					valBuilder.append(getChangedVals(chanedRoles, "role", change, rb, isNoHtml));
					if(isNoHtml) {
					    valBuilder.append(" | " + rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou") +" ");
					}else {
					    valBuilder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou") +" </span>");
					}
					String isExcludeChildOu = ouRoleObj.getString("exclude_child");
					if(isExcludeChildOu.isEmpty()) {
						valBuilder.append("-");
					}else {
						valBuilder.append(isExcludeChildOu);
					}
					// A trailing <br> is appended in both modes.
					valBuilder.append("<br>");
					multiVal = valBuilder.toString();
				}else if(clientVal.equalsIgnoreCase("advancedSettings")){
					StringBuilder valBuilder = new StringBuilder();
					JSONObject settingsObj = new JSONObject(serverVal);

					// Only LAPS_SETTINGS is shown. Other keys in the advanced settings produce no
					// text.
					if(settingsObj.has("LAPS_SETTINGS")) {
						if(isNoHtml) {
						    valBuilder.append(rb.getString("admp.deleg.hdt_deleg.mod_hdt.display_laps_info_reports") + ": ");
						}else {
						    valBuilder.append("<span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.mod_hdt.display_laps_info_reports") + ": </span>");
						}
						valBuilder.append(settingsObj.get("LAPS_SETTINGS"));
					}
					multiVal = valBuilder.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multiVal;
	}

	/**
	 * Joins the changed values with ", ". Role ids are resolved to role names, and templates and
	 * other values go through the resource bundle. In HTML mode each value is wrapped in a span
	 * coloured by changeType.
	 */
	private String getChangedVals(final JSONArray list, final String dataType, String changeType, AdventNetResourceBundle rb, boolean isNoHtml) {
		final StringBuilder builder = new StringBuilder();
		// Additions are shown in green and removals in red.
		String colorStyle = changeType.equalsIgnoreCase("added") ? "color:green" : "color:red";
		for (int i = 0; i < list.length(); ++i) {
			if (i != 0) {
				builder.append(", ");
			}
			if(isNoHtml) {
			    if(dataType.equalsIgnoreCase("role")) {
			        builder.append(
                            rb.getString(HelpDeskRoleUtil.getRoleName((Long.valueOf(list.getLong(i))))));
			    }else if(dataType.equalsIgnoreCase("template")) {
			        builder.append(
			                rb.getString(list.getString(i)));
			    }else {
			        // In plain mode only values that are neither roles nor templates are
			        // HTML-escaped.
			        builder.append(rb.getString(CommonUtil.htmlEscape((String) list.get(i))));
			    }
			}else {
			    if (dataType.equalsIgnoreCase("role")) {
			        builder.append("<span style=\""+colorStyle+"\">" +
			                rb.getString(CommonUtil.htmlEscape(HelpDeskRoleUtil.getRoleName((Long.valueOf(list.getLong(i)))))) +
			                "</span>");
			    } else if(dataType.equalsIgnoreCase("template")) {
			        builder.append("<span style=\""+colorStyle+"\">" +
			                rb.getString(CommonUtil.htmlEscape(list.getString(i))) +
			                "</span>");
			    }
			    else {
			        builder.append("<span style=\""+colorStyle+"\">" +
			                rb.getString(CommonUtil.htmlEscape((String) list.get(i))) +
			                "</span>");
			    }
			}

		}
		return builder.toString();
	}
	/**
	 * This fillOrchestrationBasedAuditDetails will fill audit logs for orchestrationTemplates.
	 */
	public static void fillOrchestrationBasedAuditDetails(Long technicainId, JSONObject newValue, Integer typeOfData, Long sessionLoginID, AdventNetResourceBundle rb, final String Operation)
	{
	    HashMap auditSettingsDetails = new HashMap();
		final String technicianName = WorkFlowUtil.getFullName(sessionLoginID);
		// The object class is fixed to User, so the category is always the technician category.
		final String objectClass = "User";
		final Long categoryId = objectClass.equalsIgnoreCase("User") ? DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID : AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID;
		String objectName = "";
		if(objectClass.equalsIgnoreCase("User")) {
			objectName = rb.getString(WorkFlowUtil.getFullName(technicainId)); 
		}
		// Any Operation other than EDIT_TECHNICIAN or COPY_TECHNICIAN leaves action null.
		Integer action=null;
		if(Operation.equalsIgnoreCase("EDIT_TECHNICIAN")){
		    action=AdminAuditConstants.ACTION_MODIFIED;
		}else if (Operation.equalsIgnoreCase("COPY_TECHNICIAN")) {
		    action=AdminAuditConstants.ACTION_CREATED;
		}
		// The old side is the set of templates the technician is authorised for now, so this must
		// run before the new templates are stored.
		JSONObject oldValue= new JSONObject(FcTemplateAuthorization.getAllAuthorizedTemplates(technicainId,rb,true));
		fillTemplateDetails(oldValue, newValue, action, rb, auditSettingsDetails);
		if(!auditSettingsDetails.isEmpty()) {
			AdminAuditUtil.saveAuditDetails(technicianName, categoryId, objectName, action, sessionLoginID, technicainId, auditSettingsDetails);
		}
	
	}
	/**
	 * Adds the old and new values of a setting to the audit details.
	 */
	
	private static void fillSettingsData(Object oldValue,Object newValue,Long settingsId,HashMap auditSettingsDetails)
	{
		// A null newValue throws a NullPointerException here. The callers always pass non-null
		// strings.
		if ((newValue != null || oldValue != null) && !newValue.equals(oldValue)) {
				ArrayList settingsList = new ArrayList();
				// An old value that is null, empty or "-" adds no old row, and an empty new value
				// adds no new row.
				if (oldValue != null && !oldValue.toString().isEmpty() && !oldValue.equals("-")) {
					HashMap oldSettings = new HashMap();
					oldSettings.put("value", oldValue.toString());
					oldSettings.put("old_new", false);
					settingsList.add(oldSettings);
				}
				if (!newValue.equals("")) {
					HashMap newSettings = new HashMap();
					newSettings.put("value", newValue.toString());
					newSettings.put("old_new", true);
					settingsList.add(newSettings);
				}
				if(!settingsList.isEmpty()) {
				auditSettingsDetails.put(settingsId, settingsList);
				}
			}
	
	}
	/**
	 * The template values are joined with ", " in key order, e.g. {a:"X",b:"Y"} gives "X, Y". An
	 * empty first value makes the next one start over.
	 */
	private static String getTemplateAsString(JSONObject tempNames) {
	    String names = "";
	    Iterator tempId = tempNames.keys();
	    while(tempId.hasNext())
	    {
	        if(names.equalsIgnoreCase(""))
	        {
	        names = tempNames.getString(tempId.next().toString());
	        }
	        else
	        {
	        names = names+", "+tempNames.getString(tempId.next().toString());
	        }
	    }
	    return names;
	    
	}
	/**
	 * Logs the orchestration templates under ORCHESTRATION_TEMPLATE as one comma-joined string per
	 * side, the old side from oldData and the new side from newData.
	 */
	private static void fillTemplateDetails(JSONObject oldData, JSONObject newData, Integer action, AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
		
		try {
			final Long settingsId = AdminAuditConstants.ORCHESTRATION_TEMPLATE;
			String newStr = getTemplateAsString(newData);
			String oldStr = new String();
			// An empty old object leaves oldStr as "", so fillSettingsData writes only the new
			// row.
			if (!oldData.isEmpty()) {
				oldStr = getTemplateAsString(oldData);
			}
			// The comparison is by joined string, so the same templates in a different key order
			// count as a change.
			if(!newStr.equals(oldStr)) {
				fillSettingsData(oldStr,newStr,settingsId,auditSettingsDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
