/*
 * Works out what a user may see from role data in the persistence layer. Tabs come from two joined
 * fetches, one through the user's directly authorized roles and one through roles of active
 * technician groups the user belongs to; both feed a map ordered by tab priority, where
 * direct-role tabs win when priorities collide. getGroupRoles uses the same active-group condition
 * to return the distinct role names granted through groups. The default-admin checks compare a
 * user id or the stored password with the credentials from the product data provider, and errors
 * are printed and turned into empty or false results.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ADSRoleHandler {
	
	public static HashMap getAAADetails(Long userId) {
		return getAAADetails(userId, null);
	}
	
	/**
	 * Wraps the tab list in a map under the single key AVAILABLE_TABS; a null bundle leaves
	 * display names as stored.
	 */
	public static HashMap getAAADetails(Long userId, ADSResourceBundle rb) {
		HashMap aAAMap = new HashMap();
		aAAMap.put("AVAILABLE_TABS",getAvailableTabs(userId, rb));
		return aAAMap;
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList getAvailableTabs(Long userId) {
		return getAvailableTabs(userId, null);
	}

	/**
	 * Builds the list in ascending PRIORITY order. Example: direct tabs at priorities 3 and 1 plus
	 * group tabs at 3 and 2 give 1 and 3 from direct roles and 2 from the group, returned in the
	 * order 1, 2, 3. An exception before the final copy yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList getAvailableTabs(Long userId, ADSResourceBundle rb) {		
		ArrayList<Map<String,Object>> tabList = new ArrayList<Map<String,Object>>();
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL); //NO I18N
			List<String> tableList = new ArrayList<String >();
			tableList.add("AaaLogin");
			tableList.add("AaaAccount");
			tableList.add("AaaAuthorizedRole");
			tableList.add("AaaRole");
			tableList.add("ADSRoleVsTab");
			tableList.add("ADSTabs");
			
			// The criteria select by user id, so the ADSTabs rows read below are those joined to
			// that user's login rows through the listed tables.
			DataObject dataObject = CommonUtil.getPersistence().get(tableList,c);
			TreeMap hashMap = new TreeMap();
			Iterator<Row> it = dataObject.getRows("ADSTabs");//NO I18N
			while(it.hasNext())
			{
				Row tabRow = it.next();
				Map<String, Object> tabDetails = new HashMap<String, Object>();
				tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME")); //NO I18N
				// With a bundle, the stored display name is used as a resource key and replaced by
				// its translation.
				tabDetails.put("TAB_DISPLAY_NAME", rb==null?tabRow.get("TAB_DISPLAY_NAME"):rb.getString((String) tabRow.get("TAB_DISPLAY_NAME"))); //NO I18N
				tabDetails.put("TAB_URL", tabRow.get("TAB_URL")); //NO I18N
				Long priorityId = (Long) tabRow.get("PRIORITY");
				
				// Priority is the map key, so two direct tabs sharing a priority collapse to the
				// last one read; a null priority makes the TreeMap throw and ends in the empty
				// result.
				hashMap.put(priorityId, tabDetails);
			}
			
			//Get Tabs based on groups with roles and tabs
			Criteria groupRoleCriteria = new Criteria(Column.getColumn("AAAUser", "USER_ID"), userId, QueryConstants.EQUAL);
			// Only groups whose status is true contribute tabs.
			groupRoleCriteria = groupRoleCriteria.and(new Criteria(Column.getColumn("FWTechnicianGroupDetails", "GROUP_STATUS"),Boolean.valueOf(true), QueryConstants.EQUAL));
			
			List<String> groupJoinList = new ArrayList<String >();
			groupJoinList.add("AAAUser");
			groupJoinList.add("FWTechnicianGroupVsUser");
			groupJoinList.add("FWTechnicianGroupDetails");
			groupJoinList.add("FWTechnicianGroupVsRoles");
			groupJoinList.add("AaaRole");
			groupJoinList.add("ADSRoleVsTab");
			groupJoinList.add("ADSTabs");
			DataObject groupRoleDO = CommonUtil.getPersistence().get(groupJoinList,groupRoleCriteria);
			
			Iterator<Row> it1 = groupRoleDO.getRows("ADSTabs");//NO I18N
			while(it1.hasNext())
			{
				Row tabRow = it1.next();
				Map<String, Object> tabDetails = new HashMap<String, Object>();
				tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME")); //NO I18N
				tabDetails.put("TAB_DISPLAY_NAME", rb==null?tabRow.get("TAB_DISPLAY_NAME"):rb.getString((String) tabRow.get("TAB_DISPLAY_NAME"))); //NO I18N
				tabDetails.put("TAB_URL", tabRow.get("TAB_URL")); //NO I18N
				Long priorityId = (Long) tabRow.get("PRIORITY");
					
				//Add only uncommon tabs
				if(!hashMap.containsKey(priorityId)) {
					// Unlike the first loop, existing keys are kept, so a group tab never replaces
					// a tab granted directly.
					hashMap.put(priorityId, tabDetails);
				}
			}
			
			// TreeMap iteration runs in ascending key order, which becomes the order of the
			// returned list.
			Iterator<Map.Entry<Long, Map<String, Object>>> iterator = hashMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, Map<String, Object>> entry = iterator.next();
				tabList.add(entry.getValue());
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return tabList;
	}
	/**
	 * True only when a login row matches the given user id together with the default admin's name
	 * and domain from the product data provider; a name or domain absent from that data is passed
	 * as null. Errors give false.
	 */
	public static Boolean isDefaultAdmin(Long userId) {
		try {
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			JSONObject data = dataProvider.getDefaultAdminCredentials();

			Criteria c = (new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)).and(new Criteria(Column.getColumn("AaaLogin", "NAME"), data.optString("ADMIN_USER_NAME",null), 0)).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), data.optString("DOMAIN_NAME",null), 0));
			
			DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
			return !dO.isEmpty();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	/**
	 * Hashes the default password with the salt and algorithm of the "currentPass" row and
	 * compares the texts; true means they differ, while equal hashes or any exception, such as a
	 * missing account, give false.
	 */
	public static Boolean isAdminPwdChanged() {
		try {
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			JSONObject data = dataProvider.getDefaultAdminCredentials();
			DataObject accountDO = AuthDBUtil.getAccountPasswordDO(data.optString("ADMIN_USER_NAME",null), data.optString("SERVICE_NAME",null), data.optString("DOMAIN_NAME",null));
			
		
			Row passRow = accountDO.getFirstRow("currentPass");
			String salt = (String) passRow.get("SALT");
			String algorithm = (String) passRow.get("ALGORITHM");
			String password = (String) passRow.get("PASSWORD");

			String adminPassword = AuthUtil.getEncryptedPassword(data.optString("DEFAULT_PASSWORD",null), salt, algorithm);
			if(!password.equals(adminPassword)) {
				return true;
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Role names are gathered in a HashSet, so duplicates from several groups appear once and the
	 * list order is not defined.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getGroupRoles(Long userId){
		HashSet<String> roleNames = new HashSet<String>();
		try {
		
			SelectQuery groupRoleSQ = new SelectQueryImpl(Table.getTable("FWTechnicianGroupDetails"));
			
			// Joins groups to their users and to their roles so one query can filter by user id
			// and group status together.
			groupRoleSQ.addJoin(new Join("FWTechnicianGroupDetails", "FWTechnicianGroupVsUser",new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
			groupRoleSQ.addJoin(new Join("FWTechnicianGroupVsUser", "AAAUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
			groupRoleSQ.addJoin(new Join("FWTechnicianGroupDetails", "FWTechnicianGroupVsRoles",new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
			groupRoleSQ.addJoin(new Join("FWTechnicianGroupVsRoles", "AAARole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
			
			groupRoleSQ.addSelectColumn(Column.getColumn("FWTechnicianGroupDetails", "GROUP_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("FWTechnicianGroupDetails", "GROUP_STATUS"));
			groupRoleSQ.addSelectColumn(Column.getColumn("FWTechnicianGroupVsUser", "GROUP_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("FWTechnicianGroupVsUser", "USER_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("FWTechnicianGroupVsRoles", "GROUP_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("FWTechnicianGroupVsRoles", "ROLE_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("AAAUser", "USER_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("AAARole", "ROLE_ID"));
			groupRoleSQ.addSelectColumn(Column.getColumn("AAARole", "NAME"));
			
			Criteria userCriteria = new Criteria(Column.getColumn("AAAUser", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria groupCriteria = new Criteria(Column.getColumn("FWTechnicianGroupDetails", "GROUP_STATUS"),Boolean.valueOf(true), QueryConstants.EQUAL);
			
			groupRoleSQ.setCriteria(userCriteria.and(groupCriteria));
			
			DataObject dataObject = CommonUtil.getPersistence().get(groupRoleSQ);
			if(!dataObject.isEmpty()) {
				Iterator<Row> roleRows = dataObject.getRows("AAARole");
				while(roleRows.hasNext()) {
					Row row = roleRows.next();
					roleNames.add((String)row.get("NAME"));
				}
			}
		}
		catch(Exception e) {
			// Any failure returns an empty list rather than null.
			e.printStackTrace();
			return new ArrayList<String>();
		}
		return new ArrayList<String>(roleNames);
	}
		
}
