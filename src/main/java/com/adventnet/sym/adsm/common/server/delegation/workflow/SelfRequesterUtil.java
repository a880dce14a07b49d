/*
 * Answers whether self-service requesting is on for the whole product, for a domain or for a
 * login, and lists the domains and OU distinguished names configured under policy id -2L. The
 * domain check requires that policy to be enabled and a mapping row for the domain or for "All
 * Domains". The OU lookups also need a license that is neither free nor standard. The class holds
 * no state, and each lookup reads the database afresh. The query methods catch any exception,
 * print it and return false or whatever list was built so far.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelfRequesterUtil {

    /**
     * True only when a board-member row exists for this login with the self-requester board id and
     * status ACTIVE; any failure during the lookup is printed and reported as false.
     */
    public static boolean isSelfRequester(long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0)
                    .and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), WorkFlowUserHandler.SELF_REQUESTER_BOARD_ID, 0)
                    .and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", 0);
            return DBUtil.hasRow(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSelfRequestEnabled() {
        return WorkflowGroupHandler.isPolicyEnabled(-2L);
    }

    /**
     * A disabled policy short-circuits to false before any query. Otherwise a single mapping row
     * for policy -2L whose DOMAIN_NAME is either the literal "All Domains" or this exact name is
     * enough, so a wildcard row enables every domain.
     */
    public static boolean isDomainEnabledForSelfRequest(String domainName) {
        try {
            if (!isSelfRequestEnabled()) {
                return false;
            }
            Criteria criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), -2L, 0)
                    .and(new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "DOMAIN_NAME"), "All Domains", 0)
                            .or(Column.getColumn("PolicyVsReqRoleMapping", "DOMAIN_NAME"), domainName, 0));
            return DBUtil.hasRow("PolicyVsReqRoleMapping", criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static List<String> getConfigDomainFlatNameList() {
        return getDomainsForSelfRequest(false);
    }

    public static List<String> getEnabledDomainFlatNameList() {
        return getDomainsForSelfRequest(true);
    }

    /**
     * With enableFlag false the configured domains are listed even when the policy is disabled;
     * with true a disabled policy gives an empty input list.
     */
    private static List<String> getDomainsForSelfRequest(boolean enableFlag) {
        List<String> domainList = new ArrayList<>();
        try {
            if (!enableFlag || isSelfRequestEnabled()) {
                Criteria criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), -2L, 0);
                Iterator<?> it = CommonUtil.getPersistence().get("PolicyVsReqRoleMapping", criteria).getRows("PolicyVsReqRoleMapping");
                while (it.hasNext()) {
                    String domainName = (String) ((Row) it.next()).get("DOMAIN_NAME");
                    // A wildcard row returns the full configured-domain list at once and drops any
                    // names collected before it. For example, rows [A, "All Domains"] return every
                    // configured domain, not [A].
                    if (domainName.equals("All Domains")) {
                        return DomainUtil.getConfiguredDomainFlatNameList();
                    }
                    domainList.add(domainName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no wildcard row exists, when the policy is disabled, or after an exception;
        // the names gathered so far, possibly none, are converted to flat names here.
        return DomainUtil.getDomainFlatNameList(domainList);
    }

    /**
     * Returns raw DNs when the domain excludes child OUs and escaped DNs otherwise, so the two
     * results differ only in escaping.
     */
    public static ArrayList getOuDnListWithExcludeChildOu(String domainName) {
        if(isExcludeChildOu(domainName)) {
            return getOuDnList(domainName);
        }
        return getEscapedOuDnList(domainName);
    }

    /**
     * The exclude flag is per domain, so every OU gets the same value. Duplicate DNs, such as
     * several "-" placeholders, collapse into one key.
     */
    public static HashMap<String, Boolean> getOuDnVsExcludeChildOu(String domainName) {
        HashMap<String, Boolean> ouDnVsExcludeChildOu = new HashMap<>();
        boolean isExcludeChildOu = isExcludeChildOu(domainName);
        for (String ouDn : getOuDnList(domainName)) {
            ouDnVsExcludeChildOu.put(ouDn, isExcludeChildOu);
        }
        return ouDnVsExcludeChildOu;
    }

    public static ArrayList getEscapedOuDnList(String domainName) {
        return EscapeUtil.getEscapedOUDNList(getOuDnList(domainName));
    }

    public static ArrayList<String> getOuDnList(String domainName) {
        return getOuDnList(domainName, Boolean.TRUE);
    }
    
    public static ArrayList<String> getOuDnListWithoutRoot(String domainName) {
        return getOuDnList(domainName, Boolean.FALSE);
    }

    /**
     * Joins the policy's OU GUIDs to stored OU details by GUID and yields one string per mapping
     * row. A known DN wins. Otherwise, when canHaveRoot is set and the GUID value contains "DC",
     * that value itself is used. Anything else becomes "-". For example, a row with a null DN and
     * a GUID value containing "DC" yields the GUID through getOuDnList(domain) but "-" through
     * getOuDnListWithoutRoot. The connection and data set are closed in finally, even after a
     * failure.
     */
    private static ArrayList<String> getOuDnList(String domainName, boolean canHaveRoot) {
        ArrayList<String> ouList = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Unlicensed or disabled domains return an empty list without opening a connection, so
            // finally receives nulls.
            if (isLicensedAndDomainEnabled(domainName)) {
                Table baseTable = Table.getTable("RequesterPolicyOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addJoin(new Join(baseTable,joinTable, new String[]{"OU_OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1));
                query.addSelectColumn(Column.getColumn("RequesterPolicyOUMapping", "OU_OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
                query.setCriteria(new Criteria(Column.getColumn("RequesterPolicyOUMapping","POLICY_ID"), -2L, 0)
                        .and(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0));
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    String dn = (String) dataSet.getValue("DISTINGUISHED_NAME");
                    String objectGuid = (String) dataSet.getValue("OU_OBJECT_GUID");
                    String dnValue;
                    if (dn != null) {
                        dnValue = dn;
                    } else if (canHaveRoot && objectGuid.contains("DC")) {
                        dnValue = objectGuid;
                    } else {
                        dnValue = "-"; // placeholder when no distinguished name is known for the OU
                    }
                    ouList.add(dnValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return ouList;
    }

    /**
     * Needs the same license and domain gate as the OU list, then true if any mapping row for
     * policy -2L and this domain has IS_EXCLUDE_CHILD_OU set.
     */
    public static boolean isExcludeChildOu(String domainName) {
        try {
            if (!isLicensedAndDomainEnabled(domainName)) {
                return false;
            }
            Criteria crit = new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), -2L, 0)
                    .and(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0)
                    .and(Column.getColumn("RequesterPolicyOUMapping", "IS_EXCLUDE_CHILD_OU"), true, 0);
            return DBUtil.hasRow("RequesterPolicyOUMapping", crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private static boolean isLicensedAndDomainEnabled(String domainName) {
        return isLicensedForSelfRequest() && isDomainEnabledForSelfRequest(domainName);
    }

    /**
     * Licensed here means the edition is neither free nor standard; both checks query LicenseMgr
     * separately.
     */
    private static boolean isLicensedForSelfRequest() {
        return !LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense();
    }
    
}
