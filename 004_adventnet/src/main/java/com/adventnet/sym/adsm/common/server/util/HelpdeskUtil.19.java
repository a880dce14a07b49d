package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.popup.datasource.ActiveSessionDataSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

/**
 * Static helpers that read the login, role and group tables and sign out sessions. Every method
 * catches its own exceptions and returns whatever it had built so far, an empty map, null or -1,
 * rather than throwing.
 */
public class HelpdeskUtil implements FcLayoutConstants  {

	
	private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());
	
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Hashtable getDelegatedRoleDetails(Hashtable<Long,Long> mgmtVsParentAction,ArrayList parentIds,Hashtable parentIdVsName,Long[] loginIds,AdventNetResourceBundle rb)  {
		Hashtable loginIdVsDomainValues = new Hashtable();
		try {
			Hashtable tempLoginIdVsDomainValues = new Hashtable();
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ADMPUsersRoleMapping"));
			Join join1 = new Join("ADMPUsersRoleMapping",
					"ADMPRolePermissions", new String[] { "ADMP_ROLE_ID" },
					new String[] { "ADMP_ROLE_ID" }, 1);
			Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails",
					new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1);
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);

			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
			crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
			query.addJoin(join1);
			query.addJoin(join2);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
				while (ite.hasNext()) {
					Row row = (Row) ite.next();
					Long loginId = (Long)row.get("LOGIN_ID");
					String domainName = (String)row.get("ADMP_DOMAIN_NAME");
					Long roleId = (Long)row.get("ADMP_ROLE_ID");
					Long mapping_id = (Long)row.get("ROLE_OU_MAPPING_ID");
					Iterator it = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0)) ;
					while(it.hasNext()){
					Row r = (Row)it.next();
					Long actionId = (Long)r.get("ACTION_ID");
					Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
					Long parentId = (Long)r1.get("PARENT_ID");
					String actionName = rb.getString((String)r1.get("ACTION_NAME"));
					// Actions listed in POPUP_REJECT_ACTION_IDS are skipped, but the ACTION_NAME
					// lookup above has already run for them.
					if(Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId))
						continue;
					if (tempLoginIdVsDomainValues.get(loginId) == null)
						tempLoginIdVsDomainValues.put(loginId, new Hashtable());
					Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
					if (domainVsValues.get(domainName) == null)
						domainVsValues.put(domainName, new ArrayList());
					ArrayList mgmtVsValueList = (ArrayList)domainVsValues.get(domainName);
					try{	
						// Probes whether slot mapping_id-1 already exists. ROLE_OU_MAPPING_ID is
						// used as a 1-based index into this list, so an id of 3 reads index 2.
						mgmtVsValueList.get(Integer.parseInt(mapping_id.toString()) -1);
					}
						catch (IndexOutOfBoundsException ie) {
							// If the list is well short of the slot, pads it with mapping_id new
							// tables inserted at positions 0 to mapping_id-1. Example: an empty
							// list and mapping_id 3 become three entries, so get(2) then succeeds.
							// Otherwise it inserts a single table at the slot, which needs size to
							// be at least mapping_id-1 or add throws.
							if(mgmtVsValueList.size() < mapping_id-1){
								for(int i= 0 ;i <  mapping_id ; i++)
									mgmtVsValueList.add(i, new Hashtable());
							}
							else
								mgmtVsValueList.add(Integer.parseInt(mapping_id.toString()) -1,new Hashtable());
						}
					Hashtable mgmtVsValue = (Hashtable)mgmtVsValueList.get(Integer.parseInt(mapping_id.toString()) -1);
					// Translates the action's parent to a management key. If the parent is missing
					// from mgmtVsParentAction, the key is null and the Hashtable put below throws
					// NullPointerException. The outer catch then ends the whole build.
					Long mgmtId = (Long)mgmtVsParentAction.get(parentId);
					if(mgmtVsValue.get(mgmtId) == null)
						mgmtVsValue.put(mgmtId, "");
					String value = (String)mgmtVsValue.get(mgmtId);
					// Each value is a list of localized action names, each one followed by ", ". A
					// name is appended only if the string does not already contain it, so
					// duplicates are dropped by substring match.
					if(value.equals(""))
						value =  rb.getString(actionName) +  ", ";
					else{
					if(!value.contains(rb.getString(actionName)))
					value += rb.getString(actionName) + ", ";
					}
					mgmtVsValue.put(mgmtId, value);
				}
			}
				
				// Builds an entry for every requested loginId, even those with no matching rows,
				// so callers always get a table per id. The entry for an id with no rows is empty.
				for(Long loginId : loginIds) {
					Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
					loginIdVsDomainValues.put(loginId, new Hashtable());
					Hashtable finalDomainVsValue = (Hashtable)loginIdVsDomainValues.get(loginId);
					if(domainVsValues !=null){
						for( Object domain : domainVsValues.keySet()) {
							ArrayList mgmtVsValueList = (ArrayList)domainVsValues.get(domain.toString());
							if (finalDomainVsValue.get(domain.toString()) == null)
								finalDomainVsValue.put(domain.toString(), new ArrayList());
							ArrayList finalValueList = (ArrayList)finalDomainVsValue.get(domain.toString());
							for( int i = 0 ; i < mgmtVsValueList.size() ; i++) {
								Hashtable mgmtVsValue = (Hashtable)mgmtVsValueList.get(i);
								try{	
									finalValueList.get(i);
								}
								catch (IndexOutOfBoundsException ie) {
									// Grows finalValueList in step with the source list. Because i
									// counts up from 0, the slot added is always at the end.
									finalValueList.add(i,new Hashtable());
								}
								Hashtable finalValue = (Hashtable)finalValueList.get(i );
								if( finalValue == null )
									finalValue = new Hashtable();
								for( Object key : mgmtVsValue.keySet()) {
									String value = (String)mgmtVsValue.get(key);
									// Strips the trailing ", " from the joined names. For example,
									// "Reset, Unlock, " becomes "Reset, Unlock". The key is
									// localized through parentIdVsName, which must hold every
									// management key used.
									finalValue.put(rb.getString((String)parentIdVsName.get(key)), value.substring( 0 , value.length()-2));
								}
							}
						} 
					}
				}	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return loginIdVsDomainValues;
	}	
	
	
	/**
	 * Maps each login id to a table with "fullName" (run through the resource bundle) and
	 * "domainName". It relies on every login row having a matching AaaUser row, or getRow returns
	 * nothing and the loop ends in the catch.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Hashtable< Long , Hashtable> getLoginIdvsName(AdventNetResourceBundle rb){
		Hashtable loginIdvsName = new Hashtable();
		try{
			Table baseTable = Table.getTable("AaaLogin");
			Table userTable = Table.getTable("AaaUser");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, userTable, new String []{"USER_ID"}, new String []{"USER_ID"}, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("AaaLogin");
			while(it.hasNext()){
				Row row = (Row) it.next();
				Long loginId = (Long)row.get("LOGIN_ID");
				Long userId = (Long)row.get("USER_ID");
				String domainName = (String)row.get("DOMAINNAME");
				Row userTableRow = dataObject.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"),userId,0));
				String fullName = (String)userTableRow.get("FULL_NAME");
				Hashtable hash = new Hashtable();
				hash.put("fullName", rb.getString(fullName));
				hash.put("domainName", domainName);
				loginIdvsName.put(loginId, hash);
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loginIdvsName;
	}
	
	/**
	 * Maps every login id to "DOMAIN\NAME". It returns an empty map on no rows or on error.
	 */
	public static HashMap<Long, String> getLoginIdVsSamMap() {
		HashMap< Long, String > loginIdVsName = new HashMap<Long, String>();
		try {
			Table table = Table.getTable("AaaLogin");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column("AaaLogin", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(dataObj != null && !dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("AaaLogin");
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					Long loginId = (Long) r.get("LOGIN_ID");
					String technicianName = (String) r.get("NAME");
					String domainName = (String) r.get("DOMAINNAME");
					loginIdVsName.put(loginId, domainName+"\\"+technicianName); 
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loginIdVsName;
	}
	
	/**
	 * Maps helpdesk group ids to group names by matching OBJECT_GUID.
	 */
	public static HashMap<Long,String> getGroupIdVsNameMap(){
		HashMap<Long,String> groupIdVsName=new HashMap<Long,String>();
		try {
			Table table=Table.getTable("ADMPGroupBasedHDT");
			SelectQuery sq=new SelectQueryImpl(table);
			sq.addJoin(new Join("ADMPGroupBasedHDT", "ADSMGroupGeneralDetails", new String [] {"OBJECT_GUID"}, new String [] {"OBJECT_GUID"}, 1));
			sq.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator iterator = dataObject.getRows("ADMPGroupBasedHDT");
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Long groupId = (Long)row.get("GROUP_ID");
				String objectGuid = (String)row.get("OBJECT_GUID");
				Row baseTableRow = dataObject.getRow("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), objectGuid, 0));
				String groupName = (String)baseTableRow.get("GROUP_NAME");
				groupIdVsName.put(groupId,groupName);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return groupIdVsName;
	}
	
	
	/**
	 * Returns "DOMAIN\NAME" for one login, or null if none is found or the query fails.
	 */
	public static String getSamAccName(Long loginId) {
		try {
			Table table = Table.getTable("AaaLogin");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column("AaaLogin", "*"));
			Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, 0);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!(dataObj == null || dataObj.isEmpty())) {
				Row r = dataObj.getFirstRow("AaaLogin");
				String technicianName = (String) r.get("NAME");
				String domainName = (String) r.get("DOMAINNAME");
				return domainName+"\\"+technicianName;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns -1 when no login matches. If several rows match, the last one iterated wins.
	 */
	public static Long getHDTLoginId(String samAccountName,String domainName) {
		Long loginId = -1L;
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccountName, 0);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", crit);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					loginId = (Long)row.get("LOGIN_ID");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loginId;
	}
	
	
	public static Hashtable<Long, String> getEmailIdsOfTechniciansFromAaaUser(ArrayList<Long> loginIds) {
		Hashtable<Long, String> loginIdVsEmailId = new Hashtable<Long, String>();
		try {
			Table baseTable = Table.getTable("AaaLogin");
			Table joinTable = Table.getTable("AaaUser");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2);
			query.addJoin(join);

			// Criteria comparator 8 matches the column against the array of ids. The same
			// comparator 8 is used elsewhere in this file for id lists.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(new Long[loginIds.size()]),8);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USERID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("AaaLogin");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long loginIdCurr = (Long)row.get("LOGIN_ID");
					// The admin login takes its email from getAdminEmailAddress instead of
					// AaaUser. It is left out of the result when that address is null or empty.
					if(loginIdCurr.equals(CommonUtil.ADMIN_LOGIN_ID)){
						String adminEmailId=getAdminEmailAddress();
						if(adminEmailId!=null && !adminEmailId.isEmpty()) {
							loginIdVsEmailId.put(loginIdCurr, adminEmailId);
						}
						continue;
					}
					Long userId = (Long)row.get("USER_ID");
					Row row1 = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser","USER_ID"), userId, 0));
					if (row1.get("EMAIL_ADDRESS") != null) {
						loginIdVsEmailId.put(loginIdCurr, (String) row1.get("EMAIL_ADDRESS"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginIdVsEmailId;
	}

	/**
	 * Signs out ACTIVE sessions, either all sessions of the current login except the current one,
	 * or the given keys. When isOnlyForCurrentLogin is set, the given keys are limited to the
	 * current login. Both criteria that use loginId and currentSessionKey depend on request being
	 * non-null.
	 */
	public static JSONObject signOutTechnicians(HttpServletRequest request, Long[] sessionKeys, boolean isSignOutOtherSessions,
			boolean isOnlyForCurrentLogin) {
		JSONObject responseObj = new JSONObject();
		// Bit flags: 1 signed out, 2 already signed out, 4 local error, 8 cluster error
		Integer status = 0;
		try {
			Long loginId = null;
			Long currentSessionKey = null;
			if (request != null) {
				HttpSession currentSession = request.getSession();
				loginId = (Long) currentSession.getAttribute("ADMP_SESSION_LOGIN_ID");
				currentSessionKey = (Long) currentSession.getAttribute("sessionKey");
			}

			SelectQuery sq = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
			sq.addJoin(new Join(ActiveSessionDataSource.ADMPHDTLogonAudit, "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"));
			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "NODE_NAME"));

			Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0);
			if (isSignOutOtherSessions) {
				// Comparator 1 excludes the caller's own session, so the current user stays signed
				// in.
				criteria = criteria.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"), currentSessionKey, 1));
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
			}
			else {
				criteria = criteria.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"), sessionKeys, 8));
				if (isOnlyForCurrentLogin) {
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
				}
			}
			sq.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(sq);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Long sessionKey = (Long)row.get("SESSION_KEY");
					String nodeName = (String)row.get("NODE_NAME");
					// Sessions owned by another cluster node are signed out by messaging that
					// node. The returned status bits are merged into the local status. A null
					// NODE_NAME makes the equals call throw, which sets bit 4.
					if(ClusterUtil.isClusteringEnabled() && !nodeName.equals(ClusterUtil.getCurrNodeName())) {
						Integer signOutStatus = signOutTechnicianInCluster(nodeName, sessionKey);
						status |= signOutStatus;
					}
					else {
						// Bit 1 means the session was invalidated. Bit 2 means it was already
						// gone.
						if(HDTApi.getInstance().invalidateSession(sessionKey)) status |= 1;
						else status |= 2;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			status |= 4;
		}
		
		// Cluster errors take precedence over local errors, and both take precedence over success.
		// Each error message names partial failure when bit 1 is also set. The values put in
		// "message" are resource keys, not display text.
		if( (status & 8)==8) {
			responseObj.put("status", "error");
			if( (status & 1)==1) responseObj.put("message", "admp.deleg.session.text.few_errors_contact_admin");
			else responseObj.put("message", "admp.deleg.session.text.errors_contact_admin");
		}
		else if( (status & 4)==4) {
			responseObj.put("status", "error");
			if( (status & 1)==1) responseObj.put("message", "admp.deleg.session.text.few_errors");
			else responseObj.put("message", "admp.deleg.session.text.errors");
		}
		else if( (status & 1)==1) {
			responseObj.put("status", "success");
			responseObj.put("message", "admp.deleg.session.text.successfully_signout");
		}
		else if( (status & 2)==2) {
			responseObj.put("status", "success");
			responseObj.put("message", "admp.deleg.session.text.already_signout");
		}
		else {
			responseObj.put("status", "success");
			responseObj.put("message", "admp.deleg.session.text.successfully_signout");
		}
		
		return responseObj;
	}

	/**
	 * Returns the remote node's status bits, or 8 on any failure. It returns 0 without sending
	 * anything when nodeName is null or is the current node.
	 */
	public static Integer signOutTechnicianInCluster(String nodeName, Long sessionKey) {
		Integer status = 0;
		try {
			if(nodeName !=null && !nodeName.equals(ClusterUtil.getCurrNodeName())) {
				logger.log(Level.INFO, "Signing Out technician "+sessionKey+" in node "+nodeName);
				JSONObject data = new JSONObject();
				data.put("SESSION_KEY", sessionKey);
				// The reply from sendMessage is cast to Integer. A reply of another type throws
				// and is reported as 8.
				status = (Integer) ClusterUtil.getClusterInstance().sendMessage(nodeName, "ADMP_SIGNOUT_TECHINICAN", data);
				logger.log(Level.FINE, "Signed Out technician "+sessionKey+" in node "+nodeName);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while sigining Out. See serverout logs!!");
			status = 8;
		}
		return status;
	}
	
	
}
