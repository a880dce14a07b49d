package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/*
 * Static helpers that check group and OU authorization, build OU and group criteria,
 * and collect delegated OU and role data per domain and login.
 */
public class HelpdeskUtil implements FcLayoutConstants {

    /**
     * Free and standard editions never report child-OU exclusion. Otherwise any mapping row with
     * the flag set for this login and domain makes the result true.
     */
    public static Boolean isExcludeChildOuForTech(String domainName, Long loginId){

        Boolean isExcludeChildOu = false;
        Connection connection = null;
        DataSet dataSet = null;
        try{

            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "OBJECT_GUID"));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginId, 0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"), domainName, 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "IS_EXCLUDE_CHILD_OU"), Boolean.valueOf(true), 0));
                query.setCriteria(crit);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query,connection);
                // One matching row is enough; the selected column itself is not read.
                if(dataSet.next()){
                    isExcludeChildOu = true;
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Runs on every path, including the edition-skipped path, where both arguments are
            // still null.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return isExcludeChildOu;

    }

    /**
     * Unlike isAuthorizedGroup, an empty or null list denies here. Matching is a case-insensitive
     * DN suffix test, so "CN=G,OU=Sales,DC=x" matches "ou=sales,dc=x".
     */
    public static boolean isAuthorizedGroupCheck(String groupDN, ArrayList includedGroupList) {

        if(groupDN == null || groupDN.trim().equals("")){
            return false;

        }
        if(includedGroupList == null || includedGroupList.isEmpty()){
            return false;
        }
        for(int i = 0 ; i < includedGroupList.size(); i++){
            String dn = (String)includedGroupList.get(i);
            if(groupDN.toLowerCase().endsWith(dn.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list allows every non-blank group DN. The match is a case-insensitive suffix
     * test on the DN.
     */
    public static boolean isAuthorizedGroup(String groupDN, ArrayList includedGroupOUList ){

        if(groupDN == null || groupDN.trim().equals("")){
            return false;
        }
        if(includedGroupOUList==null||includedGroupOUList.isEmpty()){
            return true;
        }
        for(int i = 0 ; i < includedGroupOUList.size(); i++){
            String dn = (String)includedGroupOUList.get(i);
            if(groupDN.toLowerCase().endsWith(dn.toLowerCase())){
                return true;
            }
        }
        return false;

    }

    public static boolean isAuthorizedGroup(ArrayList groupIncludeList, ArrayList groupExcludeList, HashMap ouAndExcludeMapForAction,
                                            Long loginId, String groupDN ){

        return isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMapForAction, loginId, groupDN, null);

    }

    public static boolean isAuthorizedGroup(ArrayList groupIncludeList, ArrayList groupExcludeList, HashMap ouAndExcludeMapForAction,
                                            Long loginId, String groupDN, Boolean isAppendGroups ){

        boolean isAuthorized = false;
        // Exclusion always wins: a group under an excluded OU is rejected before the include list
        // or delegated OUs are consulted.
        if(!isExcludedGroup(groupDN,groupExcludeList)){
            // A match in a non-empty include list authorizes at once, before the append-groups
            // setting is looked up.
            if(!groupIncludeList.isEmpty()) {
                if(isAuthorizedGroup(groupDN, groupIncludeList)) {
                    return true;
                }
            }
            // Callers that check many groups can pass isAppendGroups to avoid a lookup per group;
            // null means look it up here.
            if(isAppendGroups == null) {
                isAppendGroups = appendGroups(loginId);
            }
            // With no include or exclude lists, or when groups are appended, the group only has to
            // sit under a delegated OU.
            if((groupExcludeList.isEmpty() && groupIncludeList.isEmpty()) || isAppendGroups){
                if(isAuthorizedObject(groupDN, ouAndExcludeMapForAction)) {
                    isAuthorized=true;
                } else {
                    isAuthorized=false;
                }
            } else if(!groupExcludeList.isEmpty() && (!isAppendGroups)){
                if(groupIncludeList.isEmpty()) {
                    if(isAuthorizedObject(groupDN, ouAndExcludeMapForAction)) {
                        isAuthorized=true;
                    } else {
                        isAuthorized=false;
                    }
                } else {
                    isAuthorized=false;
                }
            }
        } else {
            isAuthorized=false;
        }
        return isAuthorized;
    }

    /**
     * OU delegation with a real action id checks the action's delegated OUs; otherwise only the
     * login's include and exclude group lists apply.
     */
    public static boolean isAuthorizedGroup(Long loginId, String domainName, Long actionId, String objectDN, ADMPAuthObject authObject, Boolean isOUDelegation){

        boolean isAuthorized = true;
        Hashtable includeExcludeGroupOUMap = null;
        ArrayList excludeGroupOUList = new ArrayList();
        ArrayList includeGroupOUList = new ArrayList();

        // Unboxing isOUDelegation throws NullPointerException when it is null; an action id of 0
        // counts as no action.
        if(isOUDelegation && actionId!=null && actionId.longValue() != 0L){
            HashMap ouAndExcludeMap = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            includeExcludeGroupOUMap = getIncludeExcludeGroupOUMap(loginId, domainName, actionId, isOUDelegation, authObject);
            excludeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            isAuthorized = isAuthorizedGroup(includeGroupOUList, excludeGroupOUList, ouAndExcludeMap, loginId, objectDN);
        } else {
            includeExcludeGroupOUMap = getIncludeExcludeGroupOUMap(loginId, domainName);
            excludeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            // An empty include list passes here, because the two-argument isAuthorizedGroup treats
            // empty as allowing all.
            if(isExcludedGroup(objectDN,excludeGroupOUList) || (!isAuthorizedGroup(objectDN, includeGroupOUList))){
                isAuthorized = false;
            }
        }
        return isAuthorized;
    }

    public static boolean isAuthorizedObject(String objectDN, HashMap ouAndExcludeMap){

        return isAuthorizedObject(objectDN, ouAndExcludeMap, false);

    }

    /**
     * Each key is a delegated OU DN and its value says whether child OUs are excluded. A null map
     * denies and an empty map allows every non-blank DN.
     */
    public static boolean isAuthorizedObject(String objectDN, HashMap ouAndExcludeMap, boolean isOU){

        if(objectDN == null || objectDN.trim().equals("")){
            return false;
        }
        ArrayList ouList=null;
        if(ouAndExcludeMap!=null){
            ouList = new ArrayList(ouAndExcludeMap.keySet());
            if(ouList.isEmpty()){
                return true;
            }
            Iterator itr = ouList.iterator();
            while(itr.hasNext()){
                String dn = (String)itr.next();
                Boolean isExcludeChildOU = (Boolean)ouAndExcludeMap.get(dn);
                // if the Exclude Child OU is checked, then the user is able to get the listviews and take actions
                // for only the object which exists under that OU.
                if(isExcludeChildOU){

                    // get the OU name of the resource/computer
                    String objectOUName = objectDN;
                    // For a non-OU object the parent container is compared, so with excluded child
                    // OUs only direct children of the OU match.
                    if(!isOU){
                        objectOUName = StrUtil.getContainerDNFromDN(objectDN);
                    }
                    // The container must equal the OU exactly; objects in nested OUs are not
                    // accepted by this entry.
                    if(objectOUName.equalsIgnoreCase(dn)){
                        return true;
                    }

                }else if(objectDN.toLowerCase().endsWith(dn.toLowerCase())){
                    return true;
                }
            }
            return false;
        }
        return false;

    }

    public static boolean isAuthorizedObject(String objectDN, String domainName, Long actionId, ADMPAuthObject authObject, boolean isOU){

        HashMap excludeMapForAction = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
        Hashtable domainVsIds = authObject.getDomainActionMap();
        // Both the action grant for the domain and the OU scope must hold.
        return (checkAuthorization(domainVsIds, domainName, actionId) && isAuthorizedObject(objectDN, excludeMapForAction, isOU));
    }

    /**
     * A domain missing from the map makes actionList null; the resulting exception is caught and
     * the result is false.
     */
    public static boolean checkAuthorization(Hashtable domainActionMap, String domainName, Long id){

        Boolean isAuthorised = false;
        try{
            HashSet actionList = (HashSet)domainActionMap.get(domainName);
            if(actionList.contains(id)){
                isAuthorised = true;
            }else{
                isAuthorised = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isAuthorised;

    }

    /**
     * A domain with no action set yields false instead of throwing.
     */
    public static Boolean isAuthorized(ADMPAuthObject authObject, String domainName, Long id){

        Boolean isAuthorized = false;
        HashSet<Long> actionList = authObject.getActionList(domainName);
        if(actionList!=null){
            isAuthorized = (actionList.contains(id));
        }
        return isAuthorized;

    }

    /**
     * Appends to excludedGroupOUList the DNs of undeleted groups that match the type criteria and,
     * if given, the included OUs. The passed Criteria object is not changed, because and() returns
     * a new one here.
     */
    public static void fillExcludedGroupList(ArrayList excludedGroupOUList, ArrayList includedGroupOUList, Criteria groupTypeCriteria){

        try{
            String tableName = "ADSMGroupGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));

            groupTypeCriteria = groupTypeCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0));
            Criteria ouCriteria = null;

            if(includedGroupOUList != null && !includedGroupOUList.isEmpty()){

                for(int i=0; i<  includedGroupOUList.size(); i++){
                    String ouDN = (String)includedGroupOUList.get(i);
                    // Each OU matches groups whose DN compares with operator 11 to the OU DN, or
                    // equals it exactly; the per-OU tests are OR'd together.
                    Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                    crite = crite.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0));
                    if(i == 0){
                        ouCriteria = crite;
                    }else{
                        ouCriteria = ouCriteria.or(crite);
                    }
                }

            }

            if(ouCriteria != null) {
                groupTypeCriteria = groupTypeCriteria.and(ouCriteria);
            }

            query.setCriteria(groupTypeCriteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if(!dataObj.isEmpty()){

                Iterator ite = dataObj.getRows(tableName);

                while(ite.hasNext()){
                    Row row = (Row) ite.next();
                    String groupDN =(row.get("DISTINGUISHED_NAME")).toString();
                    excludedGroupOUList.add(groupDN);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Returns null for a null or empty list, so callers must check before calling and() with the
     * result. The domainName argument is not used.
     */
    public static Criteria getOUCriteria(ArrayList ouList, String domainName){

        Criteria crit = null;
        String tableName = "ADSMGroupGeneralDetails";
        if(ouList != null && !ouList.isEmpty()){
            for( int i = 0 ; i < ouList.size() ; i++){
                String ouDN = (String)ouList.get(i);
                // Every backslash in the DN is doubled, so "a\,b" becomes "a\\,b", before it is
                // used in the query pattern.
                ouDN = ouDN.replaceAll("\\\\", "\\\\\\\\");
                Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                crite = crite.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0));
                if(i == 0){
                    crit = crite;
                }else {
                    crit = crit.or(crite);
                }
            }
        }
        return crit;

    }

    /**
     * Returns the delegated OU map of the given role for each domain.
     *
     * @param loginId
     * @param roleId
     * @param domainNameList
     */
    public static Hashtable getDelegatedOUListByRole(Long loginId, Long roleId, ArrayList domainNameList) {

        return getDelegatedOUListByRole(loginId, roleId, domainNameList, new HashMap());
    }


    /**
     * Returns the delegated OU map of the given role for each domain and fills the
     * escaped OU map per domain.
     *
     * @param loginId
     * @param roleId
     * @param domainNameList
     * @param domainEscapedOUMap
     */
    public static Hashtable getDelegatedOUListByRole(Long loginId, Long roleId, ArrayList domainNameList, HashMap domainEscapedOUMap) {

        // Domains with a null OU map are left out of the result.
        Hashtable domainOUMap = new Hashtable();
        try{
            Object domain;
            Iterator ite = domainNameList.iterator();
            while(ite.hasNext()) {
                domain = ite.next();
                String domainName = domain.toString();
                HashMap escapedOUMap = new HashMap();
                HashMap ouMap = getDelegatedOUList(domainName, loginId, roleId, false, escapedOUMap) ;
                if(ouMap != null) {
                    domainOUMap.put(domainName, ouMap);
                }
                // An empty OU map is recorded as the escaped entry; otherwise the escaped map is
                // recorded only if the call filled it.
                if(ouMap !=  null && ouMap.isEmpty()) {
                    domainEscapedOUMap.put(domain, ouMap);
                } else if(!escapedOUMap.isEmpty()) {
                    domainEscapedOUMap.put(domain, escapedOUMap);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return domainOUMap;
    }

    public static Hashtable getOUList(Long loginId){

        return getOUList(loginId, Boolean.valueOf(false));
    }

    /**
     * One entry per domain configured for the login; an exception stops the loop and returns
     * whatever domains were already filled.
     */
    public static Hashtable getOUList(Long loginId, Boolean isAudit)
    {
        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);

            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getOUList(domainName, loginId, isAudit.booleanValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    public static Hashtable getOUListSet(Long loginId, Boolean isAudit) {

        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);

            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getOUListSet(domainName, loginId, isAudit.booleanValue()));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    public static Hashtable getdomainVsExcludeChildOU(Long loginId, Boolean isAudit) {

        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);

            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getdomainVsExcludeChildOU(domainName, loginId, isAudit.booleanValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * With OU-based delegation off, an empty sorted list is returned. If the auth object has no
     * action map, an empty list is returned too.
     */
    public static ArrayList getDelegatedOUListForAction(String domainName, Long actionId, ADMPAuthObject authObject){

        ArrayList ouList = null;
        try{
            String ouBasedDelegation = ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION");
            if(Boolean.parseBoolean(ouBasedDelegation)){

                Hashtable actionDomainOUMap = authObject.getActionDomainOUsMap();
                if(actionDomainOUMap != null && !actionDomainOUMap.isEmpty()){
                    Hashtable domainOUMap = (Hashtable)actionDomainOUMap.get(actionId);
                    // Null is returned when the action or the domain has no entry, which differs
                    // from the empty list above.
                    if(domainOUMap != null){
                        HashMap ouMap = (HashMap)domainOUMap.get(domainName);
                        if(ouMap != null){
                            ouList = new ArrayList(ouMap.keySet());
                        }
                    }
                }else{
                    return new ArrayList();
                }
            }else{
                ouList = new ArrayList();
            }
            if(ouList != null){
                // Sorting orders the OU DNs as plain strings, which is case-sensitive.
                Collections.sort(ouList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    /**
     * Builds the role set for the login across all its domains, then returns the per-domain OU map
     * for actionId, or null if none is found or an error occurs.
     */
    public static Hashtable getDelegatedOUMap(Long loginId, Long actionId){

        Hashtable actionDomainOUMap =  null;
        try{
            Hashtable<Long, Hashtable<String, ArrayList<String>>> actionOusMap = new Hashtable<Long, Hashtable<String, ArrayList<String>>>();
            ArrayList<Long> roleList = new ArrayList<Long>();
            ArrayList<String> domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
            Hashtable<Long, HashSet<Long>> roleVsActions = new Hashtable<Long, HashSet<Long>>();
            boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();
            // The admin login always starts with one admin role: the limited role or super admin,
            // depending on the limited-feature setting.
            if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                Long adminRoleToAdd = CommonUtil.isADMPLimitedFeatureupdated()?  DelegationUtil.ADMIN_LIMITED_ROLE_ID:  CommonUtil.SUPER_ADMIN_ROLE_ID;
                if(!roleList.contains(adminRoleToAdd)) {
                    roleList.add(adminRoleToAdd);
                }
            }
            for(String domainName : domainNameList) {
                HashSet<Long> domainRoleList = getRoleList(domainName, loginId);
                for(Long roleId : domainRoleList) {
                    if(!roleList.contains(roleId)) {
                        roleList.add(roleId);
                    }
                }
            }
            // Without the technician feature, super admin is replaced by the SDP super admin role
            // alone, dropping every other role.
            if(!isAdmpTechAvailable && roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)){
                roleList.clear();
                roleList.add(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
            }

            // actionOusMap accumulates across roles, so the value read at the end of the loop
            // reflects every role filled so far.
            for(Long roleId : roleList){
                HashSet<Long> roleActions = HelpDeskRoleUtil.getRoleActions(roleId);
                ArrayList customReportActionList = ADMPAuthObject.getCustomReportActions(loginId);
                ArrayList riskAssessmentActionList = ADMPAuthObject.getRiskAssessmentActions();
                // Custom-report and risk-assessment actions are added only to roles that already
                // hold the parent action.
                if(roleActions.contains(32101L)){
                    if(customReportActionList != null){
                        roleActions.addAll(customReportActionList);
                    }
                }
                if(roleActions.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)){
                    if(riskAssessmentActionList != null){
                        roleActions.addAll(riskAssessmentActionList);
                    }
                }
                if(ADMPAuthObject.isO365ComplianceReportsExists(roleActions)){
                    roleActions.add(DelegationUtil.REPORT_TAB_ACTION_ID);
                }
                roleVsActions.put(roleId, roleActions);
                Hashtable<String, HashMap> domainOUMap = HelpdeskUtil.getDelegatedOUListByRole(loginId, roleId, domainNameList);
                ADMPAuthObject.fillActionAndDelegatedOUs(actionOusMap, roleActions, domainNameList, domainOUMap);
                actionDomainOUMap = actionOusMap.get(actionId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return actionDomainOUMap;
    }

    /**
     * Returns an empty map when the auth object has no action map, but null when the action or
     * domain is missing. Callers using isAuthorizedObject see null as deny and empty as allow.
     */
    public static HashMap getDelegatedOUAndExcludeMapForAction(String domainName, Long actionId, ADMPAuthObject authObject){

        HashMap ouMap = null;
        try{
            Hashtable actionDomainOUMap = authObject.getActionDomainOUsMap();
            if(actionDomainOUMap == null){
                return new HashMap();
            }
            Hashtable domainOUMap = (Hashtable)actionDomainOUMap.get(actionId);
            if(domainOUMap != null){
                ouMap = (HashMap)domainOUMap.get(domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouMap;
    }


    public static HashMap getDelegatedEscapedOUAndExcludeMapForAction(String domainName, Long actionId, ADMPAuthObject authObject){

        HashMap escapedOUMap = new HashMap();
        try{
            HashMap<Long, HashMap<String,  ArrayList<String>>> actionDomainEscapedOUMap = authObject.getActionDomainEscapedOUsMap();
            if(actionDomainEscapedOUMap == null){
                return new HashMap();
            }
            HashMap domainOUMap = actionDomainEscapedOUMap.get(actionId);
            if(domainOUMap != null){
                // Never returns null; a missing entry gives an empty map.
                escapedOUMap = (domainOUMap.get(domainName) == null) ? new HashMap() : (HashMap) domainOUMap.get(domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return escapedOUMap;
    }

    public static HashMap getDelegatedOUList(String domainName, Long loginId, Long roleId) {

        return getDelegatedOUList(domainName, loginId, roleId, false);
    }

    public static HashMap getDelegatedOUList(String domainName, Long loginId, Long roleId, boolean isHDTEdit) {
        return getDelegatedOUList(domainName, loginId, roleId, isHDTEdit, null);
    }

}
