package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds per-group delegation report values into the JSON rows and collects the domain filter that
 * later narrows delegated domain lists. delegatedDomain is instance state, so one listener should
 * serve one report request.
 */
public class HDTReportListener
{
    /**
     * Filled only by getReportResultFilterCriteria from attribute 19008 inputs; when empty, the
     * domain helpers return their lists unfiltered.
     */
    private ArrayList<String> delegatedDomain = new ArrayList<String>();
    /**
     * Each key of jsonObject is expected as "<objectClass>_<id>", and only "Group" keys are
     * processed. For every attribute in attributeList, a map keyed by group id is built and
     * written into that group's JSON object under the attribute id. Any exception is printed and
     * ends processing, leaving JSON rows already written in place.
     */
    public void getResultRowsForADMPGroup(final ArrayList attributeList, final JSONObject jsonObject, final AdventNetResourceBundle rb, boolean isReportResult) {
        try {
            final Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            ArrayList<Long>  keyList = new ArrayList<Long>();  
            Iterator it = jsonObject.keys();
            DataObject dataObject;
            Iterator ite;
            while (it.hasNext()) {
                String key = (String) it.next();
                // A key without an underscore, or one whose second part is not a number, throws
                // here and stops the whole report.
                String[] strArray = key.split("_");
                String objectClass = strArray[0];
                if(objectClass.equalsIgnoreCase("Group")){
                    keyList.add(Long.parseLong(strArray[1]));
                }
            }
            // An empty array is possible when no Group keys exist; the loops below then write
            // nothing.
            Long groupIds[] = keyList.toArray(new Long[keyList.size()]);  
            for (int i = 0; i < attributeList.size(); ++i) {
                final Properties attributeProp = (Properties) attributeList.get(i);
                final String tableName = (String) attributeProp.get("TABLE_NAME");
                final Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
                Hashtable groupIdVsDomainValues = new Hashtable();
                // Unboxing attribId throws if ATTRIB_ID is missing from the Properties.
                switch (attribId){
                    case 19007 : // Domain Credentials
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsDomainCredentials(groupIds);
                        break;
                    case 19009 : // Restrict to Roles
                        // The OU-based delegation parameter switches between the set-style and the
                        // flat role and OU listings.
                        if(isOUBasedDelegation) {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListSetForADMPGroup(groupIds,rb);
                        } else {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListForADMPGroup(groupIds,rb);
                        }
                        break;
                    case 19010 : // Restrict to OUs
                        if(isOUBasedDelegation)
                        {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListSetForADMPGroup(groupIds,rb);
                        } 
                        else
                        {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListForADMPGroup(groupIds);
                        }
                        break;
                    case 19011 :  // Management
                    case 19012 :  // Reports
                    case 19013 :  // Administration
                        // Management, Reports and Administration share one path that differs only
                        // in how the action tree is mapped to top-level categories.
                        Hashtable<Long,Long> mgmtVsParentAction = new Hashtable<Long,Long>();
                        ArrayList parentIds = new ArrayList();
                        Hashtable parentIdVsName = new Hashtable();
                        Hashtable tempGroupIdVsDomainValues = new Hashtable();
                        // After these calls, parentIds holds the leaf action ids to filter on, and
                        // mgmtVsParentAction maps each of them to the category id whose name is in
                        // parentIdVsName.
                        if(attribId == 19011){
                            mgmtVsParentAction = getMgmtVsParentAction(parentIds,parentIdVsName);
                        }
                        else if(attribId == 19012){
                            mgmtVsParentAction = getReportVsParentAction(parentIds,parentIdVsName,DelegationUtil.REPORT_TAB_ACTION_ID);
                        }
                        else if(attribId == 19013){
                            mgmtVsParentAction = getReportVsParentAction(parentIds,parentIdVsName, DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                        }
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
                        Join join1 = new Join("ADMPGroupsRoleMapping", "ADMPRolePermissions", new String[] {"ADMP_ROLE_ID"}, new String[] {"ADMP_ROLE_ID"}, 1);
                        Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 1);
                        // Operator 8 is used with an array of values as a membership test,
                        // limiting rows to the requested groups and the collected leaf actions.
                        Criteria crit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIds, 8);
                        crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                        query.addJoin(join1);
                        query.addJoin(join2);
                        query.addSelectColumn(Column.getColumn((String)null, "*"));
                        query.setCriteria(crit);
                        dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
                        if (!dataObject.isEmpty()) {
                            ite = dataObject.getRows("ADMPGroupsRoleMapping");
                            while (ite.hasNext()) {
                                final Row row = (Row) ite.next();
                                Long groupId = (Long) row.get("GROUP_ID");
                                String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                                Long roleId = (Long) row.get("ADMP_ROLE_ID");
                                // Operator 0 with a single value is used as equality, so this
                                // selects the permission rows of this role from the already
                                // fetched DataObject.
                                Iterator it2 = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
                                while (it2.hasNext()) {
                                    Row r = (Row) it2.next();
                                    Long actionId = (Long) r.get("ACTION_ID");
                                    Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                    Long parentId = (Long) r1.get("PARENT_ID");
                                    String actionName = rb.getString((String) r1.get("ACTION_NAME"));
                                    
                                    // Actions listed in POPUP_REJECT_ACTION_IDS are left out of
                                    // the report.
                                    if (!Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                        // The nesting built here is group id, then domain name,
                                        // then category id, then a comma-joined action list.
                                        if (tempGroupIdVsDomainValues.get(groupId) == null) {
                                            tempGroupIdVsDomainValues.put(groupId, new Hashtable());
                                        }
                                        Hashtable domainVsValues = (Hashtable) tempGroupIdVsDomainValues.get(groupId);
                                        if (domainVsValues.get(domainName) == null) {
                                            domainVsValues.put(domainName, new Hashtable());
                                        }
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domainName);
                                        Long mgmtId = (Long) mgmtVsParentAction.get(parentId);
                                        if (mgmtVsValue.get(mgmtId) == null) {
                                            mgmtVsValue.put(mgmtId, "");
                                        }
                                        String value = (String) mgmtVsValue.get(mgmtId);
                                        // Every action name gets a trailing ", " so the join stays
                                        // uniform; that suffix is removed when the final map is
                                        // built. The contains check skips names that are already
                                        // listed, and it also matches a name that appears as part
                                        // of a longer name.
                                        if (value.equals("")) {
                                            value = rb.getString(actionName) + ", ";
                                        }
                                        else if (!value.contains(rb.getString(actionName))) {
                                            value = value + rb.getString(actionName) + ", ";
                                        }
                                        mgmtVsValue.put(mgmtId, value);
                                    }
                                }
                            }
                            // Every requested group gets an entry, so groups with no matching
                            // actions still get an empty map.
                            for (Long groupId2 : groupIds) {
                                Hashtable domainVsValues2 = (Hashtable) tempGroupIdVsDomainValues.get(groupId2);
                                groupIdVsDomainValues.put(groupId2, new Hashtable());
                                Hashtable finalDomainVsValue = (Hashtable) groupIdVsDomainValues.get(groupId2);
                                if (domainVsValues2 != null) {
                                    for (Object domain2 : domainVsValues2.keySet()) {
                                        Hashtable mgmtVsValue2 = (Hashtable) domainVsValues2.get(domain2.toString());
                                        Hashtable finalValue = (Hashtable) finalDomainVsValue.get(domain2.toString());
                                        if (finalValue == null) {
                                            finalValue = new Hashtable();
                                        }
                                        for (Object key2 : mgmtVsValue2.keySet()) {
                                            final String value2 = (String) mgmtVsValue2.get(key2);
                                            // Category ids are turned into localized category
                                            // names, and the trailing ", " is cut. For example,
                                            // "Create, Modify, " becomes "Create, Modify".
                                            finalValue.put(rb.getString((String) parentIdVsName.get(key2)), value2.substring(0, value2.length() - 2));
                                            finalDomainVsValue.put(domain2.toString(), finalValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 19014 : // Include Group list
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "INCLUDE");
                        break;
                    case 19015 : // Include OU list
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "INCLUDE");
                        break;
                    case 19016 : // Exclude Group List
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "EXCLUDE");
                        break;
                    case 19017 : // Exclude OU List
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "EXCLUDE");
                        break;
                    case 19018 : // Authorized Layouts
                        groupIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(groupIds, rb);
                        break;
                    case 19021: // Append Groups
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsAppendGroups(groupIds);
                        break;
                    case 19023:// Object class
                        Hashtable objectClassHash = new Hashtable();
                        // Every group in this report shows the same localized "group" label for
                        // the object class attribute.
                        for (Long groupId : groupIds) {
                            objectClassHash.put(groupId, rb.getString("admp.mgmt.fc_layout_common.text_group"));
                        }
                        groupIdVsDomainValues = objectClassHash;
                        break;
                    case 19024: // Manage File Server
                        Hashtable<Long,Properties> fileServerListHash = HelpdeskUtil.getLoginIdVsFileServerList(groupIds, "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap", "ADMPGroupDFSServerMap", "GROUP_ID", "Group");
                        // Entries are keyed by the ids returned by the helper, which are expected
                        // to be the group ids passed in.
                        for(Long fsLoginId : fileServerListHash.keySet()){
                            Properties fsProp = fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected = (Boolean) fsProp.get("isAllSelected");
                            // Unboxing throws if isAllSelected is missing.
                            if(isAllSelected){
                                groupIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            }else{
                                ArrayList<String> fileServerNameList = (ArrayList<String>) fsProp.get("fileServerNameList");
                                // ArrayList.toString gives "[a, b]", so the brackets are cut. For
                                // example, "[fs1, fs2]" becomes "fs1, fs2".
                                groupIdVsDomainValues.put(fsLoginId,fileServerNameList.toString().substring(1,
                                        fileServerNameList.toString().length()-1));
                            }
                        }
                        break;
                    case 19025: // O365 Licenses
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(groupIds, "Group", rb);
                        break;
                    case 19026: // Waad Domains
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(groupIds, "Group", rb);
                        break;
                    case 19027: // Apply OU Restriction
                        groupIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(groupIds, "Group");
                        break;
                    case 19099: // Authorized Orchestration Templates
                        groupIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplatesForGroup(groupIds, rb);
                        break;
                    default:
                        break;
                }
                // Attributes 19008 and 19006 write nothing to the JSON here.
                if (attribId != 19008 && attribId != 19006) {
                    for (Long groupId3 : groupIds) {
                        // Authorized Layouts (19018) does not get an empty-map default, so a group
                        // with no layouts has no entry for it.
                        if (attribId != 19018) {
                            if (groupIdVsDomainValues.get(groupId3) == null) {
                                groupIdVsDomainValues.put(groupId3, new Hashtable());
                            }
                        }
                        // Assumes each group id was read from a key of exactly "Group_<id>"; a key
                        // such as "group_5" matches above, because the check ignores case, but it
                        // is not found here.
                        final JSONObject json = (JSONObject) jsonObject.get("Group_" + groupId3.toString());
                        // These attributes store a plain value instead of a domain map; 19022 is
                        // always shown as "-".
                        if (attribId == 19022 || attribId == 19023 || attribId == 19024  || attribId == 19099) {
                            if (attribId == 19022) {
                                json.put(attribId.toString(), "-");
                            }
                            else {
                                json.put(attribId.toString(), groupIdVsDomainValues.get(groupId3));
                            }
                        }
                        else {
                            final Hashtable domainVsDetails = (Hashtable) groupIdVsDomainValues.get(groupId3);
                            // putOpt skips the key when the value is null, which only happens for
                            // 19018.
                            json.putOpt(attribId.toString(), (Object)domainVsDetails);
                        }
                    }
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the technician's delegated domains or accounts for the given app id (1, 2 or 3).
     * When the report carries a domain filter, the list is narrowed to domains in that filter,
     * while "All Domains" is always kept. Any other app id returns an empty list.
     */
    private ArrayList<String> getDelegatedDomainsForTechnician(Long technicianId, Boolean isUserData,int iamAppId) {
        ArrayList<String> domains = new ArrayList<String>();
        try {
            // typeOfData is used only for app ids 2 and 3; app id 1 takes isUserData directly.
            int typeOfData = isUserData ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;
            if(iamAppId == 1){
                domains = HDTDomainHandler.getDomainNamesList(technicianId,isUserData);
            }else if(iamAppId ==3  || iamAppId == 2){
                domains = HelpdeskUtil.getDelegatedIamAppAccounts(iamAppId,typeOfData,technicianId,"User");
            }
            if(!domains.isEmpty() ) {
                ArrayList<String> removeItems = new ArrayList<String>();
                if(!delegatedDomain.isEmpty()) {
                    for(String domain : domains) {
                        if(!delegatedDomain.contains(domain) && !domain.equals("All Domains")) {
                            removeItems.add(domain);
                        }
                    }
                    domains.removeAll(removeItems);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }
    /**
     * This is the group counterpart of getDelegatedDomainsForTechnician. It always asks for result
     * data and applies the same domain-filter narrowing.
     */
    private ArrayList<String> getDelegatedDomainsForADMPGroup(Long groupId,int iamAppId){
        ArrayList<String> domains =  new ArrayList<String>();
        try {
            if(iamAppId == 1){
                domains = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(groupId);
            }else if(iamAppId ==3  || iamAppId == 2){
                domains = HelpdeskUtil.getDelegatedIamAppAccounts(iamAppId,DelegationUtil.RESULT_DATA,groupId,"Group");
            }
            if(!domains.isEmpty() ) {
                ArrayList<String> removeItems = new ArrayList<String>();
                if(!delegatedDomain.isEmpty()) {
                    for(String domain : domains) {
                        if(!delegatedDomain.contains(domain) && !domain.equals("All Domains")) {
                            removeItems.add(domain);
                        }
                    }
                    domains.removeAll(removeItems);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }
   
    /**
     * Maps each second-level action under the tab to its first-level category and records the
     * category names. Action 9000 has no children in this mapping and stands as its own category.
     * For the Reports tab, integrated report actions are added under the O365 report category.
     */
    private Hashtable<Long,Long> getReportVsParentAction(ArrayList parentIds,Hashtable parentIdVsName, Long tabActionId){
        Hashtable<Long,Long> mgmtVsParentAction = new Hashtable<Long,Long>();
        ArrayList<Hashtable> actionDetail = ADMPActionDetailsHandler.getActionDetails(tabActionId);
        for (int size = 0; size < actionDetail.size(); ++size) {
            final Hashtable hash = actionDetail.get(size);
            final Long actionId = (Long)hash.get("ACTION_ID");
            final String actionName = (String)hash.get("ACTION_NAME");
            parentIdVsName.put(actionId, actionName);
            if (actionId.longValue() == 9000L) {
                mgmtVsParentAction.put(actionId, actionId);
                parentIds.add(actionId);
            }
            else {
                ArrayList firstLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId);
                for (int size2 = 0; size2 < firstLevelDetail.size(); ++size2) {
                    final Hashtable hash2 = (Hashtable)firstLevelDetail.get(size2);
                    final Long actionId2 = (Long)hash2.get("ACTION_ID");
                    // The return value of this call is discarded.
                    ADMPActionDetailsHandler.getActionDetails(actionId2);
                    mgmtVsParentAction.put(actionId2, actionId);
                    parentIds.add(actionId2);
                }
            }
        }
        // The integrated report actions are appended only for the Reports tab, not for
        // Administration.
        if(tabActionId.equals(DelegationUtil.REPORT_TAB_ACTION_ID)) {
            actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.OMP_INT_REPORT_ACTION_ID);
            for (int size = 0; size < actionDetail.size(); ++size) {
                final Hashtable hash = actionDetail.get(size);
                final Long actionId = (Long)hash.get("ACTION_ID");
                final String actionName = (String)hash.get("ACTION_NAME");
                parentIdVsName.put(actionId, actionName);
                // parentIdVsName gets the integrated action's own name, but the category key used
                // is ADMP_O365_REPORT_ACTION_ID. Its name must therefore already be present in
                // parentIdVsName, or resolving the category name later fails.
                parentIds.add(actionId);
                mgmtVsParentAction.put(actionId, DelegationUtil.ADMP_O365_REPORT_ACTION_ID);
            }
        }
        return mgmtVsParentAction;
    }
    /**
     * Management is one level deeper than reports: third-level actions are mapped to their
     * top-level category. Integrated management actions are then mapped, at second level, to the
     * O365 management category.
     */
    private Hashtable<Long,Long> getMgmtVsParentAction(ArrayList parentIds,Hashtable parentIdVsName){
        Hashtable<Long,Long> mgmtVsParentAction = new Hashtable<Long,Long>();
        ArrayList<Hashtable> actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.MANAGEMENT_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); ++size) {
            final Hashtable hash = actionDetail.get(size);
            final Long actionId = (Long)hash.get("ACTION_ID");
            final String actionName = (String)hash.get("ACTION_NAME");
            parentIdVsName.put(actionId, actionName);
            final ArrayList firstLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId);
            for (int size2 = 0; size2 < firstLevelDetail.size(); ++size2) {
                final Hashtable hash2 = (Hashtable)firstLevelDetail.get(size2);
                final Long actionId2 = (Long)hash2.get("ACTION_ID");
                final ArrayList secondLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId2);
                for (int size3 = 0; size3 < secondLevelDetail.size(); ++size3) {
                    final Hashtable hash3 = (Hashtable)secondLevelDetail.get(size3);
                    final Long actionId3 = (Long)hash3.get("ACTION_ID");
                    mgmtVsParentAction.put(actionId3, actionId);
                    parentIds.add(actionId3);
                }
            }
        }
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.OMP_INT_MGMT_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); ++size) {
            final Hashtable hash = actionDetail.get(size);
            final Long actionId = (Long)hash.get("ACTION_ID");
            final String actionName = (String)hash.get("ACTION_NAME");
            parentIdVsName.put(actionId, actionName);
            final ArrayList firstLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId);
            for (int size2 = 0; size2 < firstLevelDetail.size(); ++size2) {
                final Hashtable hash2 = (Hashtable)firstLevelDetail.get(size2);
                final Long actionId2 = (Long)hash2.get("ACTION_ID");
                parentIds.add(actionId2);
                // As with reports, the category key ADMP_O365_MGMT_ACTION_ID must have a name in
                // parentIdVsName when the report is built.
                mgmtVsParentAction.put(actionId2, DelegationUtil.ADMP_O365_MGMT_ACTION_ID);
            }
        }
        return mgmtVsParentAction;
    }
    
    
    
    /**
     * Combines the criteria of every input parameter from left to right, with no grouping, using
     * each parameter's "or" or "and". Returns null when there are no usable parameters. As a side
     * effect, a domain filter (attribute 19008 with match criteria 28) is recorded for later
     * domain narrowing.
     */
    public Criteria getReportResultFilterCriteria(final JSONObject jsonObj, final ArrayList<String> tableNames, final String objectClass) {
        Criteria crit = null;
        Criteria processCriteria = null;
        try {
            if (jsonObj.has("inputParams")) {
                final JSONArray inputParams = (JSONArray) jsonObj.get("inputParams");
                for (int i = 0; i < inputParams.length(); ++i) {
                    final JSONObject jsonParams = (JSONObject) inputParams.get(i);
                    
                        // The casts throw when attribId or matchCriteriaId is missing or not an
                        // integer. The catch below then drops the remaining parameters and returns
                        // the criteria built so far.
                        if ((int) jsonParams.get("attribId") == 19008 && (int) jsonParams.get("matchCriteriaId") == 28) {
                            final String domain = (String) jsonParams.get("value");
                            if (!domain.equals("")) {
                                this.delegatedDomain.add(jsonParams.get("value").toString());
                            }
                        }
                        processCriteria = this.getCriteria(jsonParams, tableNames, objectClass);
                        if (processCriteria != null) {
                            if (crit == null) {
                                crit = processCriteria;
                            }
                            else if (((String)jsonParams.get("processMatchCriteria")).equalsIgnoreCase("or")) {
                                crit = crit.or(processCriteria);
                            }
                            else if (((String)jsonParams.get("processMatchCriteria")).equalsIgnoreCase("and")) {
                                crit = crit.and(processCriteria);
                            }
                        }
                    
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }
    
    
    /**
     * Group reports are routed to the group-specific builder; all other object classes go to the
     * two-argument overload.
     */
    public Criteria getCriteria(final JSONObject critJSON, final ArrayList<String> tableNames,final String objectClass) {
        if (objectClass.equalsIgnoreCase("Group")) {
            return this.getCriteriaForADMPGroup(critJSON, tableNames);
        }
        return this.getCriteria(critJSON, tableNames);
    }
}
