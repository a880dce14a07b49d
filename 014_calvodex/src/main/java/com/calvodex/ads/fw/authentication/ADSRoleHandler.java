/*
 * Builds per-user authorization data: the tabs a user can see, in priority order, plus checks
 * against the default admin credentials supplied by the product data provider. getAAADetails wraps
 * the tab list in a map under AVAILABLE_TABS. getAvailableTabs reads, in one persistence call, the
 * tables linking a login through its account and roles to ADSTabs, filtered by user id. Every
 * method catches its exceptions, prints the stack trace and falls back to an empty list or false.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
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
	 * Without a resource bundle, tab display names are returned as stored rather than localized.
	 */
	public static HashMap getAAADetails(Long userId){
		return getAAADetails(userId, null);
	}

	public static HashMap getAAADetails(Long userId, ADSResourceBundle rb){
		
		HashMap aaaMap = new HashMap();
		
		 aaaMap.put("AVAILABLE_TABS",getAvailableTabs(userId, rb));

		return aaaMap;
	}

	private static ArrayList getAvailableTabs(Long userId){
		return getAvailableTabs(userId, null);
	}

	private static ArrayList getAvailableTabs(Long userId, ADSResourceBundle rb){
		ArrayList<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();
		try{
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add("AaaLogin");
			tableList.add("AaaAccount");
			tableList.add("AaaAuthorizedRole");
			tableList.add("AaaRole");
			tableList.add("ADSRoleVsTab");
			tableList.add("ADSTabs");
			
			// The whole chain from AaaLogin to ADSTabs comes back in one DataObject, and the
			// ADSTabs rows in it are read as this user's tabs.
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
			// Keying by PRIORITY sorts tabs ascending: priorities 3, 1, 2 come out as 1, 2, 3. Two
			// tabs with the same priority collapse to whichever row was read last.
			TreeMap hashMap = new TreeMap();

			for(Iterator<Row> it = dataObject.getRows("ADSTabs"); it.hasNext();){
				Row tabRow = it.next();
				Map<String, Object> tabDetails = new HashMap();
				tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME"));
				// With a bundle, the stored display name is used as a resource key and replaced by
				// its localized text.
				tabDetails.put("TAB_DISPLAY_NAME", rb == null ? tabRow.get("TAB_DISPLAY_NAME") : rb.getString((String)tabRow.get("TAB_DISPLAY_NAME")));
				tabDetails.put("TAB_URL", tabRow.get("TAB_URL"));

				Long priorityId = (Long) tabRow.get("PRIORITY");
				hashMap.put(priorityId, tabDetails);
			}
			for(Iterator it = hashMap.entrySet().iterator(); it.hasNext();){
				Map.Entry entry = (Map.Entry)it.next();
				// Values are copied in the TreeMap's key order, so the returned list keeps the
				// priority sort.
				tabList.add((Map)entry.getValue());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tabList;
	}
	
	/**
	 * Check whether the userId is the default admin or not. 
	 * @param userId login user id
	 * @return boolean as true if the userId is admin
	 */
	public static Boolean isDefaultAdmin(Long userId){
		// The result is true only when one AaaLogin row matches all three values: the given user
		// id, the admin user name and the admin domain. Any exception yields false.
		try{
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			JSONObject data = dataProvider.getDefaultAdminCredentials();
			Criteria c  = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AaaLogin","NAME"), data.getString("ADMIN_USER_NAME"), QueryConstants.EQUAL) );
			c = c.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), data.getString("DOMAIN_NAME"), QueryConstants.EQUAL) );
			DataObject dataObject =CommonUtil.getPersistence().get("AaaLogin", c);
			return !dataObject.isEmpty();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Check whether admin password is modifed or not
	 * @return boolean as true if password is changed
	 */
	public static Boolean isAdminPwdChanged(){
		try{
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			JSONObject data = dataProvider.getDefaultAdminCredentials();
			// The account is looked up by the default admin's name, service and domain from the
			// product data provider.
			DataObject accountDO = AuthDBUtil.getAccountPasswordDO(data.getString("ADMIN_USER_NAME"), data.getString("SERVICE_NAME"), data.getString("DOMAIN_NAME"));
			Row passRow = accountDO.getFirstRow("currentPass");
			String salt = (String) passRow.get("SALT");
			String algorithm = (String)  passRow.get("ALGORITHM");
			
			String password = (String) passRow.get("PASSWORD");
			// The default password is hashed with the current password's salt and algorithm; a
			// hash that differs from the stored one means the password was changed. Any error,
			// such as a missing row, is reported as unchanged.
			String adminPassword = AuthUtil.getEncryptedPassword(data.getString("DEFAULT_PASSWORD"), salt, algorithm);
			
			if(!password.equals(adminPassword)){
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
}
