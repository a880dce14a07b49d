/*
 * Answers role questions about a login user ID from persistence: which tabs the user's rows lead
 * to, ordered by priority, whether the user is the default admin, and whether the default admin
 * still has the default password. Default admin name, service, domain and password come from the
 * product data provider's JSON. Each method catches its own exceptions, prints them, and falls
 * back to an empty list or false.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ADSRoleHandler {
    /**
     * Same as the two-argument form with no resource bundle, so tab display names stay as stored.
     */
    public static HashMap getAAADetails(Long userId){
        return ADSRoleHandler.getAAADetails(userId, null);
    }

    public static HashMap getAAADetails(Long userId, ADSResourceBundle rb) {
        HashMap aAAMap = new HashMap();
        aAAMap.put("AVAILABLE_TABS", ADSRoleHandler.getAvailableTabs(userId, rb));
        return aAAMap;
    }

    private static ArrayList getAvailableTabs(Long userId){
        return ADSRoleHandler.getAvailableTabs(userId, null);
    }

    private static ArrayList getAvailableTabs(Long userId, ADSResourceBundle rb){
        ArrayList<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();
        try{
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
            List<String> tableList = new ArrayList<String>();
            tableList.add("AaaLogin");
            tableList.add("AaaAccount");
            tableList.add("AaaAuthorizedRole");
            tableList.add("AaaRole");
            tableList.add("ADSRoleVsTab");
            tableList.add("ADSTabs");

            // One fetch returns the rows of all six tables related to this user's login, from the
            // login through its account and authorized roles to the role-to-tab links and tabs.
            DataObject dataObject = CommonUtil.getPersistence().get(tableList, c);

            // Keyed by PRIORITY so that iteration yields tabs in ascending priority; two tabs with
            // the same priority keep only the last one read, and a null priority throws, which
            // leaves the returned list empty.
            TreeMap hashMap = new TreeMap();
            Iterator<Row> it = dataObject.getRows("ADSTabs");
            while (it.hasNext()) {
            	Row tabRow = it.next();
            	Map<String, Object> tabDetails = new HashMap<String, Object>();
            	tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME"));
            	// With a bundle the stored display name is used as a resource key, otherwise the
            	// raw column value is returned.
            	tabDetails.put("TAB_DISPLAY_NAME", (rb == null) ? tabRow.get("TAB_DISPLAY_NAME") : rb.getString((String) tabRow.get("TAB_DISPLAY_NAME")));
            	tabDetails.put("TAB_URL", tabRow.get("TAB_URL"));
            	Long priorityId = (java.lang.Long) tabRow.get("PRIORITY");
            	hashMap.put(priorityId, tabDetails);
            }
            
            // The list is filled only after every row was read, so a failure above returns an
            // empty list rather than a partial one.
            Iterator iterator = hashMap.entrySet().iterator();
            while(iterator.hasNext()) {
            	Map.Entry entry = (Map.Entry) iterator.next();
            	tabList.add((Map<String, Object>) entry.getValue());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return tabList;
    }

    public static Boolean isDefaultAdmin(Long userId){
        try{
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject data = dataProvider.getDefaultAdminCredentials();
            // Matches only when USER_ID, NAME and DOMAINNAME all agree, that is when this user is
            // the configured default admin; missing JSON keys become null values in the criteria.
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("AaaLogin", "NAME"), data.optString("ADMIN_USER_NAME", null), 0)).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), data.optString("DOMAIN_NAME", null), 0));
            DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
            return !dO.isEmpty();
        }catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static Boolean isAdminPwdChanged(){
        try{
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject data = dataProvider.getDefaultAdminCredentials();
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO(data.optString("ADMIN_USER_NAME", null), data.optString("SERVICE_NAME", null), data.optString("DOMAIN_NAME", null));
            
            // The current password row's salt and algorithm hash the configured default password;
            // if that hash equals the stored one the password is unchanged and the method returns
            // false.
            Row passRow = accountDO.getFirstRow("currentPass");
            String salt = (String) passRow.get("SALT");
            String algorithm = (String) passRow.get("ALGORITHM");
            String password = (String) passRow.get("PASSWORD");
            String adminPassword = AuthUtil.getEncryptedPassword(data.optString("DEFAULT_PASSWORD", null), salt, algorithm);
            if(!password.equals(adminPassword))
                return true;
            else
                return false;
        }catch(Exception ex) {
            // Any failure, such as a missing account or password row, is reported as false, the
            // same as unchanged.
            ex.printStackTrace();
            return false;
        }
     
    }
}
