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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HelpdeskUtil implements FcLayoutConstants {

    private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

    /**
     * Counts distinct logins that have the SDPUser role and whose account status is neither
     * DEACTIVATED nor FORCEDOUT. It returns 0 if the query fails.
     */
    public static int getSDPCount() {
        Long i = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList count = new ArrayList();
        try {
            Table baseTable = Table.getTable("AaaLogin");
            Table joinTable = Table.getTable("ADMPUsersRoleMapping");

            Table accountTable = Table.getTable("AaaAccount");
            Table accountStatusTable = Table.getTable("AaaAccountStatus");
            Table authorizedRoleTable = Table.getTable("AaaAuthorizedRole");

            SelectQuery query = new SelectQueryImpl(baseTable);

            // The join to ADMPUsersRoleMapping uses type 1, while the account, status and role
            // joins use type 2. The role and status filters apply to the type 2 joins.
            Join join =
                new Join(
                    baseTable,
                    joinTable,
                    new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" },
                    1);

            Join join1 =
                new Join(
                    baseTable,
                    accountTable,
                    new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" },
                    2);

            Join join2 =
                new Join(
                    accountTable,
                    accountStatusTable,
                    new String[] { "ACCOUNT_ID" },
                    new String[] { "ACCOUNT_ID" },
                    2);
            Join join3 =
                new Join(
                    accountTable,
                    authorizedRoleTable,
                    new String[] { "ACCOUNT_ID" },
                    new String[] { "ACCOUNT_ID" },
                    2);

            query.addJoin(join);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);

            Long sdpRoleId = AuthUtil.getRoleId("SDPUser");
            Criteria criteria =
                new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), sdpRoleId, 0);

            criteria =
                criteria.and(
                    new Criteria(
                        Column.getColumn("AaaAccountStatus", "STATUS"),
                        "DEACTIVATED",
                        1));
            criteria =
                criteria.and(
                    new Criteria(
                        Column.getColumn("AaaAccountStatus", "STATUS"),
                        "FORCEDOUT",
                        1));

            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                i = ((Long) dataSet.getValue(1)).longValue();
                // The joins can return one login on several rows, for example one row per
                // authorized role, so duplicate LOGIN_IDs are dropped before counting.
                if (!count.contains(i)) count.add(i);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user count");
            e.printStackTrace();
        } finally {
            // The data set and connection are closed on both success and failure.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count.size();

    }

    public static boolean appendGroups(Long loginId) {
        return appendGroups(loginId,Boolean.FALSE);
    }
    
    public static boolean appendGroups(Long loginId, Boolean isHDTEdit) {
        boolean append = false;
        try {
            Properties hdtConfigProps = getUserConfigProps(loginId,isHDTEdit);
            // A missing APPEND_GROUPS property or a failed lookup gives false.
            append = Boolean.valueOf((String) hdtConfigProps.get("APPEND_GROUPS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return append;
    }

    /**
     * Used to get Authorized Group Type
     * If the technician has both security and distribution groups delegated,
     * or neither, then return "".
     * Otherwise return either "security" or "distribution"
     */
    public static String getAuthorizedGroupType(Long loginId, String domainName) {
        String authorizedGroupType = "";
        try {
            HashSet<Long> roleList = getRoleList(domainName, loginId);
            // A super admin has no group type limit, so "" (both types) is returned without
            // looking at the other roles.
            if (roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)) return authorizedGroupType;
            ArrayList authorizedGroups = new ArrayList();
            Iterator<Long> itr = roleList.iterator();
            while (itr.hasNext()) {
                Long roleId = itr.next();
                HashSet actionList = HelpDeskRoleUtil.getRoleActions(roleId);
                // A role that allows both types or neither leaves no entry. Such a role does not
                // widen a security-only or distribution-only result from the other roles.
                if (actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                    && !actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                    if (!authorizedGroups.contains("security")) authorizedGroups.add("security");

                } else if (
                    !actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                        && actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                    if (!authorizedGroups.contains("distribution")) authorizedGroups.add("distribution");
                }
            }
            if (authorizedGroups.isEmpty()) {
                authorizedGroupType = "";
            } else if (authorizedGroups.size() == 2) {
                authorizedGroupType = "";

            } else {
                authorizedGroupType = (String) authorizedGroups.get(0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authorizedGroupType;
    }

    /**
     * Returns a map keyed by "", "security" and "distribution". Each value maps an OU DN to its
     * exclude-child flag. All three keys are always present, although a map may be empty, or may
     * be one of the maps built per role.
     */
    public static Hashtable getAuthorizedGroupTypeHash(Long loginId, String domainName) {
        Hashtable groupTypeVsOUs = new Hashtable();
        try {
            groupTypeVsOUs.put("", new HashMap());
            groupTypeVsOUs.put("security", new HashMap());
            groupTypeVsOUs.put("distribution", new HashMap());
            HashSet<Long> roleList = getRoleList(domainName, loginId);
            Iterator<Long> itr = roleList.iterator();
            while (itr.hasNext()) {
                Long roleId = itr.next();
                HashMap ouMap = getDelegatedOUList(domainName, loginId, roleId);
                String authorizedGroupType = "";
                // The super admin role keeps authorizedGroupType "", so its OUs always land in the
                // both-types map.
                if (!roleId.equals(CommonUtil.SUPER_ADMIN_ROLE_ID)) {
                    HashSet<Long> actionList = HelpDeskRoleUtil.getRoleActions(roleId);
                    if (actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                        && !actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                        authorizedGroupType = "security";
                    } else if (
                        !actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                            && actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                        authorizedGroupType = "distribution";
                    }
                }
                // A role with no delegated OUs is treated as covering the whole domain: its
                // default naming context is added with exclude-child false, so it matches every
                // object below the root.
                if (ouMap.isEmpty()) {
                    ouMap.put(
                        DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName),
                        Boolean.FALSE);
                }
                HashMap resultantOUMap = (HashMap) groupTypeVsOUs.get(authorizedGroupType);
                // The first role seen for a group type seeds the map directly; later roles merge
                // per OU, and an OU present in both keeps its exclude-child flag only if every
                // role excluded children for it.
                if (resultantOUMap.isEmpty()) {
                    groupTypeVsOUs.put(authorizedGroupType, ouMap);
                } else {
                    Iterator it = ouMap.keySet().iterator();
                    while (it.hasNext()) {
                        String ou = (String) it.next();
                        if (resultantOUMap.get(ou) != null) {
                            resultantOUMap.put(
                                ou,
                                (Boolean) resultantOUMap.get(ou) && (Boolean) ouMap.get(ou));
                        } else {
                            resultantOUMap.put(ou, (Boolean) ouMap.get(ou));
                        }
                    }

                }
            }
            HashMap bothGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("");
            HashMap securityGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("security");
            HashMap distributionGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("distribution");

            // An OU already granted for both group types makes a security-only or
            // distribution-only entry for it redundant. The narrower entry is dropped when the
            // both-types entry also includes children, or when both entries exclude children.
            Iterator it = bothGroupTypesOUMap.keySet().iterator();
            while (it.hasNext()) {
                String ou = (String) it.next();
                boolean isExcludeChildOU = ((Boolean) bothGroupTypesOUMap.get(ou)).booleanValue();
                if (securityGroupTypesOUMap.get(ou) != null) {
                    if (!isExcludeChildOU
                        || (isExcludeChildOU && ((Boolean) securityGroupTypesOUMap.get(ou)).booleanValue())) {
                        securityGroupTypesOUMap.remove(ou);
                    }
                }
                if (distributionGroupTypesOUMap.get(ou) != null) {
                    if (!isExcludeChildOU
                        || (isExcludeChildOU && ((Boolean) distributionGroupTypesOUMap.get(ou)).booleanValue())) {
                        distributionGroupTypesOUMap.remove(ou);
                    }
                }

            }
            HashMap ous = new HashMap();
            it = securityGroupTypesOUMap.keySet().iterator();
            while (it.hasNext()) {
                String ou = (String) it.next();
                boolean isExcludeChildOU = ((Boolean) securityGroupTypesOUMap.get(ou)).booleanValue();
                // An OU held by security and by distribution with the same exclude-child flag is,
                // taken together, a grant for both types; the XOR is false only when the two flags
                // are equal. Such OUs are collected here and moved into the "" map below.
                if (distributionGroupTypesOUMap.get(ou) != null
                    && !(isExcludeChildOU ^ ((Boolean) distributionGroupTypesOUMap.get(ou)).booleanValue())) {
                    ous.put(ou, Boolean.valueOf(isExcludeChildOU));
                }
            }

            // The moves run over a separate map so that no entry is removed from
            // securityGroupTypesOUMap while it is still being iterated above.
            it = ous.keySet().iterator();
            while (it.hasNext()) {
                String ou = (String) it.next();
                securityGroupTypesOUMap.remove(ou);
                distributionGroupTypesOUMap.remove(ou);
                bothGroupTypesOUMap.put(ou, ous.get(ou));
            }
            groupTypeVsOUs.put("", bothGroupTypesOUMap);
            groupTypeVsOUs.put("security", securityGroupTypesOUMap);
            groupTypeVsOUs.put("distribution", distributionGroupTypesOUMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupTypeVsOUs;
    }
    
    public static HashMap<String, Criteria> getAuthorizedGroupTypeCritHash(Long loginId, String domainName) {
        HashMap<String, Criteria> grpTypeCritHash = new HashMap<String, Criteria>();
        try {
            String tableName = "ADSMGroupGeneralDetails";
            Hashtable groupTypeVsOUs = getAuthorizedGroupTypeHash(loginId, domainName);
            HashMap securityGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("security");
            HashMap distributionGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("distribution");

            // Criteria are built only when some OU is limited to a single group type. If every
            // delegated OU allows both types, the result is an empty map, and callers then add no
            // group type filter.
            if (!securityGroupTypesOUMap.isEmpty() || !distributionGroupTypesOUMap.isEmpty()) {

                Criteria criteria = null;

                Iterator it = groupTypeVsOUs.keySet().iterator();
                while (it.hasNext()) {
                    String groupType = (String) it.next();

                    HashMap ouMap = (HashMap) groupTypeVsOUs.get(groupType);
                    Criteria ouCrit = null;
                    Iterator it1 = ouMap.keySet().iterator();
                    while (it1.hasNext()) {
                        String ou = (String) it1.next();
                        boolean isExcludeChildOU = ((Boolean) ouMap.get(ou)).booleanValue();
                        Criteria critie = null;
                        // With exclude-child set, only objects directly in the OU match, by
                        // equality on OU_DN_NAME. Otherwise the distinguished name is matched with
                        // comparator 11 against the escaped OU DN, which also takes in objects in
                        // child OUs.
                        if (isExcludeChildOU) {
                            critie = new Criteria(Column.getColumn(tableName, "OU_DN_NAME"), ou, 0);
                        } else {
                            critie = new Criteria(
                                Column.getColumn(tableName, "DISTINGUISHED_NAME"),
                                EscapeUtil.getEscapedOuDN(ou),
                                11);

                        }
                        if (ouCrit == null) {
                            ouCrit = critie;
                        } else {
                            ouCrit = ouCrit.or(critie);
                        }
                    }
                    // ouCrit stays null when the map for this group type is empty, so callers have
                    // to allow for a null value.
                    grpTypeCritHash.put(groupType, ouCrit);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return grpTypeCritHash;

    }
    
    /**
     * ORs together one clause per single-type group type. In security OUs, groups matching
     * groupTypeCriteria are excluded through its negation; in distribution OUs, only groups
     * matching it are kept. It returns null when there is no such group type. groupTypeCriteria
     * must not be null once any single-type OU exists.
     */
    public static Criteria getExcludeGroupCritBasedOnGroupType(Long loginId, String domainName,Criteria groupTypeCriteria) {
        Criteria criteria = null;
        try {
            
            HashMap<String,Criteria> groupTypeCritHash = getAuthorizedGroupTypeCritHash(loginId, domainName);
            Iterator it = groupTypeCritHash.keySet().iterator();
            while(it.hasNext()) {
                String groupType = (String) it.next();
                // OUs that allow both group types need no group type clause.
                if(groupType.equalsIgnoreCase("")) {
                    continue;
                }
                Criteria ouCrit = groupTypeCritHash.get(groupType);
                Criteria grpTypeCrit = null;
                if(ouCrit != null) {
                    if(groupType.equalsIgnoreCase("security")) {
                        grpTypeCrit = groupTypeCriteria.negate().and(ouCrit);
                    } else if(groupType.equalsIgnoreCase("distribution")) {
                        grpTypeCrit = groupTypeCriteria.and(ouCrit);
                    }
                }
                // grpTypeCrit can still be null when ouCrit was null. In that case it becomes the
                // first criteria or is passed to or().
                if(criteria == null) {
                    criteria = grpTypeCrit;
                } else {
                    criteria = criteria.or(grpTypeCrit);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return criteria;
        
    }
    

    public static ArrayList getDelegatedGroupList(
        String domainName,
        Long loginId,
        String objectClass,
        String includeType) {
        ArrayList delegatedGroupList = new ArrayList();
        try {
            // The free and standard editions have no delegation, so an empty list is returned
            // without querying.
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return delegatedGroupList;
            }
            String baseTableName = "ADSMOUDetails";
            if (objectClass.equalsIgnoreCase("group")) {
                baseTableName = "ADSMGroupGeneralDetails";
            }

            String tableName = "ADMPGroupDelegation";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable(baseTableName);

            SelectQuery query = new SelectQueryImpl(baseTable);

            Join join =
                new Join(
                    baseTable,
                    joinTable,
                    new String[] { "DISTINGUISHED_NAME" },
                    new String[] { "DISTINGUISHED_NAME" },
                    1);

            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "INCLUDE_EXCLUDE_ID"));

            Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "INCLUDE_TYPE"),
                        includeType,
                        0));
            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "OBJECT_CLASS"),
                        objectClass,
                        0));

            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "TYPE_OF_DATA"),
                        DelegationUtil.RESULT_DATA,
                        0));
            // Comparator 11 on the default naming context keeps only delegated DNs that lie within
            // this domain. The domain is not stored on the delegation row that is queried here.
            String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);

            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "DISTINGUISHED_NAME"),
                        defaultNamingContext,
                        11));

            query.setCriteria(crit);

            DataObject roleObj = CommonUtil.getPersistence().get(query);
            Iterator it = roleObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                delegatedGroupList.add(r.get("DISTINGUISHED_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delegatedGroupList;

    }

    public static Hashtable getDelegatedGroupListName(
        Long[] loginIds,
        String objectClass,
        String includeType) {
        // With isHDTEdit false the direct-users list is not read, so an empty list is enough here.
        return getDelegatedGroupListName(loginIds, objectClass, includeType, Boolean.valueOf(false),new ArrayList());
    }

    public static Hashtable getDelegatedGroupListName(
        Long[] loginIds,
        String objectClass,
        String includeType,
        Boolean isHDTEdit) {
        return getDelegatedGroupListName(loginIds, objectClass, includeType, isHDTEdit,TechnicianDataHandler.getDirectUsers());
    }

    /**
     * Builds a table of loginId to a table of domain to a comma-separated list of OU paths. Login
     * IDs with no matching rows have no entry.
     */
    public static Hashtable getDelegatedGroupListName(
        Long[] loginIds,
        String objectClass,
        String includeType,
        Boolean isHDTEdit,ArrayList directUsersList) {
        Connection connection = null;
        DataSet dataSet = null;
        Hashtable loginIdVsDomainGroups = new Hashtable();
        try {
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return loginIdVsDomainGroups;
            }
            String baseTableName = "ADSMOUDetails";
            if (objectClass.equalsIgnoreCase("group")) {
                baseTableName = "ADSMGroupGeneralDetails";
            }

            String tableName = "ADMPGroupDelegation";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable(baseTableName);

            SelectQuery query = new SelectQueryImpl(baseTable);

            Join join =
                new Join(
                    baseTable,
                    joinTable,
                    new String[] { "DISTINGUISHED_NAME" },
                    new String[] { "DISTINGUISHED_NAME" },
                    1);

            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria crit =
                new Criteria(
                    Column.getColumn(tableName, "INCLUDE_TYPE"),
                    includeType,
                    0);
            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "OBJECT_CLASS"),
                        objectClass,
                        0));
            
            // Direct users are matched on their USER_DATA rows and the others on their RESULT_DATA
            // rows. An empty array on either side is still passed to the IN comparator.
            if(isHDTEdit) {  // on edit, direct users are matched on their user data and the others on their result data
                ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
                ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
                for(Long id:loginIds) {
                    if( directUsersList.contains(id)) {
                        selectedDirectUserArrayList.add(id);
                    } else {
                        selectedInDirectUserArrayList.add(id);
                    }
                }
                Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
                selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);

                Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
                selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);

                Criteria criteriaForDirectUsers = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),selectedDirectUserArray,8);
                criteriaForDirectUsers = criteriaForDirectUsers.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),DelegationUtil.USER_DATA,0));
                Criteria criteriaForInDirectUsers = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),selectedInDirectUserArray,8);
                criteriaForInDirectUsers = criteriaForInDirectUsers.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
                crit = crit.and(criteriaForDirectUsers.or(criteriaForInDirectUsers));
            } else {        
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"),loginIds,8));        
                crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
            }

            query.setCriteria(crit);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                // Rows with no DOMAIN_NAME from the joined details table are skipped, since they
                // cannot be grouped by domain.
                if (dataSet.getValue("DOMAIN_NAME") == null) continue;

                Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                String domainName = dataSet.getValue("DOMAIN_NAME").toString();

                if (loginIdVsDomainGroups.get(loginId) == null) {
                    loginIdVsDomainGroups.put(loginId, new Hashtable());
                }
                Hashtable domainVsGroups = (Hashtable) loginIdVsDomainGroups.get(loginId);

                if (domainVsGroups.get(domainName) == null) {
                    domainVsGroups.put(domainName, "");
                }
                String delegatedGroupList = (String) domainVsGroups.get(domainName);
                // Paths are joined with ", "; the separator is added only after the first path for
                // a domain.
                if (!delegatedGroupList.equals("")) {
                    delegatedGroupList = delegatedGroupList + ", ";
                }

                String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                Properties prop =
                    OUUtil.getOULocationProp(
                        domainName,
                        dataSet.getValue("DISTINGUISHED_NAME").toString(),
                        domainDN);
                delegatedGroupList = delegatedGroupList + prop.getProperty("OU_PATH");
                domainVsGroups.put(domainName, delegatedGroupList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return loginIdVsDomainGroups;

    }

    public static Properties getLoginUserDetails(Long loginID) {
        Properties properties = new Properties();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
            // Every AaaLogin row is loaded and the row for loginID is picked out of them in
            // memory. If no row matches, the returned Properties is empty.
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            Row row = dataObject.getRow("AaaLogin", criteria);
            if (row != null) {
                properties.setProperty("LOGIN_NAME", row.get("NAME").toString());
                properties.setProperty("LOGIN_DOMAIN_NAME", row.get("DOMAINNAME").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

}
