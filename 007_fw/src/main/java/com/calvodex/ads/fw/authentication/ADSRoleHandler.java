/*
 * Reads role-based UI data and facts about the default admin account from the persistence layer.
 * getAAADetails returns a map whose AVAILABLE_TABS entry holds the user's tabs ordered by tab
 * priority, with display names optionally translated through a resource bundle. isDefaultAdmin and
 * isAdminPwdChanged compare the stored login row and password hash against the default admin
 * credentials supplied by the product's ProductDataProvider. Failures are caught and printed,
 * giving an empty tab list or false.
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
     * Same as the two-argument form with no bundle, so display names stay as stored.
     */
    public static HashMap getAAADetails(Long userId) 
    {
        return getAAADetails(userId, null);    
    }
    
    public static HashMap getAAADetails(Long userId, ADSResourceBundle rb) 
    {
        HashMap aAAMap = new HashMap();
        aAAMap.put("AVAILABLE_TABS", getAvailableTabs(userId, rb));
        
        return aAAMap;
    }
    
    /**
     * Variant without a bundle; tab display names are returned untranslated.
     */
    private static ArrayList getAvailableTabs(Long userId) 
    {
        return getAvailableTabs(userId, null);
    }
    
    private static ArrayList getAvailableTabs(Long userId, ADSResourceBundle rb)
    {
    	ArrayList<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();
    	Map<String, Object> tabDetails = null;
    	try
    	{
    		// Fetches the login data for this user id together with the related rows of the listed
    		// tables; the ADSTabs rows are then read from that result.
    		Criteria c = new Criteria( Column.getColumn("AaaLogin", "USER_ID"),userId, 0);
    		List<String> TableList = new ArrayList<String>();
    		TableList.add("AaaLogin");
    		TableList.add("AaaAccount");
    		TableList.add("AaaAuthorizedRole");
    		TableList.add("AaaRole");
    		TableList.add("ADSRoleVsTab");
    		TableList.add("ADSTabs");
    		DataObject dataObject = CommonUtil.getPersistence().get(TableList,c);
    		Iterator<Row> it=dataObject.getRows("ADSTabs");
    		
    		// Keyed by PRIORITY, so iteration yields tabs in ascending priority, e.g. priorities
    		// 3, 1, 2 give the order 1, 2, 3; two tabs with the same priority leave only the last
    		// one read.
    		TreeMap hashMap = new TreeMap<Long, Map<String, Object>>();
    		
    		while(it.hasNext())
    		{
    			Row tabRow = it.next();
    			tabDetails = new HashMap<String, Object>();
    			tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME"));
    			// With a bundle, the stored TAB_DISPLAY_NAME is used as a key and its translation
    			// is stored instead.
    			tabDetails.put("TAB_DISPLAY_NAME", (rb == null) ? tabRow.get("TAB_DISPLAY_NAME") : rb.getString((String)tabRow.get("TAB_DISPLAY_NAME")));
    			tabDetails.put("TAB_URL", tabRow.get("TAB_URL"));
    			Long priorityId = (Long) tabRow.get("PRIORITY");
    			hashMap.put(priorityId, tabDetails);
    		}
    		Iterator iterator = hashMap.entrySet().iterator(); 
    		while(iterator.hasNext()) 
    		{
                Map.Entry entry = (Map.Entry) iterator.next();
                tabList.add((Map) entry.getValue());
            }
    	}
        catch (Exception e) 
        {
            // The list is only filled after the fetch and sorting, so a failure during the fetch
            // returns an empty list.
            e.printStackTrace();
        }
        return tabList;
    }
    
    public static Boolean isDefaultAdmin(Long userId) 
    {
        try
        {
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject data = dataProvider.getDefaultAdminCredentials();
            // The result is non-empty only if this user's login row also carries the default
            // admin's name and domain.
            Criteria c = new Criteria( Column.getColumn("AaaLogin", "USER_ID"),userId, 0).
              and ( new Criteria( Column.getColumn("AaaLogin", "NAME"),data.getString("ADMIN_USER_NAME"), 0)).
              and ( new Criteria( Column.getColumn("AaaLogin", "DOMAINNAME"), data.getString("DOMAIN_NAME"), 0));
            DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
            return !dO.isEmpty();
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            // Provider or lookup failures count as not being the default admin.
            return false;
        }
    }
    
    public static Boolean isAdminPwdChanged() 
    {
        try
        {
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject data = dataProvider.getDefaultAdminCredentials();
            // Loads the default admin's account together with its current password row.
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO(data.getString("ADMIN_USER_NAME"), data.getString("SERVICE_NAME"), data.getString("DOMAIN_NAME"));
            Row passRow = accountDO.getFirstRow("currentPass");
            
            String salt = (String) passRow.get("SALT");
            String algorithm = (String) passRow.get("ALGORITHM");
            String password = (String) passRow.get("PASSWORD");
            
            // Hashes the default password with the stored salt and algorithm so the result can be
            // compared with the stored hash as a string; any difference means the password was
            // changed.
            String adminPassword = AuthUtil.getEncryptedPassword(data.getString("DEFAULT_PASSWORD"), salt, algorithm);
            if(!(password.equals(adminPassword))){
                return true;
            }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        // Reached when the hashes match or on any failure, so errors read as "not changed".
        return false;
    }
    
}
