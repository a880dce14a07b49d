/*
 * Keeps a technician's delegation rows in step across many mapping tables, each keyed by LOGIN_ID
 * and TYPE_OF_DATA. Group data is rebuilt from the technician's delegated ADMP groups, and result
 * data is rebuilt by merging every row whose type is not result data. Both paths first load one
 * DataObject per login and type with getDataObjectForUserUpdate. They then delete and re-add rows
 * in memory and write everything with a single persistence update. The singleton instance owns a
 * thread pool and a dashboard status table, and runs Action tasks that refresh a login's group and
 * result data in the background. When an Action fails, it clears the group data and recomputes the
 * result data from what is left.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPGroupAuthenticator;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers do the row work and need no instance. The pool and the dashboard status table
 * exist only once getDataHandler has built the singleton, and only the instance methods and Action
 * use them.
 */
public class TechnicianDataHandler {

    private static Logger logger = Logger.getLogger(TechnicianDataHandler.class.getName());

    /**
     * Shared worker pool for Action tasks, created once by the private constructor and used by
     * updateGroupAndResultData.
     */
    private static ThreadPoolExecutor tpe = null;
    
    /**
     * Declared volatile so the double-checked locking in getDataHandler never hands another thread
     * a reference to a partly built instance.
     */
    private static volatile TechnicianDataHandler technicianDataHandler = null;
    
    /**
     * Maps a login id to a dashboard refresh state: "started" when a task is queued, "completed"
     * when its Action succeeds, and "closed" when updateHDTDashboardStatus is called. Hashtable is
     * synchronized, so pool workers and request threads can write it at once. Nothing in this
     * class removes an entry.
     */
    protected static Hashtable<Long,String> dashboardUpdatedHDTs = null;
    
