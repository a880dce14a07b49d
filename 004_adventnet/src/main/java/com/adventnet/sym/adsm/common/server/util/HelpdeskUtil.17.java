package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

// Helper methods for helpdesk technicians: delegated OUs and groups, authorization checks
// for OUs and group selections, and technician GUID and login lookups.
public class HelpdeskUtil implements FcLayoutConstants {

    /**
     * Builds, for each technician login (or group id when objectType is "Group"), a map from each
     * delegated Office 365 account to its APPLY_OU_RESTRICTION flag as a string. On any exception
     * the partly filled result is returned as is, so callers can get fewer logins than they asked
     * for.
     */
    public static Hashtable getApplyOURestrictionForHDT(Long[] loginIds, String objectType) {

        Hashtable loginIdVsValues = new Hashtable();
        try {
            String accountDetailsMappingTable = "ADMPUsersWAADAccDetailsMapping";
            String techUniqueColumn = "LOGIN_ID";
            if (objectType.equalsIgnoreCase("Group")) {
                accountDetailsMappingTable = "ADMPGroupWAADAccDetailsMapping";
                techUniqueColumn = "GROUP_ID";
            }
            // Operator 8 is used here with an array of ids, so one query loads the mapping rows
            // for every requested id; each login's row is then picked out of that DataObject in
            // memory.
            Criteria criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginIds, 8);
            // Only user mappings are narrowed by TYPE_OF_DATA; group mappings are read without
            // that filter.
            if (objectType.equalsIgnoreCase("User")) {
                criteria = criteria.and(new Criteria(Column.getColumn(accountDetailsMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(accountDetailsMappingTable, criteria);

            Hashtable loginIdVsDelegatedAccounts = getDelegatedIamAppAccounts(loginIds, objectType, OFFICE_365_APPID.intValue());

            Enumeration loginIdsEnum = loginIdVsDelegatedAccounts.keys();
            while (loginIdsEnum.hasMoreElements()) {
                // Keys come from the delegated-accounts table, not from loginIds, so a requested
                // id with no delegated Office 365 account gets no entry at all.
                long loginId = (Long) loginIdsEnum.nextElement();
                ArrayList delegatedAccounts = (ArrayList) loginIdVsDelegatedAccounts.get(loginId);

                Hashtable accountVsValue = new Hashtable();
                Criteria crit = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginId, 0);
                Row waadDomainRow = dataObject.getRow(accountDetailsMappingTable, crit);

                // A login with no mapping row is treated as "no OU restriction" rather than an
                // error.
                boolean applyOURestriction = (waadDomainRow == null) ? false : (Boolean) waadDomainRow.get("APPLY_OU_RESTRICTION");

                for (String account : (ArrayList<String>) delegatedAccounts) {
                    accountVsValue.put(account, String.valueOf(applyOURestriction));
                }

                // Every configured GSuite account is added with the marker "-" for each login,
                // whether or not it was delegated. Because it is put after the Office 365
                // accounts, an account name present in both lists ends up with "-".
                ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();
                for (String account : (ArrayList<String>) gSuiteAccounts) {
                    accountVsValue.put(account, "-");
                }

                loginIdVsValues.put(loginId, accountVsValue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return loginIdVsValues;
    }

    /**
     * With OU-based delegation switched on, a non-zero actionId and an auth object present, the
     * check is done per action through isAuthorizedObject. Otherwise it falls back to the
     * technician's delegated OU list for the domain, and the actionId is ignored.
     */
    public static boolean isAuthorizedOU(String domainName, Long loginId, String ouName, Long actionId, ADMPAuthObject authObject) {
        Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if (isOUDelegation && authObject != null && !actionId.equals(0L)) {
            return isAuthorizedObject(ouName, domainName, actionId, authObject, true);
        }
        return HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName);
    }


    public static boolean isAuthorizedOU(String domainName, Long loginId, String ouName) {
        ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
        return HelpdeskUtil.isAuthorizedOU(ouList, ouName);
    }

    public static boolean isAuthorizedOU(ArrayList ouList, String ouName) {
        return isAuthorizedOU(ouList, ouName, false);
    }

    /**
     * An empty OU list means the technician has no OU restriction, so every OU is allowed. By
     * default a match is a case-insensitive suffix test on the distinguished name. For example,
     * "OU=Sales,DC=corp,DC=com" is covered by "DC=corp,DC=com". With isExcludeChildOU true, only
     * an exact case-insensitive match counts.
     */
    public static boolean isAuthorizedOU(ArrayList ouList, String ouName, Boolean isExcludeChildOU) {
        if (ouList.size() == 0) {
            return true;
        }
        boolean isAuthorized = false;
        ouName = ouName.toLowerCase();
        for (String authorizedOU : (ArrayList<String>) ouList) {
            authorizedOU = authorizedOU.toLowerCase();
            if (isExcludeChildOU) {
                if (ouName.equalsIgnoreCase(authorizedOU)) {
                    isAuthorized = true;
                    break;
                }
            } else {
                // This is a plain string suffix, so any name that merely ends with the delegated
                // text is accepted as a child.
                if (ouName.endsWith(authorizedOU)) {
                    isAuthorized = true;
                    break;
                }
            }
        }

        return isAuthorized;
    }

    /**
     * Clears the login reference on this technician's removed-GUID history rows instead of
     * deleting the rows. It returns false only when the update throws.
     */
    public static boolean removeTechRequestObjectModifiedHistory(Long loginId) {
        boolean isSuccess = false;
        try {
            UpdateQuery uq = new UpdateQueryImpl("ReqMonitorTaskRemovedGUIDMap");
            uq.setUpdateColumn("LOGIN_ID", null);
            uq.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "LOGIN_ID"), loginId, 0));
            DataAccess.update(uq);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static Hashtable getGuidVsLoginIdMapping() {
        return HelpdeskUtil.getGuidVsLoginIdMapping(null);
    }

    /**
     * Returns a map from a user's OBJECT_GUID to that user's AAALogin LOGIN_ID. A null or empty
     * loginIdList means every login is mapped.
     */
    public static Hashtable getGuidVsLoginIdMapping(ArrayList loginIdList) {
        Hashtable guidVsLoginId = new Hashtable();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            // The join is on account name alone, so the same name in two domains matches twice.
            // The domain check below keeps only the pair whose flat name resolves to the user's
            // domain.
            Join join = new Join("ADSMUserGeneralDetails", "AAALogin", new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"NAME"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("AAALogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AAALogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AAALogin", "DOMAINNAME"));

            if (loginIdList != null && loginIdList.size() > 0) {
                Criteria criteria = new Criteria(Column.getColumn("AAALogin", "LOGIN_ID"), loginIdList.toArray(), 8);
                query.setCriteria(criteria);
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                String domainFlatName = (String) dataSet.getValue("DOMAINNAME");
                String domainName = (String) dataSet.getValue("DOMAIN_NAME");

                // If the flat name is unknown to the cache, the lookup yields null and the row is
                // skipped. A null DOMAIN_NAME would throw and end the loop early.
                if (domainName.equals(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName))) {
                    Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                    String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                    guidVsLoginId.put(objectGuid, loginId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the data set and connection even when the query or loop
            // throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return guidVsLoginId;
    }

    /**
     * Returns null when the login has no matching user row. The equals check is needed because the
     * map is keyed by GUID.
     */
    public static String getGuidForTechnician(Long loginId) {
        ArrayList list = new ArrayList();
        list.add(loginId);
        Hashtable hash = getGuidVsLoginIdMapping(list);
        Set<String> keys = hash.keySet();
        for (String guid : keys) {
            Long id = (Long) hash.get(guid);
            if (id.equals(loginId)) {
                return guid;
            }
        }
        return null;
    }

    /**
     * Lists logins whose role mapping stores user credentials for this domain or for "All
     * Domains". Each entry holds LOGIN_ID, LOGIN_NAME and USER_ID.
     */
    public static ArrayList<Hashtable> getImpersonatedTechnicianList(String domainName) {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join join = new Join("AaaLogin", "ADMPUsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            // The distinct on LOGIN_ID keeps a login with both a domain-specific and an "All
            // Domains" mapping from being listed twice.
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID").distinct());
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "USER_CREDENTIAL"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),
                    domainName, 0).or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),
                    "All Domains", 0)));
            query.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                Hashtable hash = new Hashtable();
                // Values are read by position, so they rely on the order of the select columns
                // above.
                hash.put("LOGIN_ID", (Long) dataSet.getValue(1));
                hash.put("LOGIN_NAME", (String) dataSet.getValue(2));
                hash.put("USER_ID", (Long) dataSet.getValue(3));
                list.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return list;
    }


