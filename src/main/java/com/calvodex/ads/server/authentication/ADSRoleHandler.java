/*
 * Role lookups on the AaaLogin tables. They return the tabs a user's roles grant in priority order
 * and tell whether a user id is the built-in admin login. They also tell whether that admin's
 * password still equals its default value. Errors are printed and mapped to empty or false
 * results.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public  class ADSRoleHandler {
    
    /**
	 * Collects the authorization details of the given user, currently the tabs
	 * available to it.
	 * @param userId
	 * @return HashMap
	 */
    public static HashMap getAAADetails(Long userId) {
        HashMap aAAMap = new HashMap();
        aAAMap.put("AVAILABLE_TABS", getAvailableTabs(userId));
        return aAAMap;
    }
    
    /**
     * Fetches the user's login, account, role and tab rows in one query and lists each ADSTabs
     * row's NAME, DISPLAY_NAME and URL.
     */
    private static ArrayList getAvailableTabs(Long userId) {

        ArrayList tabList = new ArrayList();
        try {
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("AaaLogin");
            tableList.add("AaaAccount");
            tableList.add("AaaAuthorizedRole");
            tableList.add("AaaRole");
            tableList.add("ADSRoleVsTab");
            tableList.add("ADSTabs");

            DataObject dataObject = CommonUtil.getPersistence().get(tableList, c);

            // tabs sorted by their priority
             TreeMap hashMap = new TreeMap();
            for (Iterator it = dataObject.getRows("ADSTabs"); it.hasNext();) {
                Row tabRow = (Row) it.next();

                Map tabDetails = new HashMap();
                tabDetails.put("NAME", tabRow.get("NAME"));
                tabDetails.put("DISPLAY_NAME", tabRow.get("DISPLAY_NAME"));
                tabDetails.put("URL", tabRow.get("URL"));
                Long priorityId = (Long) tabRow.get("PRIORITY_ID");
                hashMap.put(priorityId, tabDetails);
            }
             for (Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext();) {
                 Map.Entry entry = (Map.Entry) iterator.next();                
                 
                    tabList.add((Map) entry.getValue());                
                   
                   
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabList;
    }

    /**
     * True only when this user id belongs to the login named admin in the AD360 Authentication
     * domain; no match or an error gives false.
     */
    public static Boolean isDefaultAdmin(Long userId) {
        try {
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "AD360 Authentication", QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
            return !dO.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Hashes the default value with the stored salt and algorithm and compares it with the stored
     * hash, so a mismatch means the password was changed; a missing row or any error reports
     * false.
     */
    public static Boolean isAdminPwdChanged() {
        try {
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO("admin", "System", "AD360 Authentication");
            Row passRow = accountDO.getFirstRow("currentPass");
            String salt = (String) passRow.get("SALT");
            String algorithm = (String) passRow.get("ALGORITHM");
            String password = (String) passRow.get("PASSWORD");

            String adminPassword = AuthUtil.getEncryptedPassword("admin", salt, algorithm);
            if (!password.equals(adminPassword)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