    /**
     * Reached only through getDataHandler, under the class lock. The null checks keep the static
     * pool and status table from being replaced if an instance already exists.
     */
    private TechnicianDataHandler(){
        if ( tpe == null ) {
            int corePoolSize = 5;
            int maximumPoolSize = 10;
            // Holds 5 core threads and a bounded queue of 500 tasks. The pool grows toward 10
            // threads only after the queue is full, and threads above the core count end after 10
            // idle seconds. With 10 threads busy and 500 tasks waiting, one more execute call is
            // rejected with RejectedExecutionException under the default policy, and
            // updateGroupAndResultData catches that.
            tpe = new ThreadPoolExecutor(corePoolSize,maximumPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(500));
        }
        if(dashboardUpdatedHDTs == null ) {
            dashboardUpdatedHDTs = new Hashtable<>();
        }
    }
    
    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from building two instances.
     */
    public static TechnicianDataHandler getDataHandler(){
        if(technicianDataHandler == null){ 
            synchronized (TechnicianDataHandler.class) { 
                if(technicianDataHandler == null){ 
                    technicianDataHandler = new TechnicianDataHandler();
                }
            } 
        } 
        return technicianDataHandler;
    }

    
    /**
     * Rebuilds a login's group data from the given ADMP group ids. It loads the current group
     * rows, replaces the login-to-group links, and rewrites the delegation rows by one of two
     * strategies. It then persists all changes in one update. A null or empty list changes
     * nothing, but the log line still runs.
     */
    public static void updateHDTByDelegatedGroups(Long loginID, ArrayList groupIdList, AdventNetResourceBundle rb) throws Exception {
        if (groupIdList != null && groupIdList.size() > 0) {
            // The DataObject holds only this login's GROUP_DATA rows from every delegation table.
            // The in-memory deletes done by the helpers therefore reach no other login and no user
            // or result rows.
            DataObject dataObject = getDataObjectForUserUpdate(loginID, DelegationUtil.GROUP_DATA);
            updateADMPUserVsGroupMapping(loginID, groupIdList, dataObject);
            // OU-based delegation is used only when the OU_BASED_DELEGATION parameter parses as
            // true and the AddOus module is licensed. In every other case the older per-domain
            // role and OU mapping path runs.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && LicenseMgr.getInstance().isModuleLicensed("AddOus")) {
                updateGroupDataForHDT(loginID, groupIdList, rb, dataObject);
            }else{
                updateHDTPropertiesByDelegatedGroups(loginID, groupIdList, rb, dataObject);
            }
            // The helpers only change the in-memory DataObject. Nothing reaches the database until
            // this update, so a helper that fails midway still has its partial changes written
            // here.
            CommonUtil.getPersistence().update(dataObject);
        }
        logger.log(Level.INFO, "HDT group data Updated. loginID:" + loginID + "\n Group List:" + groupIdList);
    }

    /**
     * <p> This method is used to get the DataObject for HDT delegation</p>
     * 
     * @param loginID        -  loginID
     * @param typeOfData    - Group Data/ Result Data
     * 
     * @return Returns DataObject
     * @throws Exception
     */
    public static DataObject getDataObjectForUserUpdate(Long loginID, Integer typeOfData) throws Exception {
        // Starts with the role mapping rows and then merges each other delegation table for the
        // same login and type. The result is one DataObject that callers can edit and persist as a
        // unit.
        Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), typeOfData, 0));
        DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
        
        // This list, plus ADMPUsersRoleMapping and the group mapping below, is the set that
        // removeHDTData clears row by row. A table added here must also be added there, or its
        // rows will survive removal.
        String[] delegationTables = new String[] { "ADMPUsersOUMapping", "ADMPGroupDelegation",
            "ADMPUsersExcludeOUMapping", "ADMPUsersExclChildMapping",
            "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "ADMPUserAllfileserverMap",
            "ADMPUsersFileServerMap", "ADMPUsersDFSServerMap", "ADMPUsersWAADAccountMapping", 
            "ADMPUsersWAADAccDetailsMapping", "ADMPUsersWAADLicenseServiceMapping", "ADMPUsersShareMap",
            "ADMPUsersAdvancedSettings" };
        for (String table : delegationTables) {
            criteria = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), typeOfData, 0));
            // merge adds the queried rows to the shared DataObject. An empty query result adds
            // nothing, and the loop goes on.
            dataObject.merge(CommonUtil.getPersistence().get(table, criteria));
        }

        // Links with GROUP_ID -1 are left out of the DataObject. This matches
        // updateADMPUserVsGroupMapping, which deletes and re-adds only the links other than -1.
        if (typeOfData.equals(DelegationUtil.GROUP_DATA)) {
            criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), -1L, 1));
            dataObject.merge(CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", criteria));
        }

        return dataObject;

    }

    /**
     * This method is used to remove the Technician Data.
     * 
     * @param loginId
     * @param typeOfData
     */
    public static void removeHDTData(Long loginId, Integer typeOfData) {
        try {
            // The DataObject holds only this login's rows of the given type. Each deleteRows call
            // with a null criteria below therefore marks every such row of that table, and rows of
            // other types stay.
            DataObject dataobject = getDataObjectForUserUpdate(loginId, typeOfData);
            Criteria deleteCriteria = null;
            dataobject.deleteRows("ADMPUsersRoleMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUsersOUMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUsersExcludeOUMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUsersExclChildMapping", deleteCriteria);
            dataobject.deleteRows("ADMPGroupDelegation", deleteCriteria);
            dataobject.deleteRows("FcHDTtoAllLayoutMapping", deleteCriteria);
            dataobject.deleteRows("FcHDTtoLayoutMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUserAllfileserverMap", deleteCriteria);
            dataobject.deleteRows("ADMPUsersFileServerMap", deleteCriteria);
            dataobject.deleteRows("ADMPUsersDFSServerMap", deleteCriteria);
            dataobject.deleteRows("ADMPUsersWAADAccountMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUsersWAADAccDetailsMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUsersWAADLicenseServiceMapping", deleteCriteria);
            dataobject.deleteRows("ADMPUsersShareMap", deleteCriteria);
            dataobject.deleteRows("ADMPUsersAdvancedSettings", deleteCriteria);
            // The group mapping table is loaded only for group data, so it is cleared only for
            // that type.
            if (typeOfData.equals(DelegationUtil.GROUP_DATA)) {
                dataobject.deleteRows("LoginIDvsADMPGroupMapping", deleteCriteria);
            }
            // Any exception, whether in loading, deleting or this update, is printed and not
            // rethrown. Callers such as Action.run carry on regardless.
            CommonUtil.getPersistence().update(dataobject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to update the user vs group mapping for ADMP HDT Group Data.
     * 
     * @param loginId
     * @param groupIdList
     * @param dataobject
     */
    public static void updateADMPUserVsGroupMapping(Long loginId, ArrayList<Long> groupIdList, DataObject dataobject) {
        try {
            // Maps each group id to its directory GUID. A group id that is not in this table gets
            // a null OBJECT_GUID in its new link row.
            Hashtable<Long, String> groupVsObjectGuid = ADMPGroupDelegationUtil.getGroupIDvsObjectGuid();

            // Marks for deletion the same rows that getDataObjectForUserUpdate loaded for group
            // data: this login's links other than GROUP_ID -1. The new list then replaces them
            // completely.
            Criteria deleteCriteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), -1L, 1));
            dataobject.deleteRows("LoginIDvsADMPGroupMapping", deleteCriteria);

            // One link row is added per list entry. A group id listed twice gives two rows,
            // because no duplicate check is made here.
            for (int i = 0; i < groupIdList.size(); i++) {
                Row row = new Row("LoginIDvsADMPGroupMapping");
                row.set("LOGIN_ID", loginId);
                row.set("GROUP_ID", groupIdList.get(i));
                row.set("OBJECT_GUID", (String) groupVsObjectGuid.get(groupIdList.get(i)));
                dataobject.addRow(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update group data for HDT technician using Group Based Delegation concept.
     * 
     * @param loginID
     * @param groupIdList
     * @param rb
     * @param dataobject
     */
    public static void updateGroupDataForHDT(Long loginID, ArrayList<Long> groupIdList, AdventNetResourceBundle rb, DataObject dataobject) {
        // OU-based path. It writes exclude-OU and exclude-child flags, sets roles with OU mapping,
        // then rewrites group delegation, layouts, orchestration templates, file servers, WAAD
        // accounts and advanced settings, all as GROUP_DATA. Every step edits the caller's
        // DataObject, and the caller persists it.
        try {
            if (groupIdList != null && groupIdList.size() > 0) {
                // The three tables come from the delegated groups and are keyed by domain name.
                // The exclude tables are passed to the two add methods just below.
                Hashtable domainVsRoleIdAndCredential = ADMPGroupDelegationUtil.getDomainVsGroupRoleData(groupIdList);
                Hashtable domainVsExcludeOU = ADMPGroupDelegationUtil.getDomainVsExcludeOUMappingFromDelegatedGroups(groupIdList);
                Hashtable domainVsIsExclChild = ADMPGroupDelegationUtil.getDomainVsExclChildOUMappingFromDelegatedGroups(groupIdList);
                // addHDTExcludeOUMappingData only appends rows, while addHDTExclChildOUMappingData
                // first deletes this login's rows of the given type itself.
                addHDTExcludeOUMappingData(loginID, domainVsExcludeOU, dataobject, DelegationUtil.GROUP_DATA);
                addHDTExclChildOUMappingData(loginID, domainVsIsExclChild, dataobject, DelegationUtil.GROUP_DATA);

                // The group id list and the domain role table are passed so that TechnicianHandler
                // can set roles with their OU mapping for GROUP_DATA.
                TechnicianHandler.setRolesForUserWithOUMapping(loginID, groupIdList, dataobject, domainVsRoleIdAndCredential, DelegationUtil.GROUP_DATA);
                // Existing group delegation rows for this login and GROUP_DATA are deleted before
                // the new include and exclude objects are added, so the table holds only the
                // current groups' objects.
                Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupDelegation", "LOGIN_ID"), loginID, 0);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPGroupDelegation", "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA, 0));
                dataobject.deleteRows("ADMPGroupDelegation", deleteCriteria);
                Hashtable includeExculdeObjects = ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationDetails(groupIdList);
                addHDTGroupDelegationGroupData((HashMap) includeExculdeObjects.get("INCLUDE_GROUP"), (HashMap) includeExculdeObjects.get("EXCLUDE_GROUP"),
                                                loginID, dataobject);
                // Builds the union of the domains configured on the groups, in first-seen order.
                // For example, group A with [d1, d2] and group B with [d2, d3] give [d1, d2, d3].
                // The list feeds both the layout lookup and the template update.
                ArrayList<String> configuredDomains = new ArrayList<>();
                for (Long groupID : groupIdList) {
                    ArrayList<String> configuredDomainsList = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(groupID);
                    for (int i = 0; i < configuredDomainsList.size(); i++) {
                        if (!configuredDomains.contains(configuredDomainsList.get(i))) {
                            configuredDomains.add(configuredDomainsList.get(i));
                        }
                    }
                }
                // The layouts allowed for all the groups together come back as a JSON string,
                // which updateTemplateForTechGroupData passes on to
                // TechnicianHandler.updateTemplateForTech.
                String layoutsJSONString = FcTemplateAuthorization.getAllAuthorizedLayoutsForADMPGroup(StrUtil.getLongArray(groupIdList), configuredDomains, rb);
                String[] configuredDomainsStr = new String[configuredDomains.size()];
                configuredDomainsStr = configuredDomains.toArray(configuredDomainsStr);
                updateTemplateForTechGroupData(layoutsJSONString, loginID, dataobject, configuredDomainsStr);
                ArrayList<String> orchestrationTemplateList = new ArrayList<>();
                // i counts the groups seen, so get(i) always returns the JSON string just added
                // for the current group. Each group's templates are applied one after another.
                int i = 0;
                for (Long groupID : groupIdList) {
                    orchestrationTemplateList.add(FcTemplateAuthorization.getAllAuthorizedTemplatesForADMPGroup(groupID, rb));
                    TechnicianHandler.updateOrchestrationTemplateSelection(loginID, (new JSONObject(orchestrationTemplateList.get(i))), DelegationUtil.GROUP_DATA, dataobject);
                    i++;
                }
                // The file server list is gathered across all the groups at once. The returned
                // table carries an isAllSelected flag and a fileServerList of Properties.
                Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(StrUtil.getLongArray(groupIdList), "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap",
                                                                               "GROUP_ID", false, "Group", true);
                Boolean isAllFileServerSelected = (Boolean) fileServerListHash.get("isAllSelected");
                ArrayList<Properties> fileAndDfsServerPropList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
                ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
                ArrayList<Properties> dfsServerPropList = new ArrayList<Properties>();
                // Splits the combined list by each entry's isdfs flag. For example, entries [fs1
                // isdfs=false, dfs1 isdfs=true] give fileServerPropList [fs1] and
                // dfsServerPropList [dfs1].
                for (Properties prop : fileAndDfsServerPropList) {
                    boolean isDfs = (boolean) prop.get("isdfs");
                    if (isDfs) {
                        dfsServerPropList.add(prop);
                    } else {
                        fileServerPropList.add(prop);
                    }
                }
                TechnicianHandler.updateFileServer(loginID, isAllFileServerSelected, fileServerPropList, dfsServerPropList, dataobject, DelegationUtil.GROUP_DATA);
                // WAAD account details for the groups are reshaped by getWaadAccountsVsDetails
                // before being written as GROUP_DATA.
                Hashtable waadAccountsVsDetails = TechnicianHandler.getWaadAccountsVsDetails(HelpdeskUtil.getWAADAccountDetails(StrUtil.getLongArray(groupIdList),"Group", false));
                TechnicianHandler.updateWaadAccountsAndLicenses(loginID, waadAccountsVsDetails, dataobject, DelegationUtil.GROUP_DATA, "User" );
                TechnicianHandler.updateAdvancedSettings(groupIdList, loginID, dataobject);
            } else {
                logger.log(Level.INFO, "No DelegatedGroups available for loginID::" + loginID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* This method is use to update HDT properties based on the delegated groups for the given loginID */
    public static void updateHDTPropertiesByDelegatedGroups(Long loginID, ArrayList<Long> groupIdList, AdventNetResourceBundle rb, DataObject dataobject) {
        try {
            if (groupIdList != null && groupIdList.size() > 0) {
                // Older path. The role data is keyed by domain, and each value holds
                // USER_CREDENTIAL, an ADMP_ROLE_ID list and APPEND_GROUPS. These are split into
                // the two tables that setRolesForUser expects.
                Hashtable domainVsRoleIdAndCredential = ADMPGroupDelegationUtil.getDomainVsRoleIdFromDelegatedGroups(groupIdList);
                Enumeration itr = domainVsRoleIdAndCredential.keys();
                Hashtable domainVsRoleId = new Hashtable();
                Hashtable domainVsCredential = new Hashtable();
                String appendGroups = "";
                // APPEND_GROUPS takes the first domain's value, and any later "false" overrides
                // it. For example, values "true", "false", "true" give "false". If no domain has
                // "false", the value from whichever domain the Hashtable enumerates first is kept.
                while (itr.hasMoreElements()) {
                    String domainName = (String) itr.nextElement();
                    Hashtable prop = (Hashtable) domainVsRoleIdAndCredential.get(domainName);
                    String credential = (String) prop.get("USER_CREDENTIAL");
                    ArrayList roleIdList = (ArrayList) prop.get("ADMP_ROLE_ID");
                    if (appendGroups.equals("")) {
                        appendGroups = (String) prop.get("APPEND_GROUPS");
                    } else {
                        if (((String) prop.get("APPEND_GROUPS")).equalsIgnoreCase("false")) {
                            appendGroups = (String) prop.get("APPEND_GROUPS");
                        }
                    }
                    domainVsRoleId.put(domainName, roleIdList);
                    domainVsCredential.put(domainName, credential);
                }
                // Roles are written as GROUP_DATA into the caller's DataObject.
                TechnicianHandler.setRolesForUser(loginID, domainVsRoleId, appendGroups, domainVsCredential, dataobject, DelegationUtil.GROUP_DATA);
                // Group OU rows for this login are cleared before the per-domain OU lists are
                // re-added. Without this, OUs from groups no longer delegated would remain.
                Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginID, 0);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA, 0));
                dataobject.deleteRows("ADMPUsersOUMapping", deleteCriteria);
                // Each domain's OU distinguished names are added through addHDTOUMappingGroupData,
                // which looks up each OU GUID.
                Hashtable domainVsOUList = ADMPGroupDelegationUtil.getOUFromDelegatedGroups(groupIdList);
                itr = domainVsOUList.keys();
                while (itr.hasMoreElements()) {
                    String domainName = (String) itr.nextElement();
                    ArrayList ouList = (ArrayList) domainVsOUList.get(domainName);
                    addHDTOUMappingGroupData(loginID, ouList, domainName, dataobject);
                }

                deleteCriteria = new Criteria(Column.getColumn("ADMPGroupDelegation", "LOGIN_ID"), loginID, 0);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPGroupDelegation", "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA, 0));
                dataobject.deleteRows("ADMPGroupDelegation", deleteCriteria);
                Hashtable includeExculdeObjects = ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationDetails(groupIdList);
                addHDTGroupDelegationGroupData((HashMap) includeExculdeObjects.get("INCLUDE_GROUP"), (HashMap) includeExculdeObjects.get("EXCLUDE_GROUP"),
                                                loginID, dataobject);
                ArrayList<String> configuredDomains = new ArrayList<>();
                for (Long groupID : groupIdList) {
                    ArrayList<String> configuredDomainsList = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(groupID);
                    for (int i = 0; i < configuredDomainsList.size(); i++) {
                        if (!configuredDomains.contains(configuredDomainsList.get(i))) {
                            configuredDomains.add(configuredDomainsList.get(i));
                        }
                    }
                }
                String layoutsJSONString = FcTemplateAuthorization.getAllAuthorizedLayoutsForADMPGroup(StrUtil.getLongArray(groupIdList), configuredDomains, rb);
                String[] configuredDomainsStr = new String[configuredDomains.size()];
                configuredDomainsStr = configuredDomains.toArray(configuredDomainsStr);
                updateTemplateForTechGroupData(layoutsJSONString, loginID, dataobject, configuredDomainsStr);
                ArrayList<String> orchestrationTemplateList = new ArrayList<>();
                int i = 0;
                for (Long groupID : groupIdList) {
                    orchestrationTemplateList.add(FcTemplateAuthorization.getAllAuthorizedTemplatesForADMPGroup(groupID, rb));
                    TechnicianHandler.updateOrchestrationTemplateSelection(loginID, (new JSONObject(orchestrationTemplateList.get(i))), DelegationUtil.GROUP_DATA, dataobject);
                    i++;
                }
                Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(StrUtil.getLongArray(groupIdList), "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap",
                                                                               "GROUP_ID", false, "Group", true);
                Boolean isAllFileServerSelected = (Boolean) fileServerListHash.get("isAllSelected");
                ArrayList<Properties> fileAndDfsServerPropList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
                ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
                ArrayList<Properties> dfsServerPropList = new ArrayList<Properties>();
                for (Properties prop : fileAndDfsServerPropList) {
                    boolean isDfs = (boolean) prop.get("isdfs");
                    if (isDfs) {
                        dfsServerPropList.add(prop);
                    } else {
                        fileServerPropList.add(prop);
                    }
                }
                TechnicianHandler.updateFileServer(loginID, isAllFileServerSelected, fileServerPropList, dfsServerPropList, dataobject, DelegationUtil.GROUP_DATA);
                // Only this path refreshes the share list from the groups. The OU-based path in
                // updateGroupDataForHDT does not call updateShareList.
                TechnicianHandler.updateShareList(loginID, StrUtil.getLongArray(groupIdList), dataobject, DelegationUtil.GROUP_DATA);
                Hashtable waadAccountsVsDetails = TechnicianHandler.getWaadAccountsVsDetails(HelpdeskUtil.getWAADAccountDetails(StrUtil.getLongArray(groupIdList), "Group", false));
                TechnicianHandler.updateWaadAccountsAndLicenses(loginID, waadAccountsVsDetails, dataobject, DelegationUtil.GROUP_DATA, "User");
                TechnicianHandler.updateAdvancedSettings(groupIdList, loginID, dataobject);
            } else {
                logger.log(Level.INFO, "No DelegatedGroups available for loginID::" + loginID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to add OU Data based on delegated groups.
     * 
     * @param loginID
     * @param ouList
     * @param domainName
     * @param dataobject
     */
    public static void addHDTOUMappingGroupData(Long loginID, ArrayList<String> ouList, String domainName, DataObject dataobject) {
        // Fixes the type to GROUP_DATA.
        addHDTOUMappingData(loginID, ouList, domainName, dataobject, DelegationUtil.GROUP_DATA);
    }

    /**
     * Method to add OU Result data.
     * 
     * @param loginID
     * @param ouList
     * @param domainName
     * @param dataobject
     */
    public static void addHDTOUMappingResultData(Long loginID, ArrayList<String> ouList, String domainName, DataObject dataobject) {
        // Fixes the type to RESULT_DATA. updateHDTOUMappingResultData calls this after it has
        // merged the OU lists.
        addHDTOUMappingData(loginID, ouList, domainName, dataobject, DelegationUtil.RESULT_DATA);
    }

    /**
     * Method to add OU Data for HDT technician to ADMP
     * 
     * @param loginID
     * @param ouList
     * @param domainName
     * @param dataobject
     * @param typeOfData
     */
    public static void addHDTOUMappingData(Long loginID, ArrayList<String> ouList, String domainName, DataObject dataobject, Integer typeOfData) {
        // Appends one row per OU distinguished name and resolves its GUID through OUUtil for the
        // given domain. A null or empty list adds nothing. No existing rows are deleted here, so
        // callers clear the table first. An exception on one OU stops the loop, and the rows
        // already added stay.
        try {
            if (ouList != null && ouList.size() > 0) {
                for (int i = 0; i < ouList.size(); i++) {
                    Row row = new Row("ADMPUsersOUMapping");
                    row.set("LOGIN_ID", loginID);
                    row.set("OBJECT_GUID", OUUtil.getOUGUIDFromDN(ouList.get(i), domainName));
                    row.set("OU_DISTINGUISHED_NAME", ouList.get(i));
                    row.set("DOMAIN_NAME", domainName);
                    row.set("TYPE_OF_DATA", typeOfData);
                    dataobject.addRow(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to add Exclude OU Mapping Data for HDT technician to ADMP
     * 
     * @param loginID
     * @param domainVsOUMapping
     * @param dataobject
     * @param typeOfData
     */
    public static void addHDTExcludeOUMappingData(Long loginID, Hashtable domainVsOUMapping, DataObject dataobject, Integer typeOfData) {
        // The input maps a domain to a list of lists of OU distinguished names. The outer list
        // position becomes ROLE_OU_MAPPING_ID. Rows are only appended, so the caller must clear
        // old rows when needed.
        try {
            Enumeration itr = domainVsOUMapping.keys();
            while (itr.hasMoreElements()) {
                String domainName = (String) itr.nextElement();
                ArrayList ouList = (ArrayList) domainVsOUMapping.get(domainName);
                if (ouList != null && ouList.size() > 0) {
                    // Numbering restarts at 1 for each domain. For example, d1 -> [[ou1, ou2],
                    // [ou3]] gives rows (ou1, 1), (ou2, 1) and (ou3, 2).
                    Long mappingId = 1L;
                    for (int i = 0; i < ouList.size(); i++) {
                        ArrayList rowList = (ArrayList) ouList.get(i);
                        for (int j = 0; j < rowList.size(); j++) {
                            Row row = new Row("ADMPUsersExcludeOUMapping");
                            row.set("LOGIN_ID", loginID);
                            row.set("OU_DISTINGUISHED_NAME", (String) rowList.get(j));
                            row.set("DOMAIN_NAME", domainName);
                            row.set("TYPE_OF_DATA", typeOfData);
                            row.set("ROLE_OU_MAPPING_ID", mappingId);
                            dataobject.addRow(row);
                        }
                        // The id still advances for an empty inner list. A list [[], [ou3]]
                        // therefore writes ou3 with id 2, which keeps the positions that
                        // updateHDTExcludeOUMappingResultData pads out.
                        mappingId++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to add Exclude Child OU Mapping Data for HDT technician to ADMP
     * 
     * @param loginID
     * @param domainVsOUMapping
     * @param dataobject
     * @param typeOfData
     */
    public static void addHDTExclChildOUMappingData(Long loginID, Hashtable domainVsOUMapping, DataObject dataobject, Integer typeOfData) {
        try {
            // Unlike the exclude-OU method, this clears this login's rows of the given type itself
            // before adding. Callers that also delete beforehand do no harm.
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "LOGIN_ID"), loginID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "TYPE_OF_DATA"), typeOfData, 0));
            dataobject.deleteRows("ADMPUsersExclChildMapping", criteria);
            Enumeration itr = domainVsOUMapping.keys();
            while (itr.hasMoreElements()) {
                String domainName = (String) itr.nextElement();
                ArrayList ouList = (ArrayList) domainVsOUMapping.get(domainName);
                if (ouList != null && ouList.size() > 0) {
                    // The input maps a domain to a list of Boolean flags, and each flag gets the
                    // next id from 1. For example, d1 -> [true, false] gives rows (true, 1) and
                    // (false, 2).
                    Long mappingId = 1L;
                    for (int i = 0; i < ouList.size(); i++) {
                        Row row = new Row("ADMPUsersExclChildMapping");
                        row.set("LOGIN_ID", loginID);
                        row.set("IS_EXCLUDE_CHILD_OU", ((Boolean) ouList.get(i)).booleanValue());
                        row.set("DOMAIN_NAME", domainName);
                        row.set("TYPE_OF_DATA", typeOfData);
                        row.set("ROLE_OU_MAPPING_ID", mappingId);
                        dataobject.addRow(row);
                        mappingId++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to add Group Data to ADMPGroupDelegation table
     * 
     * @param includeGroupsMap
     * @param excludeGroupsMap
     * @param loginId
     * @param dataObject
     * @throws Exception
     */
    private static void addHDTGroupDelegationGroupData(HashMap includeGroupsMap, HashMap excludeGroupsMap, Long loginId, DataObject dataObject) throws Exception {
        // Fixes the type to GROUP_DATA. It throws on a null map, which the calling method's catch
        // then handles.
        addHDTGroupDelegationData(includeGroupsMap, excludeGroupsMap, loginId, dataObject, DelegationUtil.GROUP_DATA);
    }

    /**
     * Method to add Result Data to ADMPGroupDelegation table
     * 
     * @param includeGroupsMap
     * @param excludeGroupsMap
     * @param loginId
     * @param dataObject
     * @throws Exception
     */
    private static void addHDTGroupDelegationResultData(HashMap includeGroupsMap, HashMap excludeGroupsMap, Long loginId, DataObject dataObject) throws Exception {
        addHDTGroupDelegationData(includeGroupsMap, excludeGroupsMap, loginId, dataObject, DelegationUtil.RESULT_DATA);
    }

    /**
     * Method to add Group Delegation Data to ADMPGroupDelegation table
     * 
     * @param includeGroupsMap
     * @param excludeGroupsMap
     * @param loginId
     * @param dataObject
     * @param typeOfData
     * @throws Exception
     */
    private static void addHDTGroupDelegationData(HashMap includeGroupsMap, HashMap excludeGroupsMap, Long loginId, DataObject dataObject, Integer typeOfData) throws Exception {
        // Both maps key a list of objects by object class, and each object is a HashMap with
        // DISTINGUISHED_NAME and NAME. Exclude rows are added before include rows, and each row
        // records its INCLUDE_TYPE. A null map or list raises an exception that this method passes
        // up to its caller.
        Set excludeObjectClassSet = excludeGroupsMap.keySet();
        Iterator iterator = excludeObjectClassSet.iterator();
        while (iterator.hasNext()) {
            String objectClass = (String) iterator.next();
            ArrayList objectsList = (ArrayList) excludeGroupsMap.get(objectClass);
            for (Object object : objectsList) {
                HashMap objectMap = (HashMap) object;
                String dnString = (String) objectMap.get("DISTINGUISHED_NAME");
                String dispString = (String) objectMap.get("NAME");
                Row row = new Row("ADMPGroupDelegation");
                row.set("LOGIN_ID", loginId);
                row.set("DISTINGUISHED_NAME", dnString);
                row.set("NAME", dispString);
                row.set("OBJECT_CLASS", objectClass);
                row.set("INCLUDE_TYPE", "EXCLUDE");
                row.set("TYPE_OF_DATA", typeOfData);
                dataObject.addRow(row);
            }
        }

        Set includeObjectClassSet = includeGroupsMap.keySet();
        Iterator iterator1 = includeObjectClassSet.iterator();
        while (iterator1.hasNext()) {
            String objectClass = (String) iterator1.next();
            ArrayList objectsList = (ArrayList) includeGroupsMap.get(objectClass);
            for (Object object : objectsList) {
                HashMap objectMap = (HashMap) object;
                String dnString = (String) objectMap.get("DISTINGUISHED_NAME");
                String dispString = (String) objectMap.get("NAME");
                Row row = new Row("ADMPGroupDelegation");
                row.set("LOGIN_ID", loginId);
                row.set("DISTINGUISHED_NAME", dnString);
                row.set("NAME", dispString);
                row.set("OBJECT_CLASS", objectClass);
                row.set("INCLUDE_TYPE", "INCLUDE");
                row.set("TYPE_OF_DATA", typeOfData);
                dataObject.addRow(row);
            }
        }
    }

    /**
     * Method to update Layout Data of the HDT as group data.
     * 
     * @param templateDetails
     * @param loginId
     * @param dataObject
     * @param configuredDomainName
     */
    public static HashMap updateTemplateForTechGroupData(String templateDetails, Long loginId, DataObject dataObject, String[] configuredDomainName) throws Exception {
        // Only fixes the data type. The layout rows themselves are written by
        // TechnicianHandler.updateTemplateForTech, whose HashMap result is passed back unchanged.
        return TechnicianHandler.updateTemplateForTech(templateDetails, loginId, dataObject, configuredDomainName, DelegationUtil.GROUP_DATA);
    }

    /**
     * Update result data for given loginId.
     * 
     * @param loginId
     */
    public static void updateResultDataOfHDT(Long loginId) {
        try {
            // Rebuilds every result table for one login from its user and group rows, then
            // persists once. After that it checks the forced-out status and refreshes workflow
            // board membership. Any exception is printed, and the later steps are skipped.
            DataObject dataObject = getDataObjectForUserUpdate(loginId, DelegationUtil.RESULT_DATA);
            // WAAD accounts are rebuilt first because their details are needed by the role steps
            // below, which pass them to the OMP help desk technician update.
            Hashtable waadAccountsVsDetails = updateHDTWaadAccountsMappingResultData(loginId, dataObject);
            // Uses the same flag and licence test as updateHDTByDelegatedGroups, so result data is
            // built in the same form as the group data was written.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && LicenseMgr.getInstance().isModuleLicensed("AddOus")) {
                updateHDTRoleOUMappingResultData(loginId, dataObject, waadAccountsVsDetails);
                updateHDTExcludeOUMappingResultData(loginId, dataObject);
                updateHDTExclChildOUMappingResultData(loginId, dataObject);
            } else {
                updateHDTRoleMappingResultData(loginId, dataObject, waadAccountsVsDetails);
                updateHDTOUMappingResultData(loginId, dataObject);
            }
            updateHDTGroupDelegationResultData(loginId, dataObject);
            updateHDTLayoutMappingResultData(loginId, dataObject);
            updateHDTFileServerMappingResultData(loginId, dataObject);
            updateHDTShareMappingResultData(loginId, dataObject);
            updateHDTAdvancedSettingsResultData(loginId, dataObject);

            // The persist must come before checkAndUpdateForcedOut, which reads
            // ADMPUsersRoleMapping from the database to decide whether the technician still has
            // any roles.
            CommonUtil.getPersistence().update(dataObject);

            checkAndUpdateForcedOut(loginId);
            // The policy id for the login leads to the workflow board ids, and the login is then
            // set as a member of those boards.
            JSONArray boardIds = WorkflowGroupHandler.getBoardIds(WorkflowGroupHandler.getPolicyIdForLoginId(loginId.longValue()));
            WorkFlowUserHandler.updateBoardMembersForPolicy(loginId, boardIds);
            logger.log(Level.INFO, "Resultdata updated for loginID:" + loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update shares.
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTShareMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Result share rows are cleared in the caller's DataObject. They are rebuilt from the
            // database rows whose type is not result data.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersShareMap", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersShareMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersShareMap", deleteCriteria);
            SelectQuery fsQuery = new SelectQueryImpl(Table.getTable("ADMPUsersShareMap"));
            fsQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersShareMap", "LOGIN_ID"), loginId, 0);
            // Selects all of this login's rows except result rows, so user and group share rows
            // are merged.
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersShareMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            fsQuery.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(fsQuery);
            Row r = null;
            Iterator it = dataObj.getRows("ADMPUsersShareMap");
            ArrayList<String> shareList = new ArrayList<>();
            while (it.hasNext()) {
                r = (Row) it.next();
                String objectGuid = (String) r.get("OBJECT_GUID");
                String share = (String) r.get("SHARE_PATH");
                // Duplicates are removed by SHARE_PATH alone, and the first row seen for a path
                // gives its OBJECT_GUID. For example, user and group rows both holding path P with
                // GUIDs g1 and g2 give one result row (P, g1) if the user row comes first.
                if(!shareList.contains(share)) {
                    shareList.add(share);
                    Row row = new Row("ADMPUsersShareMap");
                    row.set("LOGIN_ID", loginId);
                    row.set("OBJECT_GUID", objectGuid);
                    row.set("SHARE_PATH", share);
                    row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
                    dataObjectForUpdate.addRow(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateHDTAdvancedSettingsResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Result settings are cleared and then rebuilt from every row of this login whose type
            // is not result data.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersAdvancedSettings", deleteCriteria);
            SelectQuery settingsQuery = new SelectQueryImpl(Table.getTable("ADMPUsersAdvancedSettings"));
            settingsQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            settingsQuery.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(settingsQuery);
            Row r = null;
            Iterator it = dataObj.getRows("ADMPUsersAdvancedSettings");
            ArrayList<String> shareList = new ArrayList<>();
            // Each source row is copied as is, with no merging by SETTING_NAME. A setting present
            // in both user and group data therefore gives two result rows.
            while (it.hasNext()) {
                r = (Row) it.next();
                Row row = new Row("ADMPUsersAdvancedSettings");
                row.set("LOGIN_ID", loginId);
                row.set("SETTING_NAME", r.get("SETTING_NAME"));
                row.set("SETTING_VAL", r.get("SETTING_VAL"));
                row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
                dataObjectForUpdate.addRow(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Role OU Mapping Result Data
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTRoleOUMappingResultData(Long loginId, DataObject dataObjectForUpdate, Hashtable waadAccountsVsDetails) {
        try {
            // remove returns the DOMAIN_ROLES entry and takes it out of the table. Only the
            // remaining entries reach setRolesForUserWithOUMapping, while the extracted domain
            // roles go to the OMP update.
            Hashtable domainGroupUserRoleOUData = ADMPGroupDelegationUtil.getDomainVsUserAndGroupRoleData(loginId);
            Hashtable domainVsRoleId = (Hashtable) domainGroupUserRoleOUData.remove("DOMAIN_ROLES");
            ArrayList idList = new ArrayList();
            // A one-item list holding the login id takes the place of the group id list that the
            // group-data call passes to setRolesForUserWithOUMapping.
            idList.add(loginId);

            TechnicianHandler.setRolesForUserWithOUMapping(loginId, idList, dataObjectForUpdate, domainGroupUserRoleOUData, DelegationUtil.RESULT_DATA);
            // The OMP help desk technician is updated with the merged domain roles and the WAAD
            // details built earlier in updateResultDataOfHDT.
            OMPIntegrationHandler.updateOMPHelpDeskTechnician(CommonUtil.getUserId(loginId), domainVsRoleId, waadAccountsVsDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove Group data for HDT when roles are removed.
     * 
     * @param loginId
     */
    public static void removeGroupData(Long loginId) {
        try {
            DataObject dataObject = getDataObjectForUserUpdate(loginId, DelegationUtil.GROUP_DATA);
            // Clears only the group role, OU, exclude-OU and exclude-child rows. Layouts, file
            // servers, WAAD and other group rows for this login stay. Any exception is dropped
            // without a log.
            dataObject.deleteRows("ADMPUsersRoleMapping", (Criteria) null);
            dataObject.deleteRows("ADMPUsersOUMapping", (Criteria) null);
            dataObject.deleteRows("ADMPUsersExcludeOUMapping", (Criteria) null);
            dataObject.deleteRows("ADMPUsersExclChildMapping", (Criteria) null);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
        }
    }

    /**
     * Update Role Mapping Result Data
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTRoleMappingResultData(Long loginId, DataObject dataObjectForUpdate, Hashtable waadAccountsVsDetails) {
        try {
            // The criteria is built here but applied only in memory through getRows below. The
            // persistence read itself fetches every row of ADMPUsersRoleMapping.
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
            Iterator it = dataObject.getRows("ADMPUsersRoleMapping", criteria);
            Hashtable domainVsRoleMapping = new Hashtable();
            String appendGroups = "";
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                Long roleId = (Long) row.get("ADMP_ROLE_ID");
                String credential = (String) row.get("USER_CREDENTIAL");
                // This follows the same rule as the group path: the first value is kept unless a
                // later row says "false". For example, "true" then "false" gives "false".
                if (appendGroups.equals("")) {
                    appendGroups = (String) row.get("APPEND_GROUPS");
                } else {
                    if (((String) row.get("APPEND_GROUPS")).equalsIgnoreCase("false")) {
                        appendGroups = (String) row.get("APPEND_GROUPS");
                    }
                }

                // Each domain starts with credential "true" and an empty role list. Rows then add
                // their role ids without duplicates.
                Hashtable hash = (Hashtable) domainVsRoleMapping.get(domainName);
                if (hash == null) {
                    hash = new Hashtable();
                    ArrayList roleIdList = new ArrayList();
                    hash.put("USER_CREDENTIAL", "true");
                    hash.put("ADMP_ROLE_ID", roleIdList);
                    domainVsRoleMapping.put(domainName, hash);
                }

                ArrayList roleIdList = (ArrayList) hash.get("ADMP_ROLE_ID");
                if (!roleIdList.contains(roleId)) {
                    roleIdList.add(roleId);
                }

                // Any single row with credential "false" makes the whole domain "false". For
                // example, rows (d1, role 5, true) and (d1, role 7, false) give d1 -> roles [5, 7]
                // and credential "false".
                if (credential.equalsIgnoreCase("false")) {
                    hash.put("USER_CREDENTIAL", "false");
                }
            }

            // The merged table is split into the two per-domain tables that setRolesForUser
            // expects, the same shape the group-data path builds.
            Enumeration itr = domainVsRoleMapping.keys();
            Hashtable domainVsRoleId = new Hashtable();
            Hashtable domainVsCredential = new Hashtable();
            while (itr.hasMoreElements()) {
                String domainName = (String) itr.nextElement();
                Hashtable prop = (Hashtable) domainVsRoleMapping.get(domainName);
                String credential = (String) prop.get("USER_CREDENTIAL");
                ArrayList roleIdList = (ArrayList) prop.get("ADMP_ROLE_ID");
                domainVsRoleId.put(domainName, roleIdList);
                domainVsCredential.put(domainName, credential);
            }
            TechnicianHandler.setRolesForUser(loginId, domainVsRoleId, appendGroups, domainVsCredential, dataObjectForUpdate, DelegationUtil.RESULT_DATA);
            OMPIntegrationHandler.updateOMPHelpDeskTechnician(CommonUtil.getUserId(loginId), domainVsRoleId, waadAccountsVsDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update OU Mapping Result Data.
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTOUMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Reads this login's OU rows of every type except result data from the database, not
            // from the caller's DataObject.
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersOUMapping", criteria);
            Iterator it = dataObject.getRows("ADMPUsersOUMapping");
            Hashtable domainVsOUMapping = new Hashtable();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String domainName = (String) row.get("DOMAIN_NAME");
                String dnString = (String) row.get("OU_DISTINGUISHED_NAME");
                // Builds one list of distinct OU distinguished names per domain. For example, user
                // rows (d1, A) and group rows (d1, A), (d1, B) give d1 -> [A, B].
                ArrayList ouList = (ArrayList) domainVsOUMapping.get(domainName);
                if (ouList == null) {
                    ouList = new ArrayList();
                    domainVsOUMapping.put(domainName, ouList);
                }
                if (!ouList.contains(dnString)) {
                    ouList.add(dnString);
                }
            }
            // The old result rows are deleted only after the source rows have been read. The
            // deletes act on the caller's DataObject, so they do not touch what was just read.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersOUMapping", deleteCriteria);
            Enumeration itr = domainVsOUMapping.keys();
            while (itr.hasMoreElements()) {
                String domainName = (String) itr.nextElement();
                ArrayList ouList = (ArrayList) domainVsOUMapping.get(domainName);
                // Re-adds each domain's merged list as RESULT_DATA. addHDTOUMappingData looks up
                // each OU's GUID again.
                addHDTOUMappingResultData(loginId, ouList, domainName, dataObjectForUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Exclude OU Mapping Result Data
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTExcludeOUMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Merges exclude-OU rows of all types except result data by ROLE_OU_MAPPING_ID. It
            // keeps, per domain, list position id-1 for each id, then rewrites them as result
            // rows.
            Table baseTable = Table.getTable("ADMPUsersExcludeOUMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("ADMPUsersExcludeOUMapping", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersExcludeOUMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersExcludeOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            CommonUtil.getPersistence().get("ADMPUsersExcludeOUMapping", criteria);

            // The sort is descending, so the first row returned carries the highest
            // ROLE_OU_MAPPING_ID, and that value becomes the loop limit. With no rows the limit
            // stays 0 and the loop does not run.
            SortColumn sortColumn = new SortColumn("ADMPUsersExcludeOUMapping", "ROLE_OU_MAPPING_ID", false);
            query.addSortColumn(sortColumn);

            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Long limit = 0L;
            if (!dataObj.isEmpty()) {
                Row roleRow = dataObj.getFirstRow("ADMPUsersExcludeOUMapping");
                limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
            }
            // The sort is dropped so the per-id queries below return rows unsorted. The query
            // object is reused with a new criteria each time.
            query.removeSortColumn(sortColumn);
            Hashtable domainVsOUMapping = new Hashtable();
            Long role_ou_id = 1L;
            int i = 0;
            // One query is run per id from 1 to the limit. Rows with the same id but different
            // types, such as user and group, fall into the same position.
            while (role_ou_id <= limit) {
                Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPUsersExcludeOUMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                query.setCriteria(crit);
                dataObj = CommonUtil.getPersistence().get(query);
                Row row = null;
                Iterator it = dataObj.getRows("ADMPUsersExcludeOUMapping");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    String domainName = (String) row.get("DOMAIN_NAME");
                    String dnString = (String) row.get("OU_DISTINGUISHED_NAME");
                    ArrayList ouList = (ArrayList) domainVsOUMapping.get(domainName);
                    if (ouList == null) {
                        ouList = new ArrayList();
                        domainVsOUMapping.put(domainName, ouList);
                    }

                    // Pads the domain's list with empty lists so that position i always matches id
                    // i+1. For example, if d1 has rows only for id 2, then at i = 1 one empty list
                    // is added and then [dn], giving [[], [dn]]. The rewrite then gives dn id 2
                    // again.
                    ArrayList rowList = new ArrayList();
                    if (ouList.size() > i) {
                        rowList = (ArrayList) ouList.get(i);
                    } else {
                        for (int j = ouList.size(); j < i; j++) {
                            ouList.add(new ArrayList());
                        }
                        ouList.add(rowList);
                    }

                    // Duplicate names within one id are dropped. User id 1 with ou1 and group id 1
                    // with ou1 and ou2 give [[ou1, ou2]].
                    if (!rowList.contains(dnString)) {
                        rowList.add(dnString);
                    }
                }
                role_ou_id++;
                i++;
            }
            // Old result rows are cleared in the caller's DataObject before
            // addHDTExcludeOUMappingData appends the merged lists. That method does not delete
            // rows itself.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersExcludeOUMapping", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersExcludeOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersExcludeOUMapping", deleteCriteria);
            addHDTExcludeOUMappingData(loginId, domainVsOUMapping, dataObjectForUpdate, DelegationUtil.RESULT_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Exclude Child OU Mapping Result Data
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTExclChildOUMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Uses the same highest-id scan as the exclude-OU method, but collects one Boolean per
            // matching row instead of OU names.
            Table baseTable = Table.getTable("ADMPUsersExclChildMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("ADMPUsersExclChildMapping", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            SortColumn sortColumn = new SortColumn("ADMPUsersExclChildMapping", "ROLE_OU_MAPPING_ID", false);
            query.addSortColumn(sortColumn);

            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Long limit = 0L;
            // With no rows the limit stays 0, so nothing is collected.
            // addHDTExclChildOUMappingData still runs and only deletes.
            if (!dataObject.isEmpty()) {
                Row roleRow = dataObject.getFirstRow("ADMPUsersExclChildMapping");
                limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
            }
            query.removeSortColumn(sortColumn);
            Hashtable domainVsOUMapping = new Hashtable();
            Long role_ou_id = 1L;
            int i = 0;
            while (role_ou_id <= limit) {
                Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                query.setCriteria(crit);
                dataObject = CommonUtil.getPersistence().get(query);
                Row row = null;
                Iterator it = dataObject.getRows("ADMPUsersExclChildMapping");
                // Flags are appended in id order with no padding and no merging by id. When
                // written back they are numbered from 1 per domain. For example, d1 rows (id 1,
                // true), (id 1, false) and (id 2, true) give [true, false, true], stored as ids 1,
                // 2 and 3.
                while (it.hasNext()) {
                    row = (Row) it.next();
                    String domainName = (String) row.get("DOMAIN_NAME");
                    boolean is_exclude_child_ou = (boolean) row.get("IS_EXCLUDE_CHILD_OU");
                    ArrayList ouList = (ArrayList) domainVsOUMapping.get(domainName);
                    if (ouList == null) {
                        ouList = new ArrayList();
                        domainVsOUMapping.put(domainName, ouList);
                    }
                    ouList.add(Boolean.valueOf(is_exclude_child_ou));
                }
                role_ou_id++;
                i++;
            }
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersExclChildMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersExclChildMapping", deleteCriteria);
            addHDTExclChildOUMappingData(loginId, domainVsOUMapping, dataObjectForUpdate, DelegationUtil.RESULT_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update file servers.
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTFileServerMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // The result is "all file servers" when any row of the login whose type is not result
            // data has IS_ALL_SELECTED true. For example, user false and group true give true.
            Criteria criteria = new Criteria(Column.getColumn("ADMPUserAllfileserverMap", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUserAllfileserverMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUserAllfileserverMap", criteria);
            Iterator it = dataObject.getRows("ADMPUserAllfileserverMap");
            Hashtable domainVsOUMapping = new Hashtable();
            Boolean isAllSelected = false;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Boolean isAllSelectedData = (Boolean) row.get("IS_ALL_SELECTED");
                if (isAllSelectedData) {
                    isAllSelected = true;
                }
            }

            Criteria crit = new Criteria(Column.getColumn("ADMPUserAllfileserverMap", "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUserAllfileserverMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            // Each login keeps one result row in this table. It is updated in place if it is
            // already in the caller's DataObject, and added otherwise.
            Row row = dataObjectForUpdate.getRow("ADMPUserAllfileserverMap", crit);
            if (row != null) {
                row.set("IS_ALL_SELECTED", isAllSelected);
                dataObjectForUpdate.updateRow(row);
            } else {
                row = new Row("ADMPUserAllfileserverMap");
                row.set("LOGIN_ID", loginId);
                row.set("IS_ALL_SELECTED", isAllSelected);
                row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
                dataObjectForUpdate.addRow(row);
            }

            // Result file server and DFS rows are always cleared. They are re-added below only
            // when not everything is selected, since an all-selected login keeps no explicit list.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPUsersFileServerMap", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersFileServerMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersFileServerMap", deleteCriteria);

            deleteCriteria = new Criteria(Column.getColumn("ADMPUsersDFSServerMap", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPUsersDFSServerMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPUsersDFSServerMap", deleteCriteria);
            if (!isAllSelected) {
                updateResultDataOfFileAndDfsServer("ADMPUsersFileServerMap", loginId, dataObjectForUpdate);
                updateResultDataOfFileAndDfsServer("ADMPUsersDFSServerMap", loginId, dataObjectForUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update file servers.
     * 
     * @param tabelName
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateResultDataOfFileAndDfsServer(String tabelName, Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Used for both the file server table and the DFS table. It rebuilds result rows as
            // the distinct OBJECT_GUIDs from this login's rows of other types.
            SelectQuery fsQuery = new SelectQueryImpl(Table.getTable(tabelName));
            fsQuery.addSelectColumn(Column.getColumn(null, "*"));
            fsQuery.addSortColumn(new SortColumn(Column.getColumn(tabelName, "TYPE_OF_DATA"), false));
            Criteria crit = new Criteria(Column.getColumn(tabelName, "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn(tabelName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            fsQuery.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(fsQuery);
            Row r = null;
            Iterator it = dataObj.getRows(tabelName);
            ArrayList<String> fsList = new ArrayList<>();
            while (it.hasNext()) {
                r = (Row) it.next();
                String fsGuid = (String) r.get("OBJECT_GUID");
                // Keeps the first occurrence of each GUID. For example, user rows [g1, g2] and
                // group rows [g2, g3] give result rows g1, g2 and g3 in the order read.
                if(!fsList.contains(fsGuid)) {
                    fsList.add(fsGuid);
                }
            }
            
            for(String fsGuid : fsList) {
                Row row = new Row(tabelName);
                row.set("LOGIN_ID", loginId);
                row.set("OBJECT_GUID", fsGuid);
                row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
                dataObjectForUpdate.addRow(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds, per WAAD or G Suite tenant, the merged details from user and group rows: domains,
     * the OU-restriction flag, the IAM app id and, for Office 365 accounts, per-SKU services. It
     * writes them as result data and returns the same table. An exception returns whatever was
     * built so far, and it may be empty.
     */
    public static Hashtable updateHDTWaadAccountsMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        Hashtable waadAccountsVsDetails = new Hashtable();
        try {
            String[] waadAccDelegationTables = new String[] { "ADMPUsersWAADAccountMapping", "ADMPUsersWAADAccDetailsMapping", 
                                          "ADMPUsersWAADLicenseServiceMapping" };
            DataObject dataObj = null;
            // The three tables are read into one DataObject, so the row lookups below can search
            // details and licence rows together with the account rows.
            for (String table : waadAccDelegationTables) {
                SelectQuery waQuery = new SelectQueryImpl(Table.getTable(table));
                waQuery.addSelectColumn(Column.getColumn(null, "*"));
                waQuery.addSortColumn(new SortColumn(Column.getColumn(table, "TYPE_OF_DATA"), false));
                Criteria crit = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, 0);
                crit = crit.and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
                waQuery.setCriteria(crit);
                if (dataObj == null) {
                    dataObj = CommonUtil.getPersistence().get(waQuery);
                } else {
                    dataObj.merge(CommonUtil.getPersistence().get(waQuery));
                }
            }
            Row r = null;
            Iterator it = dataObj.getRows("ADMPUsersWAADAccountMapping");
            Hashtable waadAccountsVsIamAppId = new Hashtable();
            while (it.hasNext()) {
                r = (Row) it.next();
                String waadTenantId = (String) r.get("WAAD_TENANT_ID");
                ArrayList waadAccountsList = O365InfoCache.getInstance().getConfiguredWaadAccounts();
                ArrayList gSuiteAccountsList = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();
                // A specific tenant keeps the IAM_APP_ID from the first row seen for it.
                if (!waadTenantId.equalsIgnoreCase("All Accounts")) {
                    int iamAppId = (int) r.get("IAM_APP_ID");
                    if (!waadAccountsVsIamAppId.containsKey(waadTenantId)) {
                        waadAccountsVsIamAppId.put(waadTenantId, iamAppId);
                    }
                } else {
                    // An "All Accounts" row discards the tenants collected so far and takes every
                    // configured account instead, and the loop stops at once.
                    waadAccountsVsIamAppId.clear();
                    // 3 marks an Office 365 account, 2 a G Suite account
                    for (String waadAccount : (ArrayList<String>) waadAccountsList) {
                        waadAccountsVsIamAppId.put(waadAccount, 3);
                    }
                    for (String waadAccount : (ArrayList<String>) gSuiteAccountsList) {
                        waadAccountsVsIamAppId.put(waadAccount, 2);
                    }
                    break;
                }
            }
            Enumeration e = waadAccountsVsIamAppId.keys();
            while (e.hasMoreElements()) {
                String waadTenantId = (String) e.nextElement();
                int iamAppId = (int) waadAccountsVsIamAppId.get(waadTenantId);
                Hashtable details = new Hashtable();
                Properties waadDomainProps = null;
                // Per the marking above, 3 reads the tenant's Office 365 domain properties, and
                // any other id reads its G Suite details.
                if(iamAppId == 3) {
                    waadDomainProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
                } else {
                    waadDomainProps = (Properties) DomainInfoCache.getInstance().getGSuiteDetails(waadTenantId);
                }
                Criteria waadAccountCrit = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "WAAD_TENANT_ID"), waadTenantId, 0);
                Criteria userDataCrit = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0);
                Criteria groupDataCrit = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA, 0);
                // At most one details row is taken for each of user and group data for this
                // tenant, and both may be absent.
                Row userDataRow = dataObj.getRow("ADMPUsersWAADAccDetailsMapping", waadAccountCrit.and(userDataCrit));
                Row groupDataRow = dataObj.getRow("ADMPUsersWAADAccDetailsMapping", waadAccountCrit.and(groupDataCrit));
                boolean applyOURestriction = false;
                JSONArray waadDomains = new JSONArray();
                boolean allDomainsSelected = false;
                JSONArray userDataWaadDomains = new JSONArray();
                JSONArray groupDataWaadDomains = new JSONArray();
                ArrayList<String> allDomainsList = (ArrayList<String>) waadDomainProps.get("WAAD_DOMAINS");
                if(allDomainsList == null) {
                    allDomainsList = new ArrayList<>();
                }
                details.put("totalDomainCount", allDomainsList.size());
                if (userDataRow != null) {
                    // The OU restriction applies if either the user row or the group row sets it.
                    applyOURestriction = applyOURestriction || (boolean) userDataRow.get("APPLY_OU_RESTRICTION");
                    String userDataDomainsList = (String) userDataRow.get("WAAD_DOMAINS");
                    if (userDataDomainsList.equalsIgnoreCase("All Domains")) {
                        allDomainsSelected = true;
                    } else {
                        userDataWaadDomains = new JSONArray(userDataDomainsList);
                    }
                }
                if (groupDataRow != null) {
                    applyOURestriction = applyOURestriction || (boolean) groupDataRow.get("APPLY_OU_RESTRICTION");
                    String groupDataDomainsList = (String) groupDataRow.get("WAAD_DOMAINS");
                    if (groupDataDomainsList.equalsIgnoreCase("All Domains")) {
                        allDomainsSelected = true;
                    } else {
                        groupDataWaadDomains = new JSONArray(groupDataDomainsList);
                    }
                }
                // "All Domains" in either row selects every domain of the tenant. Otherwise the
                // lists are joined, user domains first. For example, user ["a"] and group ["a",
                // "b"] give ["a", "b"], and an empty user list uses the group list as is.
                if (allDomainsSelected) {
                    for (String waadDomain : allDomainsList) {
                        waadDomains.put(waadDomain);
                    }
                } else {
                    if (userDataWaadDomains.length() == 0) {
                        waadDomains = groupDataWaadDomains;
                    } else {
                        for (int i = 0; i < groupDataWaadDomains.length(); i++) {
                            String groupWaadDomain = groupDataWaadDomains.getString(i);
                            if (!CommonUtil.contains(userDataWaadDomains, groupWaadDomain)) {
                                userDataWaadDomains.put(groupWaadDomain);
                            }
                        }
                        waadDomains = userDataWaadDomains;
                    }
                }
                // waadDomainList is set only when the tenant has known domains and the merged list
                // is not empty. A tenant with none of either has no waadDomainList entry.
                if(allDomainsList.size() > 0 && waadDomains.length() > 0) {
                    details.put("waadDomainList", waadDomains);
                }
                details.put("waadDomainId", (Long) waadDomainProps.get("WAAD_DOMAIN_ID"));
                details.put("iamAppId", iamAppId);
                details.put("applyOURestriction",applyOURestriction);

                if(iamAppId == 3) {
                    Hashtable licenseDetails = new Hashtable();
                    // Licence details are built only for Office 365 tenants whose properties carry
                    // SKU_DETAILS. They are limited to SKUs whose TYPE is "User".
                    JSONArray waadAccSkuDetailsList = (JSONArray) waadDomainProps.get("SKU_DETAILS");
                    if(waadAccSkuDetailsList != null) {
                        waadAccountCrit = new Criteria(Column.getColumn("ADMPUsersWAADLicenseServiceMapping", "WAAD_TENANT_ID"), waadTenantId, 0);
                        // Reuses the criteria names for the licence table: each one matches the
                        // tenant plus user or group data.
                        userDataCrit =  waadAccountCrit.and(new Criteria(Column.getColumn("ADMPUsersWAADLicenseServiceMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                        groupDataCrit = waadAccountCrit.and(new Criteria(Column.getColumn("ADMPUsersWAADLicenseServiceMapping", "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA, 0));
                        for (int i = 0; i < waadAccSkuDetailsList.length(); i++) {
                            JSONObject accountSkuDetails = (JSONObject) waadAccSkuDetailsList.get(i);
                            String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");
                            if(accountSkuDetails.getString("TYPE").equalsIgnoreCase("User")) {
                                String skuId = accountSkuId;
                                // Stored rows are matched on the upper-cased text after the last
                                // colon. For example, an id "x:abc" is matched as "ABC", and an id
                                // with no colon is used as is.
                                if (accountSkuId.lastIndexOf(":") > -1) {
                                    skuId = accountSkuId.substring(accountSkuId.lastIndexOf(":") + 1).toUpperCase();
                                }
                                Criteria accountSkuIdCrit = new Criteria(Column.getColumn("ADMPUsersWAADLicenseServiceMapping", "WAAD_ACC_SKU_ID"), skuId, 0);
                                // A second pattern, the colon plus the SKU id with comparator 11,
                                // is joined by or to the exact match. The lookups below use both.
                                Criteria accountSkuIdCritWithDomains = new Criteria(Column.getColumn("ADMPUsersWAADLicenseServiceMapping", "WAAD_ACC_SKU_ID"), ":" + skuId, 11);
                                accountSkuIdCrit = accountSkuIdCrit.or(accountSkuIdCritWithDomains);
                                Row licUserRow = dataObj.getRow("ADMPUsersWAADLicenseServiceMapping",  accountSkuIdCrit.and(userDataCrit));
                                Row licGroupRow =dataObj.getRow("ADMPUsersWAADLicenseServiceMapping",  accountSkuIdCrit.and(groupDataCrit));
                                JSONArray services = new JSONArray();
                                boolean isAllServicesSelected = false;
                                // "All Services" in either row wins. Otherwise the services are
                                // joined, user first, without duplicates. For example, user ["s1"]
                                // and group ["s1", "s2"] give ["s1", "s2"].
                                if(licUserRow != null) {
                                    String servicesString = (String) licUserRow.get("SERVICES");
                                    if (servicesString.equalsIgnoreCase("All Services")) {
                                        isAllServicesSelected = true;
                                    } else {
                                         services = new JSONArray(servicesString);
                                    }
                                }
                                if(licGroupRow != null) {
                                    String servicesString = (String) licGroupRow.get("SERVICES");
                                    if (servicesString.equalsIgnoreCase("All Services")) {
                                        isAllServicesSelected = true;
                                    } else {
                                        if(services.length() == 0) {
                                            services = new JSONArray(servicesString);
                                        } else {
                                            JSONArray groupServices = new JSONArray(servicesString);
                                            for (int j = 0; j < groupServices.length(); j++) {
                                                String service = groupServices.getString(j);
                                                if (!CommonUtil.contains(services, service)) {
                                                    services.put(service);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (isAllServicesSelected) {
                                    // The licence table is keyed by the full ACCOUNT_SKU_ID, not
                                    // the trimmed id used for the row lookups.
                                    licenseDetails.put(accountSkuId, "All Services");
                                } else {
                                    licenseDetails.put(accountSkuId, services.toString());
                                }
                            }
                        }
                        details.put("licenseDetails", licenseDetails);
                    }
                }
                waadAccountsVsDetails.put(waadTenantId, details);
            }
            // Writes the merged table as RESULT_DATA into the caller's DataObject. The same table
            // is returned for the role steps that follow.
            TechnicianHandler.updateWaadAccountsAndLicenses(loginId, waadAccountsVsDetails, dataObjectForUpdate, DelegationUtil.RESULT_DATA, "User" );
            return waadAccountsVsDetails;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return waadAccountsVsDetails;
    }

    /**
     * Update Group Delegation Result Data
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTGroupDelegationResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // Merges this login's group delegation rows of all types except result data into four
            // distinct lists. They are split by object class, group or organizationalUnit, and by
            // INCLUDE or EXCLUDE.
            ArrayList includeGroupsList = new ArrayList();
            ArrayList includeOUList = new ArrayList();
            ArrayList excludeGroupsList = new ArrayList();
            ArrayList excludeOUList = new ArrayList();
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupDelegation", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPGroupDelegation", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupDelegation", criteria);
            Iterator it = dataObject.getRows("ADMPGroupDelegation");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String objectClass = (String) row.get("OBJECT_CLASS");
                String includeType = (String) row.get("INCLUDE_TYPE");
                HashMap objectMap = new HashMap();
                // Each object is reduced to a HashMap of its name and DN, so contains compares
                // entries by value. The same object in user and group data is kept once.
                objectMap.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME").toString());
                objectMap.put("NAME", row.get("NAME").toString());
                // Classes are compared ignoring case and written back under the exact keys "group"
                // and "organizationalUnit". Rows of any other class are dropped from the result.
                if (objectClass.equalsIgnoreCase("group")) {
                    if (includeType.equalsIgnoreCase("INCLUDE") && !includeGroupsList.contains(objectMap)) {
                        includeGroupsList.add(objectMap);
                    } else if (includeType.equalsIgnoreCase("EXCLUDE") && !excludeGroupsList.contains(objectMap)) {
                        excludeGroupsList.add(objectMap);
                    }
                }else if(objectClass.equalsIgnoreCase("organizationalUnit")){
                    if (includeType.equalsIgnoreCase("INCLUDE") && !includeOUList.contains(objectMap)) {
                        includeOUList.add(objectMap);
                    } else if (includeType.equalsIgnoreCase("EXCLUDE") && !excludeOUList.contains(objectMap)) {
                        excludeOUList.add(objectMap);
                    }
                }
            }

            // Empty lists are left out of the maps, so addHDTGroupDelegationData adds no rows for
            // them.
            HashMap includeGroupsMap = new HashMap();
            if(!includeGroupsList.isEmpty()){
                includeGroupsMap.put("group", includeGroupsList);
            }
            if (!includeOUList.isEmpty()) {
                includeGroupsMap.put("organizationalUnit", includeOUList);
            }
            
            HashMap excludeGroupsMap = new HashMap();
            if(!excludeGroupsList.isEmpty()){
                excludeGroupsMap.put("group", excludeGroupsList);
            }
            if (!excludeOUList.isEmpty()) {
                excludeGroupsMap.put("organizationalUnit", excludeOUList);
            }


            // Old result rows are cleared in the caller's DataObject before the merged include and
            // exclude rows are added.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupDelegation", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPGroupDelegation", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("ADMPGroupDelegation", deleteCriteria);
            addHDTGroupDelegationResultData(includeGroupsMap, excludeGroupsMap, loginId, dataObjectForUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Layout Result Data
     * 
     * @param loginId
     * @param dataObjectForUpdate
     */
    public static void updateHDTLayoutMappingResultData(Long loginId, DataObject dataObjectForUpdate) {
        try {
            // First pass: for each template category, IS_ALL_SELECTED is true if any row of the
            // login whose type is not result data has it true. The first value seen is kept, and
            // only a true value replaces it.
            Hashtable layoutTable = new Hashtable();
            Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
            Iterator it = dataObject.getRows("FcHDTtoAllLayoutMapping", criteria);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
                boolean isAllSelected = (boolean) row.get("IS_ALL_SELECTED");
                if (layoutTable.get(templateCategoryId) == null) {
                    layoutTable.put(templateCategoryId, isAllSelected);
                } else {
                    if (isAllSelected) {
                        layoutTable.put(templateCategoryId, isAllSelected);
                    }
                }
            }

            Enumeration itr = layoutTable.keys();
            // With no source categories at all, every result row of the all-layout table for this
            // login is deleted.
            if (!itr.hasMoreElements()) {
                Criteria crit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0);
                crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                dataObjectForUpdate.deleteRows("FcHDTtoAllLayoutMapping", crit);
            }
            while (itr.hasMoreElements()) {
                Long templateCategoryId = (Long) itr.nextElement();
                boolean isAllSelected = (boolean) layoutTable.get(templateCategoryId);
                Criteria crit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0);
                crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
                crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                // A category's result row is updated in place if it is already in the caller's
                // DataObject, and added otherwise.
                Row row = dataObjectForUpdate.getRow("FcHDTtoAllLayoutMapping", crit);
                if (row != null) {
                    row.set("IS_ALL_SELECTED", isAllSelected);
                    dataObjectForUpdate.updateRow(row);
                } else {
                    row = new Row("FcHDTtoAllLayoutMapping");
                    row.set("LOGIN_ID", loginId);
                    row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                    row.set("IS_ALL_SELECTED", isAllSelected);
                    row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
                    dataObjectForUpdate.addRow(row);
                }

            }
            layoutTable = new Hashtable();

            // Second pass: collects the distinct layouts of each category and picks default
            // layouts per domain. The rows are sorted by TYPE_OF_DATA in descending order.
            SelectQuery layoutQuery = new SelectQueryImpl(Table.getTable("FcHDTtoLayoutMapping"));
            layoutQuery.addSelectColumn(Column.getColumn(null, "*"));
            layoutQuery.addSortColumn(new SortColumn(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), false));
            Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            layoutQuery.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(layoutQuery);

            Row r = null;
            it = dataObj.getRows("FcHDTtoLayoutMapping");
            while (it.hasNext()) {
                r = (Row) it.next();
                Long templateCategoryId = (Long) r.get("TEMPLATE_CATEGORY_ID");
                Long layoutId = (Long) r.get("LAYOUT_ID");
                boolean isDefaultLayout = (boolean) r.get("IS_DEFAULT_LAYOUT");
                Integer typeOfData = (Integer) r.get("TYPE_OF_DATA");
                String domainName = (String) r.get("DOMAIN_NAME");
                // Per category: LAYOUT_LIST holds the distinct layout ids, DEFAULT_LAYOUT_DOMAIN
                // maps a domain to its default layout, and DEFAULT_LAYOUT maps a layout to its
                // domain. "-1" stands for a default with no domain.
                Hashtable hash = (Hashtable) layoutTable.get(templateCategoryId);
                if (hash == null) {
                    hash = new Hashtable();
                    ArrayList layoutList = new ArrayList();
                    hash.put("LAYOUT_LIST", layoutList);
                    hash.put("DEFAULT_LAYOUT", new Hashtable());
                    hash.put("DEFAULT_LAYOUT_DOMAIN", new Hashtable());
                    layoutTable.put(templateCategoryId, hash);
                }

                // A default row is used if there is no domainless default yet or the row is user
                // data. Inside that, it needs no domain, or a domain without a default, or user
                // data. For example, group default 10 for d1 and user default 20 for d1 leave 20
                // as d1's default in either order.
                if (isDefaultLayout) {
                    if ((((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get("-1") == null) || typeOfData.equals(DelegationUtil.USER_DATA)) {
                        if ((domainName == null || domainName.equals("")) || (((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get(domainName) == null) || typeOfData.equals(DelegationUtil.USER_DATA)) {
                            // A default with no domain becomes "-1" and resets both tables, so it
                            // replaces every per-domain default gathered so far in this category.
                            if (domainName == null || domainName.equals("")) {
                                domainName = "-1";
                                hash.put("DEFAULT_LAYOUT_DOMAIN", new Hashtable());
                                hash.put("DEFAULT_LAYOUT", new Hashtable());
                            }
                            if (((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get(domainName) != null) {
                                Long id = (Long) ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get(domainName);
                                ((Hashtable) hash.get("DEFAULT_LAYOUT")).remove(id);
                            }
                            // A user-data default for a named domain also takes the domainless
                            // default's layout out of DEFAULT_LAYOUT, so that layout is written as
                            // non-default.
                            if (typeOfData.equals(DelegationUtil.USER_DATA)) {
                                if (!domainName.equals("-1")) {
                                    if (((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get("-1") != null) {
                                        Long id = (Long) ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get("-1");
                                        ((Hashtable) hash.get("DEFAULT_LAYOUT")).remove(id);
                                    }
                                }
                            }
                            ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).put(domainName, layoutId);
                            ((Hashtable) hash.get("DEFAULT_LAYOUT")).put(layoutId, domainName);
                        }
                    }
                }
                // Every layout, default or not, goes into the category's distinct list that is
                // written below.
                ArrayList layoutList = (ArrayList) hash.get("LAYOUT_LIST");
                if (!layoutList.contains(layoutId)) {
                    layoutList.add(layoutId);
                }
            }
            // Old result layout rows are cleared only after the source rows have been read, and
            // then the merged rows are added.
            Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            dataObjectForUpdate.deleteRows("FcHDTtoLayoutMapping", deleteCriteria);
            itr = layoutTable.keys();
            while (itr.hasMoreElements()) {
                Long templateCategoryId = (Long) itr.nextElement();
                Hashtable hash = (Hashtable) layoutTable.get(templateCategoryId);
                ArrayList layoutList = (ArrayList) hash.get("LAYOUT_LIST");
                for (int i = 0; i < layoutList.size(); i++) {
                    Long layoutId = (Long) layoutList.get(i);
                    Row row = new Row("FcHDTtoLayoutMapping");
                    row.set("LOGIN_ID", loginId);
                    row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                    row.set("LAYOUT_ID", layoutId);
                    // Layouts found in DEFAULT_LAYOUT are written as default with their domain,
                    // and "-1" is written as a null domain. All others are written as non-default.
                    if (((Hashtable) hash.get("DEFAULT_LAYOUT")).get(layoutId) != null) {
                        row.set("IS_DEFAULT_LAYOUT", true);
                        String domainName = (String) ((Hashtable) hash.get("DEFAULT_LAYOUT")).get(layoutId);
                        if (domainName.equals("-1")) {
                            row.set("DOMAIN_NAME", null);
                        } else {
                            row.set("DOMAIN_NAME", domainName);
                        }
                    } else {
                        row.set("IS_DEFAULT_LAYOUT", false);
                    }
                    row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
                    dataObjectForUpdate.addRow(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces out the technician when no role mapping exists, or re-enables a forced out technician.
     * 
     * @param loginID
     * @return true if the status was updated to active.
     */
    public static Boolean checkAndUpdateForcedOut(Long loginID) {
        // Passes isAuthCheck false, so a forced-out technician is re-enabled only if their
        // directory account is active.
        return checkAndUpdateForcedOut(loginID, false);
    }

    /**
     * Forces out the technician when no role mapping exists, or re-enables a forced out technician.
     * 
     * @param loginID
     * @param isAuthCheck
     * @return true if the status was updated to active.
     */
    public static Boolean checkAndUpdateForcedOut(Long loginID, Boolean isAuthCheck) {
        // Returns true only when a FORCEDOUT technician with role rows is re-enabled. A technician
        // without role rows is forced out unless DEACTIVATED. Any exception is printed and false
        // is returned.
        Boolean isEnabled = false;
        logger.log(Level.INFO, "HDT status changed to FORCEDOUT");
        try {
            logger.log(Level.INFO, "HDT status changed to FORCEDOUT");
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The role mapping join uses type 1 and the account joins use type 2. The role mapping
            // row can be missing, which is checked below, while the account status row is read as
            // if present.
            Join join = new Join("AaaLogin", "ADMPUsersRoleMapping", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
            query.addJoin(join);
            join = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
            query.addJoin(join);
            join = new Join("AaaAccount", "AaaAccountStatus", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2);
            query.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = null;
            row = dataObject.getRow("ADMPUsersRoleMapping");
            // No role mapping row of any type means the technician has no delegation left, so the
            // account is forced out unless it is already DEACTIVATED.
            if (row == null) {
                Row r = dataObject.getRow("AaaAccountStatus");
                if (!((String) r.get("STATUS")).equalsIgnoreCase("DEACTIVATED")) {
                    HelpdeskUtil.forcedOutHDT(loginID);
                    logger.log(Level.INFO, "HDT status changed to FORCEDOUT");
                }
            } else {
                row = dataObject.getRow("AaaAccountStatus");
                String status = (String) row.get("STATUS");
                Row row1 = dataObject.getRow("AaaLogin");
                String name = (String) row1.get("NAME");
                if (status.equalsIgnoreCase("FORCEDOUT")) {
                    String domainName = null;
                    // The local authentication domain name is used as is. Other names are mapped
                    // to their DOMAIN_NAME through DomainUtil before the account check.
                    if (row1.get("DOMAINNAME").toString().equalsIgnoreCase("ADManager Plus Authentication")) {
                        domainName = "ADManager Plus Authentication";
                    } else {
                        Properties domainPros = DomainUtil.getDomainDetails((String) row1.get("DOMAINNAME"));
                        domainName = domainPros.getProperty("DOMAIN_NAME");
                    }
                    // isAuthCheck true re-enables the technician without checking whether the
                    // directory account is active.
                    if ((HelpdeskUtil.isHDTADAccActive(name, domainName)) || isAuthCheck) {
                        HelpdeskUtil.enableHDT(new String[] { loginID.toString() });
                        isEnabled = true;
                        logger.log(Level.INFO, "HDT status changed from FORCEDOUT to ACTIVE");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    public static ArrayList getDirectUsers() {
        ArrayList directUsersList = new ArrayList();
        try {
            // Returns each login id with at least one USER_DATA role row once, in the order first
            // read. An exception gives the list built so far.
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", crit);
            if (!dataObj.isEmpty()) {
                Row r = null;
                Iterator it = dataObj.getRows("ADMPUsersRoleMapping");
                while (it.hasNext()) {
                    r = (Row) it.next();
                    Long loginId = (Long) r.get("LOGIN_ID");
                    if (!directUsersList.contains(loginId)) {
                        directUsersList.add(loginId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directUsersList;
    }

    /* Method used to check if the given user is a direct user or not */
    public static Boolean isDirectUser(Long loginID) {
        Boolean isDirectUser = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, 0));
            // Reads the whole role mapping table from cached persistence and applies the login and
            // USER_DATA criteria in memory. Any exception returns false.
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADMPUsersRoleMapping", crit);
                if(row != null){
                    isDirectUser = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDirectUser;
    }

    /**
     * Queues a refresh with no dashboard tracking and no DB sync.
     */
    public void updateGroupAndResultData(Long loginID, AdventNetResourceBundle rb) {
        updateGroupAndResultData(loginID, rb, false);
    }

    public void updateGroupAndResultData(Long loginID, AdventNetResourceBundle rb, boolean updateDashBoards) {
        updateGroupAndResultData(loginID, rb, updateDashBoards, false, "");
    }

    /**
     * Queues an Action on the pool and returns without waiting. DB sync runs only when runDBSync
     * is true and syncType is not empty, so the shorter overloads never sync.
     */
    public void updateGroupAndResultData(Long loginID, AdventNetResourceBundle rb, boolean updateDashBoards, boolean runDBSync, String syncType) {
        Action action = new Action(loginID, rb, updateDashBoards, runDBSync, syncType);
        try {
            if (updateDashBoards) {
                // "started" is written before the task is queued. The worker may set "completed"
                // before execute returns, and writing "started" afterwards could overwrite it.
                dashboardUpdatedHDTs.put(loginID, "started");
            }
            tpe.execute(action);
            logger.log(Level.INFO, "New Request Added. ThreadPoolExecutor::" + tpe);
        } catch (Exception e) {
            // A rejected task is logged and dropped. Its dashboard entry stays "started", so
            // toBeUpdatedHDTExists keeps returning true for it.
            logger.log(Level.INFO, "MaximumPoolSize reached. ThreadPoolExecutor::" + tpe);
            e.printStackTrace();
        }
    }

    public void updateHDTDashboardStatus(Long loginID) {
        // Marks the login's dashboard refresh as handled, which removes it from both the pending
        // check and the completed list.
        dashboardUpdatedHDTs.put(loginID, "closed");
    }

    /**
     * True while any login's state is not "closed", that is, while it is "started" or "completed".
     */
    public boolean toBeUpdatedHDTExists() throws Exception {
        Enumeration e = dashboardUpdatedHDTs.keys();
        while (e.hasMoreElements()) {
            Long loginID = (Long) e.nextElement();
            String status = dashboardUpdatedHDTs.get(loginID);
            if (!status.equalsIgnoreCase("closed")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the logins whose refresh finished but whose dashboard has not been marked "closed"
     * yet.
     */
    public ArrayList toBeUpdatedHDTLoginIds() throws Exception  {
        ArrayList loginIDs = new ArrayList();
        Enumeration e = dashboardUpdatedHDTs.keys();
        while (e.hasMoreElements()) {
            Long loginID = (Long) e.nextElement();
            String status = dashboardUpdatedHDTs.get(loginID);
            if (status.equalsIgnoreCase("completed")) {
                loginIDs.add(loginID);
            }
        }
        return loginIDs;
    }

    /**
     * Runs the same work as a queued task, but on the calling thread with no dashboard tracking or
     * DB sync. The call returns once the refresh and any fallback are done.
     */
    public void updateTechnicianData(Long loginID, AdventNetResourceBundle rb) {
        logger.log(Level.INFO, "Updating Group and Result Data for login id::" + loginID);
        try {
            Action action = new Action(loginID, rb);
            action.run();
            logger.log(Level.INFO, "Update completed for login id::" + loginID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pool task for one login. Although it extends Thread, the pool and updateTechnicianData call
     * run directly, so the work happens on a pool worker or on the caller's thread.
     */
    protected class Action extends Thread {

        Long loginID;

        AdventNetResourceBundle rb;
        
        boolean updateDashBoards;
        
        boolean runDBSync;
        
        String syncType;

        public Action(Long loginID, AdventNetResourceBundle rb) {
            this.rb = rb;
            this.loginID = loginID;
            this.updateDashBoards = false;
            this.runDBSync = false;
            this.syncType = "";
            super.setName("TechnicianDataHandlerThread");
        }

        public Action(Long loginID, AdventNetResourceBundle rb, boolean updateDashBoards) {
            this.rb = rb;
            this.loginID = loginID;
            this.updateDashBoards = updateDashBoards;
            this.runDBSync = false;
            this.syncType = "";
            super.setName("TechnicianDataHandlerThread2");
        }
        
        public Action(Long loginID, AdventNetResourceBundle rb, boolean updateDashBoards, boolean runDBSync, String syncType) {
            this.rb = rb;
            this.loginID = loginID;
            this.updateDashBoards = updateDashBoards;
            this.runDBSync = runDBSync;
            this.syncType = syncType;
            super.setName("TechnicianDataHandlerThread1");
        }

        /**
         * Asks ADMPGroupAuthenticator to recompute the group and result data outside a login, then
         * optionally runs DB sync for the account row. On any exception it clears the login's
         * group data and rebuilds the result data from what remains.
         */
        @Override
        public void run() {
            try {
                ADMPGroupAuthenticator groupAuthenticator = new ADMPGroupAuthenticator(loginID, rb);
                groupAuthenticator.setTechnicianUpdate();
                groupAuthenticator.setIsLogin(false);
                groupAuthenticator.updateGroupAndResultData();
                if(runDBSync && !syncType.equals("")){
                    Row userRow = TechnicianHandler.getAccountRow(loginID.toString());
                    logger.log(Level.INFO, "Running DBSync for Login ID : " + loginID);
                    DBSyncHandler.runDBSync(userRow, syncType);
                }
                if (updateDashBoards) {
                    // "completed" is written only after a successful run. On failure the entry
                    // stays "started".
                    dashboardUpdatedHDTs.put(loginID, "completed");
                }
            } catch (Exception e) {
                // The group rows are removed first, so updateResultDataOfHDT rebuilds result data
                // from user rows alone and may force the technician out if no roles are left.
                removeHDTData(loginID, DelegationUtil.GROUP_DATA);
                updateResultDataOfHDT(loginID);
                e.printStackTrace();
            }
        }
    }
}