    /**
     * The admin login, or a request with nothing to add or remove, is allowed at once. An empty
     * ACTION_AUTH list also allows everything.
     */
    public static boolean isAuthorizedToAddRemGroupsUM(String domainName, Long loginId, ArrayList<String> groupList, ArrayList<String> toBeRemovedGroupList) {
        Boolean isAuthorized = true;
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || (groupList.isEmpty() && toBeRemovedGroupList.isEmpty())) {
            return isAuthorized;
        }
        Hashtable<String, ArrayList> delegatedOUAndGroups = DomainInfoCache.getInstance().getLoginIdVsAuthorizedGroups(loginId, domainName.toLowerCase());
        ArrayList<String> actionAuth = delegatedOUAndGroups.get("ACTION_AUTH");
        if (actionAuth.isEmpty()) {
            return isAuthorized;
        }
        // Adding needs the ADDTOGROUP_UM permission and the group selection must pass the include
        // and exclude lists. Removing needs only REMGROUP_UM; removed groups are not checked
        // against the lists.
        if (!groupList.isEmpty()) {
            if (actionAuth.contains("ADDTOGROUP_UM")) {
                isAuthorized = isValidGroupSelection(delegatedOUAndGroups, groupList);
            } else {
                isAuthorized = false;
            }
        }
        if (isAuthorized && !toBeRemovedGroupList.isEmpty() && !actionAuth.contains("REMGROUP_UM")) {
            isAuthorized = false;
        }
        return isAuthorized;
    }

    /**
     * This is the user-creation variant. It follows the same rules as the modification check but
     * needs ADDTOGROUP_UC.
     */
    public static boolean isAuthorizedToAddGroupsUC(String domainName, Long loginId, ArrayList<String> fullGroupList) {
        Boolean isAuthorized = true;
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || fullGroupList.isEmpty()) {
            return isAuthorized;
        }
        Hashtable<String, ArrayList> delegatedOUAndGroups = DomainInfoCache.getInstance().getLoginIdVsAuthorizedGroups(loginId, domainName.toLowerCase());
        ArrayList<String> actionAuth = delegatedOUAndGroups.get("ACTION_AUTH");
        if (actionAuth.isEmpty()) {
            return isAuthorized;
        } else if (!actionAuth.contains("ADDTOGROUP_UC")) {
            return false;
        }

        // The null test comes after the map has already been dereferenced above, so it only
        // matters for the size check.
        if (delegatedOUAndGroups != null && delegatedOUAndGroups.size() > 0) {
            isAuthorized = isValidGroupSelection(delegatedOUAndGroups, fullGroupList);
        }
        return isAuthorized;
    }


    /**
     * Every group must pass isAuthorizedGroup on its own; the first failure rejects the whole
     * list. The admin login or an empty list always passes.
     */
    public static boolean isAuthorizedToAddGroupForSUC(String domainName, Long loginId, ArrayList<String> fullGroupList, HashMap ouAndExcludeMapForAction, Hashtable includeExcludeGroupOUMap) {
        if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !fullGroupList.isEmpty()) {
            for (String group : fullGroupList) {
                if (!HelpdeskUtil.isAuthorizedGroup((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMapForAction, loginId, group)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * OU and group exclusions are merged into one list. A group that isExcludedGroup matches
     * against any of them rejects the whole selection.
     */
    private static Boolean isGroupNotInExcludedList(ArrayList groupExcludeList, ArrayList ouExcludeList, ArrayList<String> fullGroupList) {
        ArrayList excludedOUAndGroupList = new ArrayList();
        if (groupExcludeList != null) {
            excludedOUAndGroupList.addAll(groupExcludeList);
        }
        if (ouExcludeList != null) {
            excludedOUAndGroupList.addAll(ouExcludeList);
        }
        if (excludedOUAndGroupList.size() > 0) {
            for (String group : fullGroupList) {
                if (isExcludedGroup(group, excludedOUAndGroupList)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With no include entries at all, every group counts as included. Otherwise each group must
     * match at least one included OU or group.
     */
    private static Boolean isGroupInIncludedList(ArrayList groupIncludeList, ArrayList ouIncludeList, ArrayList<String> fullGroupList) {
        ArrayList includedOUAndGroupList = new ArrayList();
        if (groupIncludeList != null) {
            includedOUAndGroupList.addAll(groupIncludeList);
        }
        if (ouIncludeList != null) {
            includedOUAndGroupList.addAll(ouIncludeList);
        }
        if (includedOUAndGroupList.size() > 0) {
            for (String group : fullGroupList) {
                if (!isAuthorizedGroup(group, includedOUAndGroupList)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exclusions are checked before inclusions, so an excluded group is rejected even if it is
     * also included. Any exception leaves the result false.
     */
    public static Boolean isValidGroupSelection(Hashtable<String, ArrayList> delegatedOUAndGroups, ArrayList<String> fullGroupList) {
        Boolean isAuthorized = false;
        try {

            ArrayList ouIncludeList = delegatedOUAndGroups.get("INCLUDED_OU");
            ArrayList groupIncludeList = delegatedOUAndGroups.get("INCLUDED_GROUP");
            ArrayList ouExcludeList = delegatedOUAndGroups.get("EXCLUDED_OU");
            ArrayList groupExcludeList = delegatedOUAndGroups.get("EXCLUDED_GROUP");

            isAuthorized = isGroupNotInExcludedList(groupExcludeList, ouExcludeList, fullGroupList);
            if (isAuthorized) {
                isAuthorized = isGroupInIncludedList(groupIncludeList, ouIncludeList, fullGroupList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    /**
     * Grants the action if any one of the roles contains it. The loop does not stop at the first
     * hit.
     */
    public static boolean isAuthorizedForAction(HashSet<Long> roleList, Long actionId) {
        Boolean isAuthorizedAction = false;
        for (Long roleId : roleList) {
            HashSet<Long> actionList = ADMPRoleHandler.getRoleActions(roleId);
            if (actionList.contains(actionId)) {
                isAuthorizedAction = true;
            }
        }
        return isAuthorizedAction;
    }

    public static Hashtable getTechnicianDelegatedOUGroupMap(Long loginId, String domainName) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList excludedOUList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_OU", excludedOUList);
            ArrayList excludedGroupList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_GROUP", excludedGroupList);
            ArrayList includedOUList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            ArrayList includedGroupList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "INCLUDE");
            ArrayList delegatedOus = HelpdeskUtil.getOUList(domainName, loginId);
            boolean isAppendGroups = appendGroups(loginId);
            // Delegated OUs are added to the included OUs when no explicit includes exist, or when
            // explicit includes exist and appendGroups is set for the login.
            if ((!(includedOUList.isEmpty() && includedGroupList.isEmpty()) && isAppendGroups) || (includedOUList.isEmpty() && includedGroupList.isEmpty())) {
                if (delegatedOus != null && !delegatedOus.isEmpty()) {
                    includedOUList.addAll(delegatedOus);
                }
            }
            // With no delegated OUs and appendGroups set, both include lists are cleared, which
            // isGroupInIncludedList reads as no restriction.
            if (delegatedOus.isEmpty() && isAppendGroups) {
                includedGroupList = new ArrayList();
                includedOUList = new ArrayList();
            }
            includeExcludeGroupOUMap.put("INCLUDED_GROUP", includedGroupList);
            includeExcludeGroupOUMap.put("INCLUDED_OU", includedOUList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return includeExcludeGroupOUMap;

    }

    /**
     * Turns the role's allowed group actions into the ACTION_AUTH tokens that the isAuthorizedTo
     * checks look for.
     */
    public static ArrayList getTechAuthList(String domainName, Long loginId) {
        ArrayList actionAuth = new ArrayList();
        HashSet<Long> roleList = HelpdeskUtil.getRoleList(domainName, loginId);

        if (isAuthorizedForAction(roleList, FcExecuteActionConstants.userCreationAddGrpActionId)) {
            actionAuth.add("ADDTOGROUP_UC");
        }
        if (isAuthorizedForAction(roleList, FcExecuteActionConstants.userModificationAddGrpActionId)) {
            actionAuth.add("ADDTOGROUP_UM");
        }
        if (isAuthorizedForAction(roleList, FcExecuteActionConstants.userModificationRemGrpActionId)) {
            actionAuth.add("REMGROUP_UM");
        }
        return actionAuth;
    }

    /**
     * Combines the include and exclude OU and group lists with ACTION_AUTH; this is the map layout
     * the group-selection checks read.
     */
    public static Hashtable getDelegatedOUAndGroups(Long loginId, String domainName) {
        Hashtable delegatedOUAndGroups = HelpdeskUtil.getTechnicianDelegatedOUGroupMap(loginId, domainName);
        ArrayList actionAuth = getTechAuthList(domainName, loginId);
        delegatedOUAndGroups.put("ACTION_AUTH", actionAuth);
        return delegatedOUAndGroups;
    }

    /**
     * Collects login ids of Administrator-role accounts whose login domain is the flat name of the
     * given domain. On failure it returns whatever ids were gathered before the error.
     */
    public static ArrayList getAllHDTs(String domainName) {
        ArrayList loginIdList = new ArrayList();
        try {
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            {
                Table aaaLoginTable = Table.getTable("AaaLogin");
                Table aaaAccountTable = Table.getTable("AaaAccount");
                Table aaaAccountStatusTable = Table.getTable("AaaAccountStatus");

                Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
                SelectQuery query = new SelectQueryImpl(aaaAuthorizedRoleTable);
                query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
                query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
                query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
                query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                Join join = new Join(aaaAuthorizedRoleTable, aaaAccountTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
                query.addJoin(join);
                join = new Join(aaaAccountTable, aaaLoginTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
                query.addJoin(join);
                join = new Join(aaaAccountTable, aaaAccountStatusTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
                query.addJoin(join);
                Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
                // AaaLogin stores the flat domain name, so the full DNS name is converted before
                // filtering. Unknown domain details would throw here and return an empty list.
                Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                domainName = domainproperties.getProperty("DOMAIN_FLAT_NAME");
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("AaaLogin");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    loginIdList.add((Long) row.get("LOGIN_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginIdList;
    }

}
