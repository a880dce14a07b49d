package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class HelpdeskUtil implements FcLayoutConstants {

    public static HashMap<Long, String> getLoginIDsvsDomainNames() {
        HashMap<Long, String> loginIDsvsDomainNames = new HashMap<>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator ite = dataObject.getRows("AaaLogin");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    loginIDsvsDomainNames.put((Long) row.get("LOGIN_ID"), (String) row.get("DOMAINNAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginIDsvsDomainNames;
    }

    public static Criteria getOUCriteria(Long loginId, String domainName) {
        String tableName = "ADSMGroupGeneralDetails";
        String columnName = "DISTINGUISHED_NAME";
        return getOUCriteria(loginId, domainName, tableName, columnName);
    }

    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName) {
        String columnName = "DISTINGUISHED_NAME";
        return getOUCriteria(loginId, domainName, tableName, columnName);
    }

    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName) {
        return getOUCriteria(loginId, domainName, tableName, columnName, null, new HashMap());
    }

    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName,
            ArrayList authOUList, HashMap ouAndExcludeMap) {
        return getOUCriteria(loginId, domainName, tableName, columnName, authOUList, ouAndExcludeMap, true);
    }

    /**
     * Builds the row filter for what a login may see in a domain. Included groups/OUs (operator
     * 11) are ORed with the delegated OU criteria, the result is ANDed with the negation of every
     * excluded DN, and on tables whose name does not end in "_SIDS" a group-type filter is ANDed
     * on last. Returns null when nothing restricts the login, so callers must handle a null
     * criteria.
     */
    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName,
            ArrayList authOUList, HashMap ouAndExcludeMap, boolean escape) {
        Criteria crit = null;
        ArrayList ouList = null;

        ArrayList groupIncludeList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
        groupIncludeList.addAll(getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));

        ArrayList groupExcludeList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
        groupExcludeList.addAll(getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));

        if (authOUList != null) {
            ouList = authOUList;
        } else {
            ouList = DirectoryObjectUtil.getParentOUs(getOUList(domainName, loginId));
        }

        boolean IsIncludedGroupListEmpty = true;

        boolean appendGroups = appendGroups(loginId);

        if (groupIncludeList != null && !groupIncludeList.isEmpty()) {
            groupIncludeList = EscapeUtil.getEscapedOUDNList(groupIncludeList);
            IsIncludedGroupListEmpty = false;

            // With appendGroups on and no delegated OUs, the included groups are dropped entirely;
            // the result then rests only on exclusions and group type.
            if (appendGroups && (ouList == null || ouList.isEmpty())) {
                groupIncludeList = null;
            }

            // Without appendGroups, an include list replaces the delegated OUs: the OU list is
            // emptied so only the included groups define scope.
            if (!appendGroups) {
                ouList = new ArrayList<>();
            }
        }

        if (groupIncludeList != null && !groupIncludeList.isEmpty()) {
            for (int i = 0; i < groupIncludeList.size(); i++) {
                String ouDN = (String) groupIncludeList.get(i);

                Criteria crite = new Criteria(Column.getColumn(tableName, columnName), ouDN, 11);

                if (i == 0) {
                    crit = crite;
                } else {
                    crit = crit.or(crite);
                }
            }
        }

        Criteria ouCrit1 = null;

        if (ouList != null && !ouList.isEmpty()) {
            if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                ArrayList endsWithOUList = new ArrayList();
                ArrayList equalsWithOUList = new ArrayList();
                boolean isExcludeChildOu = false;
                for (int i = 0; i < ouList.size(); i++) {
                    // Every OU in ouList must have a Boolean entry in ouAndExcludeMap; a missing
                    // key unboxes null and throws NullPointerException, which this method does not
                    // catch.
                    isExcludeChildOu = (Boolean) ouAndExcludeMap.get((String) ouList.get(i));
                    // A true flag means child OUs are excluded, so that OU is matched by equality
                    // instead of by suffix.
                    if (isExcludeChildOu) {
                        equalsWithOUList.add((String) ouList.get(i));
                    } else {
                        endsWithOUList.add((String) ouList.get(i));
                    }
                }
                if (!equalsWithOUList.isEmpty()) {
                    ouCrit1 = OUUtil.getOUCriteriaWithEquals(tableName, equalsWithOUList);
                }
                if (!endsWithOUList.isEmpty()) {
                    if (ouCrit1 == null) {
                        ouCrit1 = OUUtil.getOUCriteriaWithEndsWITH(tableName, endsWithOUList, escape);
                    } else {
                        ouCrit1 = ouCrit1.or(OUUtil.getOUCriteriaWithEndsWITH(tableName, endsWithOUList, escape));
                    }
                }
            } else {
                ouCrit1 = OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList, escape);
            }
            if (crit == null) {
                crit = ouCrit1;
            } else {
                crit = crit.or(ouCrit1);
            }
        }

        if (groupExcludeList != null && !groupExcludeList.isEmpty()) {
            groupExcludeList = EscapeUtil.getEscapedOUDNList(groupExcludeList);
            Criteria excludeCrit = null;

            for (int i = 0; i < groupExcludeList.size(); i++) {
                String groupDN = (String) groupExcludeList.get(i);
                if (i == 0) {
                    // Each excluded DN is matched with operator 0 or 11 (ORed), so both the
                    // excluded object and anything the 11 match covers under it are removed once
                    // negated.
                    excludeCrit = new Criteria(Column.getColumn(tableName, columnName), groupDN, 0)
                            .or(new Criteria(Column.getColumn(tableName, columnName), groupDN, 11));
                } else {
                    excludeCrit = excludeCrit.or(new Criteria(Column.getColumn(tableName, columnName), groupDN, 0)
                            .or(new Criteria(Column.getColumn(tableName, columnName), groupDN, 11)));
                }
            }

            if (excludeCrit != null) {
                Criteria excCrit = excludeCrit.negate();
                // When groups are not appended and no include list exists, the OU criteria built
                // above are replaced by the exclusion alone, so the login sees everything except
                // the excluded DNs rather than its OUs minus them.
                if ((!appendGroups && IsIncludedGroupListEmpty) || crit == null) {
                    crit = excCrit;
                } else {
                    crit = crit.and(excCrit);
                }
            }
        }

        if (!tableName.endsWith("_SIDS")) {
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // LOGICAL_AND masks GROUPTYPE with 2147483648 (bit 31); a group is taken as
            // security-typed when the masked value equals that bit. setType(-5) marks the function
            // result as BIGINT so the 64-bit constant compares correctly.
            Column function = Column.createFunction("LOGICAL_AND",
                    new Object[] { Column.getColumn(tableName, "GROUPTYPE"), 2147483648L });
            function.setType(-5);
            Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
            if (isOUDelegation) {
                Criteria criteria = null;
                // Under OU-based delegation each group-type key maps to its own OU criteria: ""
                // means all types, "security" ANDs with the bit-31 test, and any other key ANDs
                // with its negation. The per-type pieces are ORed together.
                HashMap<String, Criteria> groupTypeCritHash = getAuthorizedGroupTypeCritHash(loginId, domainName);
                Iterator it = groupTypeCritHash.keySet().iterator();
                while (it.hasNext()) {
                    String groupType = (String) it.next();
                    Criteria ouCrit = groupTypeCritHash.get(groupType);
                    Criteria grpTypeCrit = null;
                    if (ouCrit != null) {
                        if (groupType.equalsIgnoreCase(""))// all group types
                        {
                            grpTypeCrit = ouCrit;
                        } else if (groupType.equalsIgnoreCase("security")) {
                            grpTypeCrit = groupTypeCriteria.and(ouCrit);
                        } else {
                            grpTypeCrit = groupTypeCriteria.negate().and(ouCrit);
                        }
                    }
                    if (criteria == null) {
                        criteria = grpTypeCrit;
                    } else {
                        // grpTypeCrit is null when its OU criteria is null; it is passed to or()
                        // as is.
                        criteria = criteria.or(grpTypeCrit);
                    }
                }
                // If the per-type map yields nothing, crit stays unchanged, possibly null.
                if (crit == null) {
                    crit = criteria;
                } else if (criteria != null) {
                    crit = crit.and(criteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);
                // An empty group type means both security and distribution are allowed, so no type
                // filter is added; "distribution" flips the test to exclude the security bit.
                if (!authorizedGroupType.equals("")) {
                    if (authorizedGroupType.equalsIgnoreCase("distribution")) {
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    if (crit == null) {
                        crit = groupTypeCriteria;
                    } else {
                        crit = crit.and(groupTypeCriteria);
                    }
                }
            }
        }
        return crit;
    }

    /**
     * Lists non-deleted groups under the domain's default naming context that the login may see,
     * each as Properties with distinguishedName, name ("" when absent) and groupType ("4" when
     * absent). Any exception is printed and the partial list returned.
     */
    public static ArrayList<String> getDelegatedGroupsWithOU(Long loginId, String domainName) {
        ArrayList groupList = new ArrayList();
        String tableName = "ADSMGroupGeneralDetails";
        try {
            Criteria crit = getOUCriteria(loginId, domainName);
            String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext()
                    .get(domainName);
            if (crit != null) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), defaultNamingContext,
                        11));
            } else {
                crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), defaultNamingContext, 11);
            }
            // IS_DELETED = 1 is ANDed here exactly as written; changing it alters which rows come
            // back.
            crit = crit
                    .and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows(tableName);
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    Properties prop = new Properties();
                    prop.put("distinguishedName", row.get("DISTINGUISHED_NAME").toString());
                    prop.put("name", row.get("GROUP_NAME") != null ? row.get("GROUP_NAME").toString() : "");
                    prop.put("groupType", row.get("GROUP_TYPE") != null ? row.get("GROUP_TYPE").toString() : "4");
                    groupList.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupList;
    }

    /**
     * Returns "EXCLUDED_GROUPOU" and "INCLUDED_GROUPOU" lists for the login. Note the opposite
     * polarity from getOUCriteria: here "security" negates the bit test because the criteria
     * selects groups to add to the excluded list.
     */
    public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList dNList1 = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            dNList1.addAll(getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));

            includeExcludeGroupOUMap.put("EXCLUDED_GROUPOU", dNList1);

            ArrayList dNList2 = getOUList(domainName, loginId);
            ArrayList includedGroupOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            includedGroupOUList.addAll(getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));

            boolean appendGroups = appendGroups(loginId);
            boolean IsIncludedGroupListEmpty = true;
            if (includedGroupOUList != null && !includedGroupOUList.isEmpty()) {
                IsIncludedGroupListEmpty = false;
                // With appendGroups on, included groups are merged into the delegated OUs only
                // when OUs exist; otherwise the include list is not carried into the result.
                if (appendGroups) {
                    if (dNList2 != null && !dNList2.isEmpty()) {
                        dNList2.addAll(includedGroupOUList);
                    }
                } else {
                    dNList2 = includedGroupOUList;
                }
            }

            // No append, no include list, but some exclusions: the included list is emptied so
            // consumers treat scope as "everything minus excluded".
            if ((!appendGroups && IsIncludedGroupListEmpty) && !dNList1.isEmpty()) {
                dNList2 = new ArrayList();
            }
            includeExcludeGroupOUMap.put("INCLUDED_GROUPOU", dNList2);

            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            Column function = Column.createFunction("LOGICAL_AND",
                    new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"), 2147483648L });
            function.setType(-5);
            Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
            if (isOUDelegation) {
                Criteria criteria = getExcludeGroupCritBasedOnGroupType(loginId, domainName, groupTypeCriteria);
                if (criteria != null) {
                    fillExcludedGroupList(dNList1, dNList2, criteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);

                if (!authorizedGroupType.equals("")) {// If it is not all groups (security and distribution), use the group type criteria to exclude the other group type.
                    if (authorizedGroupType.equalsIgnoreCase("security")) {
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    fillExcludedGroupList(dNList1, dNList2, groupTypeCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return includeExcludeGroupOUMap;
    }

    /**
     * Exception is swallowed; the list may then hold only OU exclusions or be empty.
     */
    public static ArrayList getDelegatedExcludeGroupOUList(String domainName, Long loginId) {
        ArrayList excludeGroupOUList = new ArrayList();
        try {
            excludeGroupOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            excludeGroupOUList.addAll(getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return excludeGroupOUList;
    }

    public static ArrayList getDelegatedIncludeGroupOUList(String domainName, Long loginId) {
        ArrayList includedGroupOUList = new ArrayList();
        try {
            includedGroupOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            includedGroupOUList.addAll(getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return includedGroupOUList;
    }

    /**
     * Returns the plain bit-31 "security" test, or under OU-based delegation the exclusion
     * criteria derived from it, which may be null. Unboxing a null isOUBasedDelegation throws.
     */
    public static Criteria getGroupTypeCriteria(String domainName, Long loginId, Boolean isOUBasedDelegation) {
        Column function = Column.createFunction("LOGICAL_AND",
                new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"), 2147483648L });
        function.setType(-5);
        Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
        if (isOUBasedDelegation) {
            Criteria criteria = getExcludeGroupCritBasedOnGroupType(loginId, domainName, groupTypeCriteria);
            return criteria;
        }
        return groupTypeCriteria;
    }


    /**
     * Computes every input eagerly, including appendGroups and group-type criteria, before
     * delegating.
     */
    public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName, Long roleActionId, Boolean ouBasedDelegation, ADMPAuthObject authObject) {
        return getIncludeExcludeGroupOUMap(loginId, domainName, roleActionId, ouBasedDelegation, authObject, getDelegatedIncludeGroupOUList(domainName, loginId), getDelegatedExcludeGroupOUList(domainName, loginId), appendGroups(loginId), getGroupTypeCriteria(domainName, loginId, ouBasedDelegation));
    }

    /**
     * Action-scoped variant: delegated OUs come from the role action, and the map also carries
     * "DELEGATED_OUS" and "IS_APPEND_GROUPS". The lists are put into the map before
     * fillExcludedGroupList runs, so anything it adds to excludeGroupOUList appears in the
     * returned map. Null appendGroups or ouBasedDelegation unboxes and throws outside the try.
     */
    public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName, Long roleActionId, Boolean ouBasedDelegation, ADMPAuthObject authObject, ArrayList includedGroupOUList, ArrayList excludeGroupOUList, Boolean appendGroups, Criteria groupTypeCriteria) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList dNList2 = getDelegatedOUListForAction(domainName, roleActionId, authObject);
            boolean IsIncludedGroupListEmpty = true;
            if (includedGroupOUList != null && !includedGroupOUList.isEmpty()) {
                IsIncludedGroupListEmpty = false;

            }

            if ((!appendGroups && IsIncludedGroupListEmpty) && !excludeGroupOUList.isEmpty()) {
                dNList2 = new ArrayList();
                includedGroupOUList = new ArrayList();
            }

            if (dNList2 == null) {
                dNList2 = new ArrayList();
            }

            includeExcludeGroupOUMap.put("EXCLUDED_GROUPOU", excludeGroupOUList);
            includeExcludeGroupOUMap.put("INCLUDED_GROUPOU", includedGroupOUList);
            includeExcludeGroupOUMap.put("DELEGATED_OUS", dNList2);
            includeExcludeGroupOUMap.put("IS_APPEND_GROUPS", appendGroups);

            if (ouBasedDelegation) {

                if (groupTypeCriteria != null) {
                    fillExcludedGroupList(excludeGroupOUList, dNList2, groupTypeCriteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);

                if (!authorizedGroupType.equals("")) {// If it is not all groups (security and distribution), use the group type criteria to exclude the other group type.
                    if (authorizedGroupType.equalsIgnoreCase("security")) {
                        // In the non-OU-delegation branch groupTypeCriteria must be non-null,
                        // since negate() is called on it.
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    fillExcludedGroupList(excludeGroupOUList, dNList2, groupTypeCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return includeExcludeGroupOUMap;
    }

    /**
     * Same as the two-argument map but keeps OUs and groups apart under "EXCLUDED_OU",
     * "EXCLUDED_GROUP", "INCLUDED_OU" and "INCLUDED_GROUP".
     */
    public static Hashtable getIncludeExcludeGroupOU(Long loginId, String domainName) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList excludedOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_OU", excludedOUList);

            ArrayList excludedGroupList = getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_GROUP", excludedGroupList);

            ArrayList delegatedOus = getOUList(domainName, loginId);
            ArrayList includedOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            ArrayList includedGroupList = getDelegatedGroupList(domainName, loginId, "group", "INCLUDE");

            boolean appendGroups = appendGroups(loginId);
            boolean IsIncludedGroupListEmpty = true;
            if ((includedOUList != null && !includedOUList.isEmpty()) || (includedGroupList != null && !includedGroupList.isEmpty())) {
                IsIncludedGroupListEmpty = false;
                if (appendGroups) {
                    if (delegatedOus != null && !delegatedOus.isEmpty()) {
                        // Delegated OUs are merged into the included OU list, not the group list,
                        // and only when appendGroups is on.
                        includedOUList.addAll(delegatedOus);
                    }
                }
            }

            if ((!appendGroups && IsIncludedGroupListEmpty) && (!excludedGroupList.isEmpty() || !excludedOUList.isEmpty())) {
                includedOUList = new ArrayList();
                includedGroupList = new ArrayList();
            }

            includeExcludeGroupOUMap.put("INCLUDED_GROUP", includedGroupList);
            includeExcludeGroupOUMap.put("INCLUDED_OU", includedOUList);

            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

            Column function = Column.createFunction("LOGICAL_AND",
                    new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"), 2147483648L });
            function.setType(-5);
            Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
            if (isOUDelegation) {

                Criteria criteria = getExcludeGroupCritBasedOnGroupType(loginId, domainName, groupTypeCriteria);
                if (criteria != null) {
                    // A combined copy is passed so the map's included lists stay separate;
                    // exclusions found are added to the excluded group list only.
                    ArrayList includedGroupOUList = new ArrayList();
                    includedGroupOUList.addAll(includedGroupList);
                    includedGroupOUList.addAll(includedOUList);
                    fillExcludedGroupList(excludedGroupList, includedGroupOUList, criteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);

                if (!authorizedGroupType.equals("")) {// If it is not all groups (security and distribution), use the group type criteria to exclude the other group type.
                    if (authorizedGroupType.equalsIgnoreCase("security")) {
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    ArrayList includedGroupOUList = new ArrayList();
                    includedGroupOUList.addAll(includedGroupList);
                    includedGroupOUList.addAll(includedOUList);
                    fillExcludedGroupList(excludedGroupList, includedGroupOUList, groupTypeCriteria);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return includeExcludeGroupOUMap;
    }

    /**
     * Treats a null or blank DN as excluded. Otherwise a DN is excluded when it ends with any
     * listed DN, compared case-insensitively, so a listed OU excludes everything beneath it. A
     * null list excludes nothing; a null entry in the list hits the catch and yields false.
     */
    public static boolean isExcludedGroup(String groupDN, ArrayList excludedGroupOUList) {
        try {
            if (groupDN == null || groupDN.trim().equals("")) {
                return true;
            } else if (excludedGroupOUList != null) {
                String dn;
                for (int k = 0; k < excludedGroupOUList.size(); k++) {
                    dn = (String) excludedGroupOUList.get(k);
                    if (groupDN.toLowerCase().endsWith(dn.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
}
