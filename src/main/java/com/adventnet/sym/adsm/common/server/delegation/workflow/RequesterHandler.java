/*
 * Reads and rewrites the delegation settings of workflow requesters: requester roles, OU scopes,
 * creation and modification layouts, workflow templates, and file server, DFS and share access,
 * all kept per login. Updates first load one DataObject that holds the user row plus every
 * requester mapping row for one TYPE_OF_DATA through getDataObjectForRequesterUpdate. Helper
 * methods then delete and re-add rows in that object, and a single persistence update commits
 * them, so the helpers must share one object and run before that commit. Rows tagged USER_DATA,
 * POLICY_DATA and RESULT_DATA coexist for the same login, and the ...ResultData methods rebuild
 * the RESULT_DATA rows by copying or merging all other rows. Policy flows merge per-policy
 * permissions with getRequesterPermissions, create mappings with autoAddRequesterByPolicy, and
 * re-derive policy rows with updateRequesterByPolicies.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedLoginException;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every callable member is static and the only constructor is private, so callers use the class
 * purely as a set of functions over the persistence layer.
 */
public class RequesterHandler {
	
	private static final Logger LOGGER = Logger.getLogger(RequesterHandler.class.getName());
	private static ThreadPoolExecutor tpe = null;
	
	/**
	 * Creates the shared executor only when none exists yet: 5 core threads, at most 10, with idle
	 * threads above the core reclaimed after 10 seconds. The queue holds 500 tasks, and
	 * ThreadPoolExecutor starts threads beyond the fifth only once that queue is full.
	 */
	private RequesterHandler() {
		if(tpe == null) {
			int maximumPoolSize = 10;
			int corePoolSize = 5;
			tpe = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(500));
		}
	}
	/**
	 * Returns the roles picked by the non-self filter; getSelfRequesterRoles is the same query
	 * with the other comparator.
	 */
	public static JSONArray getRequesterRoles(AdventNetResourceBundle rb) {
		return getRequesterRoles(Boolean.FALSE, rb);
	}
	
	public static JSONArray getSelfRequesterRoles(AdventNetResourceBundle rb) {
		return getRequesterRoles(Boolean.TRUE, rb);
	}
	
	/**
	 * Lists rows of ADSMRequesterRole in ascending role-name order as JSON objects. Each name and
	 * description column holds a resource key that is resolved through rb before it is stored. Any
	 * exception is printed and swallowed, so the caller gets whatever rows were converted before
	 * the failure, which may be an empty array.
	 */
	private static JSONArray getRequesterRoles(boolean isSelfRequester, AdventNetResourceBundle rb) {
		JSONArray rolesList =new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequesterRole"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"), true);
			query.addSortColumn(sortColumn);
			// The two public entry points differ only in this comparator code, which is applied
			// against role id -1, so the same table yields two different role sets.
			int comparator = isSelfRequester ? 0 : 1;
			query.setCriteria(new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"), -1, comparator));
			Iterator<?> itr = DataAccess.get(query).getRows("ADSMRequesterRole");
			while(itr.hasNext()) {
			    Row row = (Row) itr.next();
			    org.json.JSONObject hashtable = new org.json.JSONObject();
			    Long roleID = (Long) row.get("REQUESTER_ROLE_ID");
			    hashtable.put("REQUESTER_ROLE_ID",roleID);	
			    // Names are HTML-decoded while descriptions are HTML-escaped, so the two fields
			    // reach the client with different encodings.
			    hashtable.put("REQUESTER_ROLE_NAME", EscapeUtil.decodeHTMLChars(rb.getString((String)row.get("REQUESTER_ROLE_NAME")))) ;
			    // When the description column is null the key is left out entirely rather than
			    // stored as an empty string.
			    if(row.get("REQUESTER_ROLE_DESCRIPTION")!=null){
			    	 hashtable.put("REQUESTER_ROLE_DESCRIPTION",EscapeUtil.escSplCharsAsHTML(rb.getString((String)row.get("REQUESTER_ROLE_DESCRIPTION")))) ;
				}
			    
			    rolesList.put(hashtable);
			} 
		}catch( Exception e) {
			e.printStackTrace();
		}
        
        return  rolesList;
	}
	
	/**
	 * Finds the LOGIN_ID for a domain flat name and login name. The inner join with AaaUser drops
	 * logins that have no user row. If several rows match, getRow returns one of them. The method
	 * returns 0L when nothing matches or the query fails, and autoAddRequesterByPolicy treats 0 as
	 * a logon failure.
	 */
	public static Long getAvailableAccountId(String domainFlatName, String loginName) {
	    
	  try {
	    Table baseTable = Table.getTable("AaaLogin");
        Criteria criteria =  new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
        Join join =  new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(join);
        query.setCriteria(criteria);
        
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("AaaLogin");
            return (Long)row.get("LOGIN_ID");
        }
        
	} catch (DataAccessException e) {
        e.printStackTrace();
    }
         
	  return 0L;
	}
	
	/**
	 * Maps each TECHNICIAN_CATEGORY_NAME of the given category type to Properties holding its
	 * listener class and base table. A later row with the same name replaces an earlier one.
	 * Because Properties is a Hashtable, a null column value makes setProperty throw
	 * NullPointerException, which this catch does not cover.
	 */
	public static Hashtable  getTechnicianListenerDetails(String category) {
		Hashtable hash=new Hashtable();
		try {
			Criteria cri=new Criteria(Column.getColumn("TechnicianCatagory","TECHNICIAN_CATEGORY_TYPE"),category,QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get("TechnicianCatagory",cri);
			Iterator it=obj.getRows("TechnicianCatagory");
			while(it.hasNext()) {
				Row r=(Row)it.next();
				Properties prop =new Properties();
				prop.setProperty("className", (String)r.get("LISTENER_CLASS_NAME")); 
				prop.setProperty("baseTableName", (String)r.get("BASE_TABLE_NAME")); 
				hash.put((String)r.get("TECHNICIAN_CATEGORY_NAME"),prop);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return hash;
	}
	
	/**
	 * Builds the settings summary for one login: HDT and technician flags, requester status,
	 * policy-based flags, description, email, domain, per-domain OU lists and exclude-child flags,
	 * roles, layouts, workflow templates and file servers. Most lookups go through helper classes
	 * keyed by loginId. Any exception is printed, and the caller then receives whatever keys were
	 * stored before the failure.
	 */
	public static Hashtable getRequesterDetails(Long loginId, AdventNetResourceBundle rb) {
		Hashtable hash=new Hashtable();
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("AaaLogin", crit);
			Row userRow = obj.getFirstRow("AaaLogin");
			
			boolean isHDT = HelpdeskUtil.isHDT(loginId);
			boolean isEnabledHDT = false;
			isEnabledHDT = TechnicianHandler.isTechnician(loginId);
			
			// The policy id list feeds the isSelfRequester and isManager flags below; each flag is
			// set when the list contains -2 or -3 respectively.
			List<Long> policyIds = WorkflowGroupHandler.getPolicyIdForLoginId(loginId);
			
			String domainName = "";
			String domainFlatName = (String) userRow.get("DOMAINNAME");
			String userName = (String) userRow.get("NAME");
			Long userId = (Long) userRow.get("USER_ID");
			// Records whether the requester has USER_DATA rows of its own; this choice is passed
			// to the OU, role, template and file server lookups.
			boolean isDirectUser = RequesterDataHandler.isTypeDataAvailableForRequester(loginId, DelegationUtil.USER_DATA);
			crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
			DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("AaaUser", crit);
			userRow = dataObject.getFirstRow("AaaUser");
			String description = "";
			if ((String) userRow.get("DESCRIPTION") != null) {
				description = (String) userRow.get("DESCRIPTION");
			}
			String emailID = "";
			if ((String) userRow.get("EMAIL_ADDRESS") != null) {
				emailID = (String) userRow.get("EMAIL_ADDRESS");
			}
			// Logins from the fixed local authentication label keep that label as their domain
			// name. Every other flat name is mapped to its full DOMAIN_NAME through DomainUtil.
			if (domainFlatName.equals("ADManager Plus Authentication")) {
				domainName = "ADManager Plus Authentication";

			} else {
				Properties properties = DomainUtil.getDomainDetails(domainFlatName, "DOMAIN_FLAT_NAME");
				domainName = properties.getProperty("DOMAIN_NAME");
			}
				
			// A stored "All Domains" entry is expanded to every configured domain, except for
			// loginId 1, which keeps the list exactly as stored.
			ArrayList<String> configuredDomains = WFRequesterUtil.getDomainNamesList(loginId);
			if(configuredDomains.contains("All Domains") && loginId !=1L) {
				configuredDomains=DomainUtil.getConfiguredDomainNamesList();
			}
			
			Hashtable ouTable = new Hashtable();
			Hashtable isExcludeChildouTable = new Hashtable();
			boolean isRequester = WorkFlowUserHandler.isRequester(loginId, Boolean.FALSE);
			
			// A requester with no configured domain falls back to a default scope.
			// Local-authentication users get every configured domain, and directory users get only
			// their own domain. The OU and exclude-child tables are filled for each domain that is
			// added.
			if((configuredDomains.isEmpty()) && isRequester) {
				if(domainName.equals("ADManager Plus Authentication")) {
					ArrayList<String> domainNamesList = DomainUtil.getConfiguredDomainNamesList();
					for(String string : domainNamesList) {
						configuredDomains.add(string);
						ouTable.put(string, WFRequesterUtil.getOUList(string, loginId, isDirectUser));
						isExcludeChildouTable.put(string, WFRequesterUtil.isExcludeChildOu(string, loginId));
					}
					
				} else {
					configuredDomains.add(domainName);
					ouTable.put(domainName, WFRequesterUtil.getOUList(domainName, loginId , isDirectUser));
					isExcludeChildouTable.put(domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));
				}
				
			} else {
				// Normal path: one OU list and one exclude-child flag per configured domain, both
				// keyed by the same domain string.
				for(String configuredDomain : configuredDomains) {
					ouTable.put(configuredDomain, WFRequesterUtil.getOUList(configuredDomain, loginId, isDirectUser));
					isExcludeChildouTable.put(configuredDomain, WFRequesterUtil.isExcludeChildOu(configuredDomain, loginId));
				}
			}
			
			hash.put("isHDT", isHDT); 
			hash.put("isEnabledHDT", isEnabledHDT);
			hash.put("isNotRequester", !isRequester);
			hash.put("isSelfRequester",policyIds.contains(-2L));
			hash.put("isManager",policyIds.contains(-3L));
			hash.put("DESCRIPTION", description);
			hash.put("emailID", emailID);
			hash.put("NAME",userName);
			hash.put("DOMAIN_NAME",domainName);
			hash.put("ADMP_OU_DETAILS",ouTable);
			hash.put("ADMP_ISEXCLUDECHILDOU_DETAILS",isExcludeChildouTable);
			// The hash stores a reference to this list. Assigning configuredDomains to a new list
			// further down does not change the stored value, so the stored value keeps the
			// requester's own scope.
			hash.put("ADMP_CONFIGURED_DOMAINS",configuredDomains);
			hash.put("DOMAIN_ROLE_ID", WFRequesterUtil.getRolesList(loginId, configuredDomains, isDirectUser));
			// Non-requesters are resolved as the admin login with the full domain list, so their
			// template, orchestration and file server details describe admin-level access rather
			// than their own mappings.
			Long uniqId = isRequester ? loginId : DelegationUtil.ADMIN_LOGIN_ID;
			if(uniqId.equals(DelegationUtil.ADMIN_LOGIN_ID)) {
				configuredDomains=DomainUtil.getConfiguredDomainNamesList();
			}
			Long[] loginIds = new Long[] {uniqId};
			hash.put("ADMP_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedLayoutsForWFRequester(uniqId,rb,configuredDomains,isDirectUser));
			hash.put("ADMP_ORCH_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedTemplatesWFRequester(uniqId,rb,true));
			// The file server lookup takes an array of login ids and the requester-specific table
			// names. A one-element array is built because only this login is queried.
			hash.put("fileServerListHash", HelpdeskUtil.getFileServersList(loginIds, "ADMPRequesterAllfileserverMap", "ADMPRequestersFileServerMap", "LOGIN_ID",isDirectUser, "Requester",true));
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return hash;
	}
	
	/**
	 * Loads the working set for an update: the joined AaaUser and AaaLogin rows for the login,
	 * then merges the rows of each requester mapping table that have this LOGIN_ID and
	 * TYPE_OF_DATA. Later deleteRows calls only reach rows held in this object, so a table left
	 * out of the list cannot be cleared through it. Exceptions propagate to the caller.
	 */
	public static DataObject  getDataObjectForRequesterUpdate(Long loginId,Integer typeOfData) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[] {"USER_ID"},new String[] {"USER_ID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
		// The order has no effect, but membership does. Every helper that deletes rows from one of
		// these tables depends on the table being merged here first.
		String[] requesterTables = {"ADMPRequesterRoleMapping","ADMPRequesterOUMapping","FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping","ADMPRequesterAllfileserverMap","ADMPRequestersFileServerMap","ADMPRequestersDFSServerMap","ADMPRequestersShareMap"};
		for(String table : requesterTables) {
			criteria = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataObject.merge(com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(table,criteria));
		}
		
		// Only for GROUP_DATA, the login-to-policy mappings are also loaded, excluding the row
		// whose POLICY_ID is -1.
		if(typeOfData.equals(DelegationUtil.GROUP_DATA)){
			criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.LOGINID_VS_POLICYID_MAPPING, "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(WorkflowGroupHandler.LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"),-1L,QueryConstants.NOT_EQUAL));
			dataObject.merge(CommonUtil.getPersistence().get(WorkflowGroupHandler.LOGINID_VS_POLICYID_MAPPING, criteria)); 
		}
		
		return dataObject;
		
	}
	
	/**
	 * Saves a requester's own settings. The order matters: setRolesForRequester fills
	 * configuredDomains, and updateFcLayoutMapping then uses that list to filter layouts by
	 * domain. updateWFTemplateMapping deletes its old rows in the database immediately, while
	 * every other change waits for the single update at the end. Any failure becomes an Exception
	 * whose message is a resource key, and the original is only printed.
	 */
	public static boolean updateRequesters(Long loginID,String description,String emailId,org.json.JSONObject roleMappingJson, org.json.JSONObject ouMappingJson,String[] authDomainList,  String templateListJsonString,org.json.JSONObject OrchTemplateList, org.json.JSONObject fileServerDetailsJson) throws Exception {
		try{
			DataObject dataObject = getDataObjectForRequesterUpdate(loginID, DelegationUtil.USER_DATA);
            ArrayList<String> configuredDomains=new ArrayList<String>();
       	       
            updateDescriptionAndEmail(description, emailId,dataObject);
            
            setRolesForRequester(loginID,roleMappingJson, ouMappingJson,authDomainList, dataObject,configuredDomains);
      	         
            updateFcLayoutMapping(loginID,  templateListJsonString,dataObject,true,configuredDomains);
            
            updateWFTemplateMapping(loginID,OrchTemplateList,dataObject, DelegationUtil.USER_DATA);

            updateAllFileServerList(loginID, fileServerDetailsJson, dataObject);
            
			com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(dataObject);
                
		}
		catch(Exception e)
		{
			LOGGER.severe("Error in updating user Account");
			e.printStackTrace();
			throw new Exception("admp.deleg.hdt_deleg.mod_hdt.statmsg_db_error_try_again");
		}
		
		return true;
	}
	
	
	/**
	 * Convenience overload for the requester's own data; it tags every row as USER_DATA.
	 */
	private static void setRolesForRequester(Long loginID, org.json.JSONObject roleMappingJson, org.json.JSONObject ouMappingJson, String[] authDomainList, DataObject dataObject,ArrayList<String> configuredDomains) throws Exception {
		setRolesForRequester(loginID, roleMappingJson, ouMappingJson, authDomainList, dataObject,configuredDomains,DelegationUtil.USER_DATA);
	}
	
	/**
	 * Replaces role and OU mappings for the domains in authDomainList, then adds rows from
	 * roleMappingJson. Its keys are default naming contexts, each mapped to a DNS domain name.
	 * Every resolved domain is appended to the caller's configuredDomains, which acts as an output
	 * parameter. Exceptions are printed and swallowed, so the caller still commits any rows added
	 * before the failure.
	 */
	private static void setRolesForRequester(Long loginID, org.json.JSONObject roleMappingJson, org.json.JSONObject ouMappingJson, String[] authDomainList, DataObject dataObject,ArrayList<String> configuredDomains,Integer typeOfData) throws Exception {
		try{
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            // The IN filter compares DOMAIN_NAME against authDomainList, so mappings for domains
            // outside that list stay in place.
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), authDomainList,QueryConstants.IN));
			// Only RESULT_DATA adds a type filter. For other types, the loaded object already
			// holds only rows of the type it was loaded with.
			if(typeOfData == DelegationUtil.RESULT_DATA) {
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "TYPE_OF_DATA"), typeOfData,QueryConstants.EQUAL));
			}
            dataObject.deleteRows("ADMPRequesterOUMapping",deleteCriteria);
            
            Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "DOMAIN_NAME"), authDomainList,QueryConstants.IN));
            if(typeOfData == DelegationUtil.RESULT_DATA) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "TYPE_OF_DATA"), typeOfData,QueryConstants.EQUAL));
			}
            dataObject.deleteRows("ADMPRequesterRoleMapping",criteria);
            
            
            Iterator itr = roleMappingJson.keys();
            
            while(itr.hasNext()) {
            	
            	String defaultNamingContext = (String) itr.next(); 
            	
            	Properties domainproperties = DomainUtil.getDomainDetails(defaultNamingContext,
    					"DEFAULT_NAMING_CONTEXT");
            	domainproperties.getProperty("DOMAIN_FLAT_NAME");
    			String domainName = domainproperties.getProperty("DOMAIN_NAME");
    			
    			if(!configuredDomains.contains(domainName)) {
    				configuredDomains.add(domainName);
    			}
            	
            	JSONArray roleIds = roleMappingJson.getJSONArray(defaultNamingContext);
            	
            	ArrayList<Long> roleIdsList = new ArrayList<Long>();
            	
            	// Role ids are parsed from their string form, so numbers and numeric strings both
            	// work. Duplicates within one domain are skipped; for example, [3, 3, 5] yields
            	// rows for 3 and 5 only.
            	for(int j=0; j< roleIds.length(); j++) {   
            		Long roleId = Long.parseLong(roleIds.get(j).toString());
            		if(!roleIdsList.contains(roleId)) {
            			Row row = new Row("ADMPRequesterRoleMapping");
            			row.set("LOGIN_ID", loginID);
            			row.set("DOMAIN_NAME", domainName);
            			row.set("REQUESTER_ROLE_ID", roleId);
            			row.set("USER_CREDENTIAL", "true");
            			row.set("TYPE_OF_DATA", typeOfData);
            			dataObject.addRow(row);
            			roleIdsList.add(roleId);
            		}
            	}
            	if(ouMappingJson.has(defaultNamingContext)) {
            	JSONObject OUJson = (JSONObject)ouMappingJson.get(defaultNamingContext);
            	// The exclude-child flag for a domain is read from the sibling key formed by the
            	// naming context plus "ExcludeChildOU", and it defaults to false when that key is
            	// absent.
            	boolean isExcludeChildou = Boolean.parseBoolean(ouMappingJson.optString(defaultNamingContext+"ExcludeChildOU","false"));
            	Iterator ouitr = OUJson.keys();
            	// The roleIds check means a domain with an empty role array gets no OU rows, even
            	// when OUs were sent for it.
            	while(ouitr.hasNext() && roleIds.length()>0) {
            		Row row = new Row("ADMPRequesterOUMapping");
            		String selectedOUDN = (String) ouitr.next();
            		// Each selected OU DN is stored as its GUID when the lookup finds one;
            		// otherwise the DN itself is stored in OBJECT_GUID.
            		String val= OUUtil.getOUGUIDFromDN(selectedOUDN, domainName);
            		if(val == null){
        				val=selectedOUDN;	
        			}
            		row.set("LOGIN_ID", loginID);
            		row.set("DOMAIN_NAME", domainName);
            		row.set("OBJECT_GUID", val);
            		row.set("IS_EXCLUDE_CHILD_OU",isExcludeChildou);
            		row.set("TYPE_OF_DATA", typeOfData);
            		dataObject.addRow(row);
            	}
            	}
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Changes the first AaaUser row in the loaded object. The join loads the user of this single
	 * login, and the change is saved only by the caller's final update.
	 */
	private static void updateDescriptionAndEmail(String description, String emailId, DataObject dataObject) throws Exception {
		Row row = dataObject.getFirstRow("AaaUser");
		row.set("DESCRIPTION",description);
		row.set("EMAIL_ADDRESS",emailId);
		dataObject.updateRow(row);
	}
	
	private static void updateFcLayoutMapping(Object loginID, String templateListJsonString,DataObject dataObject, boolean isUpdateRow,ArrayList<String> configuredDomains) throws Exception {
		updateFcLayoutMapping(loginID, templateListJsonString, dataObject, isUpdateRow,configuredDomains,DelegationUtil.USER_DATA);
	}
	
	/**
	 * Parses the layout selection JSON, which is keyed by object class, and processes the classes
	 * user, group, computer and contact. The objectClass and templateCategoryId arrays are
	 * parallel, so index i ties a class to its creation category. A class missing from the JSON is
	 * skipped and its mapping rows stay as they are, while a present class must contain
	 * "creation".
	 */
	private static void updateFcLayoutMapping(Object loginID, String templateListJsonString,DataObject dataObject, boolean isUpdateRow,ArrayList<String> configuredDomains, Integer typeOfData) throws Exception {
		JSONObject layoutDetailsJsonObj = new JSONObject(templateListJsonString);
		String[] objectClass = {"user","group","computer", "contact"};
		Long[] templateCategoryId = {FcExecuteActionConstants.userCreationTemplateCategoryId, FcExecuteActionConstants.groupCreationTemplateCategoryId, FcExecuteActionConstants.computerCreationTemplateCategoryId, FcExecuteActionConstants.contactCreationTemplateCategoryId};
		Long[] modificationTemplateCategoryId = {FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.groupModificationTemplateCategoryId};
		
		for(int i=0; i < objectClass.length; i++) {
			if(!layoutDetailsJsonObj.has(objectClass[i] )) {
				continue;
			}
			JSONObject objectLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject(objectClass[i]);
			
			JSONObject objectCreationLayoutDetailsJsonObj = objectLayoutDetailsJsonObj.getJSONObject("creation");
			boolean isAllObjectLayoutsSelected = objectCreationLayoutDetailsJsonObj.getBoolean("isAllSelected");
			
			// A partial selection that covers every layout is turned into a full one. For example,
			// if the admin sees 4 layouts for the category in the configured domains and 4 were
			// picked, the stored isAllSelected becomes true.
			if(!isAllObjectLayoutsSelected) {
				// The count uses the admin login, so it reflects every layout available in
				// configuredDomains, not only those already granted to this requester.
				ArrayList<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryId[i], DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");  
				int totalCount = layoutList.size();
				JSONArray objectCreationLayoutsList = objectCreationLayoutDetailsJsonObj.getJSONArray("layoutList");										
				if(totalCount == objectCreationLayoutsList.length()){
					objectCreationLayoutDetailsJsonObj.put("isAllSelected", true);
				}
			} 
				
			HashMap<Long, JSONObject> modulesLayoutDetailsJsonObj = new HashMap<Long, JSONObject>();
			modulesLayoutDetailsJsonObj.put(templateCategoryId[i], objectCreationLayoutDetailsJsonObj);			
			
			// The modification category array has only two entries, for user and group, so index i
			// must be 0 or 1 here to stay in bounds.
			if((i == 0 || i == 1) && (objectLayoutDetailsJsonObj.has("modification"))){
				JSONObject objectModificationLayoutDetailsJsonObj = objectLayoutDetailsJsonObj.getJSONObject("modification");
				isAllObjectLayoutsSelected = objectModificationLayoutDetailsJsonObj.getBoolean("isAllSelected");
				if(!isAllObjectLayoutsSelected) {
				ArrayList<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(modificationTemplateCategoryId[i], DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");  
				int totalCount = layoutList.size();
				JSONArray objectModificationLayoutsList = objectModificationLayoutDetailsJsonObj.getJSONArray("layoutList");										
				if(totalCount == objectModificationLayoutsList.length()){
					objectModificationLayoutDetailsJsonObj.put("isAllSelected", true);
				}
			}
				modulesLayoutDetailsJsonObj.put(modificationTemplateCategoryId[i], objectModificationLayoutDetailsJsonObj);
			}
			
			// Each category, creation and optionally modification, is written independently. The
			// HashMap iteration order therefore does not affect the result.
			for(Long moduleTemplateCategoryId:modulesLayoutDetailsJsonObj.keySet()){
				addLayouts(moduleTemplateCategoryId, loginID, modulesLayoutDetailsJsonObj.get(moduleTemplateCategoryId), dataObject, isUpdateRow,configuredDomains,typeOfData);
			}
			
		}
	}
	
	/**
	 * Replaces workflow template mappings for one login and type. The delete runs in the database
	 * at once, while the new rows wait in dataObject for the caller's update. Each key of
	 * OrchTemplateList becomes a TEMPLATE_ID, and its values are ignored. Rows already added to
	 * dataObject by an earlier call stay there, because the database delete does not reach
	 * uncommitted rows.
	 */
	private static void updateWFTemplateMapping(Long loginId, org.json.JSONObject OrchTemplateList, DataObject dataObject,Integer typeOfData) {
		try {
			
			Criteria deleteCriteria = new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(deleteCriteria);
			// names() returns null for an empty JSONObject, so the emptiness check must come
			// before the loop.
			if (!OrchTemplateList.isEmpty()) {
			
				for (int i = 0; i < OrchTemplateList.names().length(); i++) {
					String key = (String) OrchTemplateList.names().get(i);
					Row r = new Row("FcWFTtoTemplateMapping");
					r.set("LOGIN_ID", loginId);
					r.set("TYPE_OF_DATA", typeOfData);
					r.set("TEMPLATE_ID", key);
					dataObject.addRow(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Additive form of the template mapping: existing rows are never removed, and a template is
	 * added only when no row with the same login, type and TEMPLATE_ID is found in the database.
	 * Rows already pending in dataObject are not checked.
	 */
	private static void addWFTemplateMapping(Long loginId, org.json.JSONObject OrchTemplateList, DataObject dataObject,Integer typeOfData) {
		try {
			if (!OrchTemplateList.isEmpty()) {
				for (int i = 0; i < OrchTemplateList.names().length(); i++) {
					String key = (String) OrchTemplateList.names().get(i);
					
					Criteria deleteCriteria = new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
					deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
					deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "TEMPLATE_ID"), key, QueryConstants.EQUAL));
					DataObject dataObject1 = CommonUtil.getPersistence().get("FcWFTtoTemplateMapping", deleteCriteria);
					if(dataObject1.isEmpty()) {	
						Row r = new Row("FcWFTtoTemplateMapping");
						r.set("LOGIN_ID", loginId);
						r.set("TYPE_OF_DATA", typeOfData);
						r.set("TEMPLATE_ID", key);
						dataObject.addRow(r);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the all-selected flag row first, then the individual layout rows for the same
	 * category.
	 */
	private static void addLayouts(Long templateCategoryId, Object loginId, JSONObject layoutDetailsObj, DataObject dataObject, boolean isUpdateRow,ArrayList<String> configuredDomains,Integer typeOfData) throws Exception{
		updateHDTToAllLayoutMapping(templateCategoryId, loginId, layoutDetailsObj.getBoolean("isAllSelected"), dataObject, isUpdateRow,typeOfData);
		updateHDTToLayoutMapping(templateCategoryId,  loginId, layoutDetailsObj, dataObject, isUpdateRow,configuredDomains,typeOfData);
	}
	
	/**
	 * Inserts or updates the single FcRequesterAllLayoutMapping row for this login, category and
	 * type inside dataObject. Whether the update or the insert branch runs depends on whether the
	 * loaded object already holds that row.
	 */
	private static void updateHDTToAllLayoutMapping(Long templateCategoryId, Object loginId, boolean isAllSelected, DataObject dataObject, boolean isUpdateRow, Integer typeOfData)throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TYPE_OF_DATA"), typeOfData,QueryConstants.EQUAL));
		Row row = dataObject.getRow("FcRequesterAllLayoutMapping",criteria);
		if (row != null) {
			row.set("IS_ALL_SELECTED", isAllSelected);
			dataObject.updateRow(row);
		} else {
			row = new Row("FcRequesterAllLayoutMapping");
			row.set("LOGIN_ID", loginId);
			row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			row.set("IS_ALL_SELECTED", isAllSelected);
			row.set("TYPE_OF_DATA", typeOfData);
			dataObject.addRow(row);
		}
	}

	
	/**
	 * Writes individual layout rows for one category. When isUpdateRow is set, the login's
	 * existing rows for the category are first removed from dataObject. defaultLayoutId arrives as
	 * a bracketed string such as "[7,9]", which is stripped and split. An empty value yields a
	 * single empty element, which is skipped.
	 */
	private static void updateHDTToLayoutMapping(Long templateCategoryId, Object loginId, JSONObject layoutDetailsObj, DataObject dataObject, boolean isUpdateRow,ArrayList<String> configuredDomains,Integer typeOfData) throws Exception {	
		if (isUpdateRow) {
				Criteria deleteCriteria = new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId, QueryConstants.EQUAL));
				dataObject.deleteRows("FcRequestertoLayoutMapping", deleteCriteria);
		}
		Hashtable<Long,String> layoutIdVsDomainName = FcLayoutUtil.getLayoutIdVsDomainName();
		String defaultLayoutIdstr = (String)layoutDetailsObj.get("defaultLayoutId");
		String[] defaultLayoutIdArray =  defaultLayoutIdstr.replace("[", "").replace("]", "").split(",");
		ArrayList<Long>defaultTemplateList = new ArrayList<Long>();
		if(defaultLayoutIdArray != null && defaultLayoutIdArray.length>0) {
			for(int i=0; i<defaultLayoutIdArray.length; i++) {
				if(!defaultLayoutIdArray[i].equals("")) {
				String domainName = layoutIdVsDomainName.get(Long.parseLong(defaultLayoutIdArray[i]));
	    		// A default layout that has no domain wins outright: the list is reset to that id
	    		// alone and the scan stops. For example, "[7,9]" with 7 in a configured domain and
	    		// 9 without a domain yields [9]. With "[7,8]", where 7 is in a configured domain
	    		// and 8 is not, the result is [7].
	    		if(domainName==null || domainName.equals("")) {
	        		defaultTemplateList = new ArrayList<Long>();
	        		defaultTemplateList.add(Long.parseLong(defaultLayoutIdArray[i]));
	        		break;
	        	} else {
	        		if(configuredDomains.contains(domainName)) {
	        			defaultTemplateList.add(Long.parseLong(defaultLayoutIdArray[i]));
	        		}
	        	}
				}
				
			}
		}
			// Partial selection: each listed layout that has no domain or sits in a configured
			// domain gets a row, flagged as default when it is in the default list. Full selection
			// instead writes only the default layouts, each marked as default, because the
			// all-selected flag row already grants everything else.
			if(!layoutDetailsObj.getBoolean("isAllSelected")) {
				JSONArray layoutsList = layoutDetailsObj.getJSONArray("layoutList");
	        		    	        
			    for(int i = 0; i < layoutsList.length(); i++) {
					JSONObject layoutObject = layoutsList.getJSONObject(i);
					Long layoutId = layoutObject.getLong("layoutId");
					String domainName = layoutIdVsDomainName.get(layoutId);
	            	if(domainName==null || domainName.equals("") || configuredDomains.contains(domainName)) {
	            		boolean isDefaultLayout=false;
	            		if(defaultTemplateList.contains(layoutId)) {
	            			isDefaultLayout=true;
						}
						Row row = new Row("FcRequestertoLayoutMapping");
						row.set("LOGIN_ID", loginId);
						row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
						row.set("LAYOUT_ID", layoutId);
						row.set("IS_DEFAULT_LAYOUT", isDefaultLayout);
						row.set("DOMAIN_NAME", domainName);
						row.set("TYPE_OF_DATA", typeOfData);
						dataObject.addRow(row);
	            	}
	            	
				}
	            
			} else {
				
				if(defaultTemplateList != null && defaultTemplateList.size()>0) {
					for(int i=0;i<defaultTemplateList.size();i++) {
						String domainName = layoutIdVsDomainName.get(defaultTemplateList.get(i));
						if(domainName==null || domainName.equals("") || configuredDomains.contains(domainName)) {
            			Row row = new Row("FcRequestertoLayoutMapping");
						row.set("LOGIN_ID", loginId);
						row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
						row.set("LAYOUT_ID", defaultTemplateList.get(i));
						row.set("IS_DEFAULT_LAYOUT", true);
						row.set("DOMAIN_NAME", domainName);
						row.set("TYPE_OF_DATA", typeOfData);
						dataObject.addRow(row);
						}
					}
				}
			}
		
	}
	
	/**
	 * Applies policy file server data passed as a Hashtable. It expects an "isAllSelected" Boolean
	 * and a "fileServerList" of Properties whose entries have "isdfs" and "OBJECT_GUID".
	 */
	private static void updateFileServer(Object loginID, Hashtable fileServerDetailsHash, DataObject dataObject,Integer typeOfData) throws Exception
	{
		updateAllFileServerList(loginID, (Boolean)fileServerDetailsHash.get("isAllSelected"), dataObject,typeOfData);
		updateFileServerList(loginID, (ArrayList)fileServerDetailsHash.get("fileServerList"), (Boolean)fileServerDetailsHash.get("isAllSelected"), dataObject,typeOfData);
	}
	
	
	private static void updateAllFileServerList(Object loginID, org.json.JSONObject fileServerDetailsJson, DataObject dataObject)throws Exception{
		updateAllFileServerList(loginID, fileServerDetailsJson, dataObject,DelegationUtil.USER_DATA);
	}
	/**
	 * Stores file server scope from JSON. If the all-file-server table is present in the loaded
	 * object, its first row is updated. If that table holds no row, the flag is not written, and a
	 * new row is added only when the table is absent. File server, share and DFS rows held in
	 * dataObject are then cleared and rebuilt. Null criteria remove every row of the table in the
	 * object, and those rows were loaded for this login and type only.
	 */
	private static void updateAllFileServerList(Object loginID, org.json.JSONObject fileServerDetailsJson, DataObject dataObject,Integer typeOfData)throws Exception
	{
		
    	  
		Boolean isAllSelected = fileServerDetailsJson.getBoolean("isAllSelected");
		
		if(dataObject.containsTable("ADMPRequesterAllfileserverMap")) {
			Row r = dataObject.getFirstRow("ADMPRequesterAllfileserverMap");
			if(r != null) {
				r.set("IS_ALL_SELECTED", isAllSelected);
				r.set("TYPE_OF_DATA", typeOfData);
				dataObject.updateRow(r);
			}
		}  
		else{
				Row fileServerRow = new Row("ADMPRequesterAllfileserverMap");
				fileServerRow.set("LOGIN_ID", loginID);
				fileServerRow.set("IS_ALL_SELECTED", isAllSelected);
				fileServerRow.set("TYPE_OF_DATA", typeOfData);
				dataObject.addRow(fileServerRow);
			}
    	 
			JSONArray fileServerList = fileServerDetailsJson.getJSONArray("fileServerList");
			dataObject.deleteRows("ADMPRequestersFileServerMap", (Criteria) null);
			dataObject.deleteRows("ADMPRequestersShareMap", (Criteria) null);
			ArrayList<String> fileServers = new ArrayList<String>();
			ArrayList<String> sharesList  = new ArrayList<String>();
			ArrayList<String> dfsSharesList  = new ArrayList<String>();
			dataObject.deleteRows("ADMPRequestersFileServerMap", (Criteria) null);
			dataObject.deleteRows("ADMPRequestersDFSServerMap", (Criteria) null);
			// Splits the selection. DFS entries keep their OBJECT_GUID as is. For any other entry,
			// the first path segment names the server, and a path with more than one segment is
			// also recorded as a share. Both lists skip duplicates.
			if(!isAllSelected) {
				for (int i = 0; i < fileServerList.length(); i++) {
			      JSONObject prop = fileServerList.getJSONObject(i);
			      String folderPath = (String) prop.get("OBJECT_GUID");
			      Boolean isDFS = (Boolean) prop.get("isdfs");
				   if(isDFS){
					   dfsSharesList.add(folderPath);
				   }
				   else{
			      ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(folderPath);
					String computer = folderPathSplitted.get(0);
			      if(folderPathSplitted.size() > 1 && !sharesList.contains(folderPath)) {
					sharesList.add(folderPath);
				  }
					if (!fileServers.contains(computer)) {
					fileServers.add(computer);
					}
				  }
				}
			}
			// The GUID lookup runs even with a full selection, when the server list is empty.
			// Servers without a GUID in the returned map are silently skipped.
			Hashtable guidToServerMap = ManageFileServerList.getGUIDForFileServers(fileServers);
				if(!isAllSelected){
					Iterator<String> it = fileServers.iterator();
					while(it.hasNext()) {
						String fileServer = it.next();
						// The returned map is keyed by lowercase server name, so the name is
						// lowercased before lookup.
						String guid = (String) guidToServerMap.get(fileServer.toLowerCase());
						if (guid != null) {
							Row row = new Row("ADMPRequestersFileServerMap");
							row.set("LOGIN_ID", loginID);
							row.set("OBJECT_GUID", guid);
							row.set("TYPE_OF_DATA", typeOfData);
							dataObject.addRow(row);
						}
					}
					
					it = dfsSharesList.iterator();
					while(it.hasNext()) {
				    	String guid = it.next();
						if (guid != null) {
							Row row = new Row("ADMPRequestersDFSServerMap");
							row.set("LOGIN_ID", loginID);
							row.set("OBJECT_GUID", guid);
							row.set("TYPE_OF_DATA", typeOfData);
							dataObject.addRow(row);
						}
					}

		}
		
			// Only a partial selection fills sharesList, so with a full selection this loop adds
			// nothing. A share is stored only when the GUID of its server is known.
			Iterator itr1 = sharesList.iterator();
			while(itr1.hasNext()) {
				String share = (String) itr1.next();
				String serverName = FileServerMgmtUtil.getServerForFolder(share.toLowerCase());
				String guid = (String) guidToServerMap.get(serverName);
				if (guid != null) {
					Row row = new Row("ADMPRequestersShareMap");
					row.set("LOGIN_ID", loginID);
					row.set("OBJECT_GUID", guid);
					row.set("SHARE_PATH", share);
					row.set("TYPE_OF_DATA", typeOfData);
					dataObject.addRow(row);
				}
			}
		   // The feature counter is bumped by one per call that stores at least one share, not
		   // once per share.
		   if(!sharesList.isEmpty()) {	
			ModuleFeatureCountsHandler.getInstance().updateFeatureCount("requester_shares_delegation", METrackerConstantsUtil.OBJECTS_COUNT, Long.valueOf(1), (Long) loginID, false, false);
		   }
		}
	
	/**
	 * Unlike the JSON overload, this one only updates an existing flag row and never adds one.
	 */
	private static void updateAllFileServerList(Object loginID, Boolean isAllSelected, DataObject dataObject,Integer typeOfData) throws Exception{
		Row r = dataObject.getFirstRow("ADMPRequesterAllfileserverMap");
		if(r != null){
			r.set("IS_ALL_SELECTED", isAllSelected);
			r.set("TYPE_OF_DATA", typeOfData);
			dataObject.updateRow(r);
		}
	}
	
	/**
	 * Removes this login's file server rows from dataObject, then, for a partial selection, adds
	 * each entry either as a plain file server row or as a DFS row according to its "isdfs" flag.
	 * Existing DFS rows are not removed here.
	 */
	private static void updateFileServerList(Object loginID, ArrayList<Properties> fileServerList, Boolean isAllSelected, DataObject dataObject,Integer typeOfData) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("ADMPRequestersFileServerMap", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		dataObject.deleteRows("ADMPRequestersFileServerMap", criteria);
		if (!isAllSelected) {
			for (Properties fsProp : fileServerList) {
				Boolean isdfs = (Boolean) fsProp.get("isdfs");
				if(!isdfs)
				{
				Row r = new Row("ADMPRequestersFileServerMap");
				r.set("LOGIN_ID", loginID);
				r.set("OBJECT_GUID", fsProp.get("OBJECT_GUID"));
				r.set("TYPE_OF_DATA", typeOfData);
				dataObject.addRow(r);
				}
				else{
					Row r = new Row("ADMPRequestersDFSServerMap");
					r.set("LOGIN_ID", loginID);
					r.set("OBJECT_GUID", fsProp.get("OBJECT_GUID"));
					r.set("TYPE_OF_DATA", typeOfData);
					dataObject.addRow(r);
					
				}
			}
		}
	}
	

	/**
	 * Delegates with createRoleAndOUOnly false, so file server and layout rows are created as
	 * well.
	 */
	public static Boolean associateTechnicianAsRequester(ArrayList requesterRoleList, ArrayList ouList, Long loginId, String credential, Properties domainProperties, boolean isExcludeChildou, Integer typeOfData) {
		return associateTechnicianAsRequester(requesterRoleList, ouList, loginId, credential, domainProperties, isExcludeChildou, typeOfData,false);
	}


	/**
	 * Creates a requester's mappings in a fresh DataObject: one role row per id and one OU row per
	 * entry, all for the single domain in domainProperties. Unless createRoleAndOUOnly is set, it
	 * also adds an all-file-server row without an IS_ALL_SELECTED value and the default layout
	 * mappings. The object is saved with add, which inserts rows, and any exception makes the
	 * method return false.
	 */
	public static Boolean associateTechnicianAsRequester(ArrayList requesterRoleList, ArrayList ouList, Long loginId, String credential, Properties domainProperties, boolean isExcludeChildou, Integer typeOfData, boolean createRoleAndOUOnly) {

		try {
			DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();
			String domainName = (String) domainProperties.get("DOMAIN_NAME");
			for (int i = 0; i < requesterRoleList.size(); i++) {

				Long reqRoleID = Long.parseLong(requesterRoleList.get(i).toString());				
				Row row = new Row("ADMPRequesterRoleMapping");
				row.set("LOGIN_ID", loginId);
				row.set("REQUESTER_ROLE_ID", reqRoleID);
				row.set("DOMAIN_NAME", domainName);
				row.set("USER_CREDENTIAL", credential);
				row.set("TYPE_OF_DATA", typeOfData);
				dataObject.addRow(row);

			}

			for (int i = 0; ouList != null && i < ouList.size(); i++) {
				
				Row row1 = new Row("ADMPRequesterOUMapping");
				row1.set("LOGIN_ID", loginId);
				String guid=(String) ouList.get(i);
				// An entry containing "DC" (case-sensitive) is treated as a DN and converted to a
				// GUID. If the conversion returns null, or the entry is not a DN, the original
				// string is stored.
				if(guid.contains("DC")){
					guid=OUUtil.getOUGUIDFromDN(guid, domainName);	
				}
				if(guid == null){
					guid=(String) ouList.get(i);	
				}
				row1.set("OBJECT_GUID", guid);
				row1.set("IS_EXCLUDE_CHILD_OU", isExcludeChildou);
				row1.set("DOMAIN_NAME", domainName);
				row1.set("TYPE_OF_DATA", typeOfData);
				dataObject.addRow(row1);
			}
			if(!createRoleAndOUOnly) {
				Row fileServerRow = new Row("ADMPRequesterAllfileserverMap");
				fileServerRow.set("LOGIN_ID", loginId);
				fileServerRow.set("TYPE_OF_DATA", typeOfData);
				dataObject.addRow(fileServerRow);
				RequesterDataHandler.associateFcLayoutMapping(loginId,"FcRequesterAllLayoutMapping", "LOGIN_ID",dataObject,typeOfData);
			}
			com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().add(dataObject);
			
		} catch (Exception e) {
			System.out.println("Exception occurs while creating new Technician");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Looks up a user's distinguished name by GUID and domain name in ADSMUserGeneralDetails. Any
	 * exception is printed and null is returned, so callers must handle a null result.
	 */
	public static String getUserDNFromGUID(String objectGuid,String domainName) throws Exception {
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject obj= CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
		
		   return CommonUtil.getProperties(obj ,"ADSMUserGeneralDetails").getProperty("DISTINGUISHED_NAME");
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Merges the permissions of several policies into one Properties entry per domain, holding the
	 * roleList, OUList, isExcludeChildOU and isCompleteDomainPrivileged keys. Each policy entry
	 * supplies policyID, key and tableName for the detail lookup. Role and OU lists are unions
	 * without duplicates, and exceptions are printed, returning the domains merged so far.
	 */
	public static Hashtable getRequesterPermissions(ArrayList<Hashtable> policyList, AdventNetResourceBundle rb) throws Exception{
		Hashtable<String, Properties> requesterPermissionsHash = new Hashtable<String, Properties>();
		ArrayList<Long> policyIdList=new ArrayList<Long>();
		try{
		for(Hashtable hash : policyList)
	    {	Hashtable policyHash= RequesterPolicyHandler.getRequesterPolicyDetails((Long)hash.get("policyID"),(String)hash.get("key"),( String)hash.get("tableName") ,rb);
	    	policyIdList.add((Long)hash.get("policyID"));
	        Hashtable domainVsRoleMapping = (Hashtable)policyHash.get("DOMAIN_ROLE_ID");
	        Hashtable domainVsOUMapping = (Hashtable)policyHash.get("ADMP_OU_DETAILS");
	        Hashtable domainVsISExcludeChildOUMapping = (Hashtable)policyHash.get("ADMP_ISEXCLUDECHILDOU_DETAILS");
	        Enumeration itr = domainVsRoleMapping.keys();
	        
	        while(itr.hasMoreElements())
	        {
	        	String domainName = (String) itr.nextElement();
	        	ArrayList rolesMappingList = (ArrayList)domainVsRoleMapping.get(domainName);
	        	ArrayList ouMappingList = (ArrayList)domainVsOUMapping.get(domainName);
	        	Boolean isExcludeChildOU = (Boolean) domainVsISExcludeChildOUMapping.get(domainName);
	        	
	        	if(requesterPermissionsHash.containsKey(domainName))
	        	{
	        		Properties prop = requesterPermissionsHash.get(domainName);
	        		ArrayList rolelist = (ArrayList)prop.get("roleList");
		        	ArrayList oulist = (ArrayList)prop.get("OUList");
		        	for(int i=0; i<rolesMappingList.size(); i++) {
		                Properties roleprop = (Properties)rolesMappingList.get(i);
		                Long roleId = (Long)roleprop.get("ROLE_ID");
		                if(!rolelist.contains(roleId))
		                {
		                	rolelist.add(roleId);
		                }
					}
		        	for(int i=0; i<ouMappingList.size(); i++) {
		        		Properties ouprop = (Properties)ouMappingList.get(i);	
		                String  guid = (String) ouprop.get("objectGuid");
		                if(!oulist.contains(guid))
		                {
		                	oulist.add(guid);
		                }
		        	}
		        	
		        	// Whole-domain access is sticky. Once any policy for a domain has no OUs, the
		        	// flag stays true and the OU list stays empty. For example, domain d with
		        	// policy A granting OU g1 and policy B granting none ends with OUList [] and
		        	// the flag true, and a later policy C granting g2 leaves it that way.
		        	if(ouMappingList.size() == 0 || Boolean.valueOf(prop.get("isCompleteDomainPrivileged").toString())){
		        		prop.put("isCompleteDomainPrivileged", true);
		        		oulist = new ArrayList();	
		        	}
		        	prop.put("roleList", rolelist);
		        	// isExcludeChildOU is overwritten on each merge, so the last policy processed
		        	// for a domain decides it.
		        	prop.put("isExcludeChildOU", isExcludeChildOU);
		        	prop.put("OUList", oulist);
		        	requesterPermissionsHash.put(domainName, prop);
	        	}
	        	else
	        	{
	        		Properties prop = new Properties();
	        		ArrayList rolelist = new ArrayList();
	        		ArrayList oulist = new ArrayList();
	        		
	        		for(int i=0; i<rolesMappingList.size(); i++) {
		                Properties roleprop = (Properties)rolesMappingList.get(i);
		                Long roleId = (Long)roleprop.get("ROLE_ID");
                        rolelist.add(roleId);
					}
		        	
		        	for(int i=0; i<ouMappingList.size(); i++) {
		        		Properties ouprop = (Properties)ouMappingList.get(i);	
		                String  guid = (String) ouprop.get("objectGuid");
		                oulist.add(guid);
		        	}
		        	prop.put("roleList", rolelist);
		        	prop.put("OUList", oulist);
		        	prop.put("isExcludeChildOU", isExcludeChildOU);
		        	prop.put("isCompleteDomainPrivileged", oulist.isEmpty());
		        	requesterPermissionsHash.put(domainName, prop);
	        	}
	        	
	        	
	        }
	    }
    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return requesterPermissionsHash;
	}
	
	/**
	 * Creates a requester from merged policy permissions. The "templateList" key is skipped. For
	 * every other domain, role and OU rows are inserted with POLICY_DATA, and only the first
	 * domain also receives the file server and layout defaults. Afterwards, a zero login id raises
	 * the logon-failure message, and an inactive account or missing requester license runs the
	 * license check. Layouts, file servers, policy shares and orchestration templates are then
	 * applied to one loaded object and committed together.
	 */
	public static Long autoAddRequesterByPolicy(Hashtable<String, Properties> requesterPermissionsHash, String layoutsJSONOString,org.json.JSONObject orchestrationTemplateList, Properties domainProperties, Properties userProperties, Hashtable fileServerListHash, ArrayList<Long> policyIdList, AdventNetResourceBundle rb) throws Exception{
		boolean flag=false;
		try{
			String domainFlatName = (String) domainProperties.get("DOMAIN_FLAT_NAME");
			String loginName = userProperties.getProperty("sAMAccountName");
			ArrayList<String> configuredDomains=new ArrayList<String>();
		Long requesterId = getAvailableAccountId(domainFlatName, loginName);

		Enumeration itr = requesterPermissionsHash.keys();
		Boolean createRoleAndOuOnly = false;
		 while(itr.hasMoreElements())
	        {
	        	String domainName  = (String)itr.nextElement();
	        	if(domainName.equals("templateList")) {
	        		continue;
	        	}
	        	Properties prop = requesterPermissionsHash.get(domainName);
	        	if(!configuredDomains.contains(domainName)) {
				configuredDomains.add(domainName);
	        	}
	        	ArrayList rolelist = (ArrayList)prop.get("roleList");
	        	ArrayList oulist = (ArrayList)prop.get("OUList");
	        	boolean isExcludeChildou= (boolean) prop.get("isExcludeChildOU"); 
	        	associateTechnicianAsRequester(rolelist,oulist,requesterId,"true", DomainUtil.getDomainProperties(domainName), isExcludeChildou, DelegationUtil.POLICY_DATA,createRoleAndOuOnly);
				// After the first domain, the remaining calls create only role and OU rows, so the
				// file server and layout rows are inserted once.
				createRoleAndOuOnly = true;
	        }
		 if(requesterId.longValue() == 0L) {
				throw new Exception(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.wfrequester_policy_logon_failure")); 
			 }
		 if(!HelpdeskUtil.isUserAccountActive(requesterId) || !LicenseMgr.getInstance().isRequesterLicenced()) {
			 checkLicenseRestriction(rb);
		 }
		 // Any exception thrown before this point, including one from checkLicenseRestriction, is
		 // replaced by the logon-failure message in the catch block. Exceptions thrown later are
		 // rethrown unchanged.
		 flag = true;
		 
		 if(TechnicianHandler.isSelfServiceUser(loginName, domainFlatName)) {
				TechnicianHandler.removeSelfServiceRole(loginName, domainFlatName);
		 }
		 DataObject dataObject = getDataObjectForRequesterUpdate(requesterId, DelegationUtil.POLICY_DATA);

			updateFcLayoutMapping(requesterId,  layoutsJSONOString,dataObject,true,configuredDomains,DelegationUtil.POLICY_DATA);
			
			updateFileServer(requesterId, fileServerListHash, dataObject,DelegationUtil.POLICY_DATA);
			
			updateShareList(requesterId,StrUtil.getLongArray(policyIdList),dataObject);
			
			addWFTemplateMapping(requesterId,orchestrationTemplateList,dataObject, DelegationUtil.POLICY_DATA);
			
			CommonUtil.getPersistence().update(dataObject);
			return requesterId;

		}catch (Exception ex) {
			ex.printStackTrace();
			if(!flag) {
				throw new Exception(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.wfrequester_policy_logon_failure")); 
			}
			throw ex;
		}
	}
	
	/**
	 * Replaces the login's share rows in dataObject with the shares of the given policies, tagged
	 * POLICY_DATA. Shares are deduplicated by SHARE_PATH, so when two policies list the same path,
	 * the GUID from the first row read is kept.
	 */
	public static void updateShareList(Object loginId,Long[] groupIDs, DataObject dataObject) throws Exception{
		
		Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPRequestersShareMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		dataObject.deleteRows("ADMPRequestersShareMap", deleteCriteria);
		
		SelectQuery fsQuery = new SelectQueryImpl(Table.getTable("ADMPRequestersPolicyShareMap"));
		fsQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("ADMPRequestersPolicyShareMap", "POLICY_ID"),groupIDs, QueryConstants.IN);
		fsQuery.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(fsQuery);
		Iterator<?> it = dataObj.getRows("ADMPRequestersPolicyShareMap");
		ArrayList<String> shareList = new ArrayList<String>();
		while(it.hasNext()) {
			Row r = (Row) it.next();
			String objectGuid = (String) r.get("OBJECT_GUID");
			String share = (String) r.get("SHARE_PATH");
			if(!shareList.contains(share)) {
				shareList.add(share);
				Row row = new Row("ADMPRequestersShareMap");
				row.set("LOGIN_ID", loginId);
				row.set("OBJECT_GUID", objectGuid);
				row.set("SHARE_PATH", share);
				row.set("TYPE_OF_DATA", DelegationUtil.POLICY_DATA);
				dataObject.addRow(row);
			}
		}
		
	}
	
	/**
	 * True only when the login has a board membership row on the requester board whose STATUS is
	 * not "DISABLED". Any failure yields false.
	 */
	public static boolean isEnabledRequester(Long loginId){
		try {
		return DBUtil.hasRow(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
						.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), WorkFlowUserHandler.REQUESTER_BOARD_ID, QueryConstants.EQUAL)
						.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "DISABLED", QueryConstants.NOT_EQUAL));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Collects the login ids whose workflow technician row has STATUS "ACTIVE". The inner joins
	 * leave out logins that have no AaaUser row. On error, the ids gathered so far are returned.
	 */
	public static ArrayList<Long> getEnabledWftLoginIds() {
		ArrayList<Long> wfTechIdList = new ArrayList<Long>();
        try{
            Table baseTable = Table.getTable("AaaLogin");
    		Table joinTable1 = Table.getTable("AaaUser");
    		Table joinTable2 = Table.getTable(WorkFlowUserHandler.ADSM_WF_TECHNICIANS);
            SelectQuery query = new SelectQueryImpl(baseTable);
            
            Join join1 =  new Join(baseTable, joinTable1, new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN);
            Join join2 =  new Join(baseTable, joinTable2, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
            
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("AaaUser", "*"));
            query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_WF_TECHNICIANS, "*"));
            query.addJoin(join1);
            query.addJoin(join2);
            query.setCriteria(new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_WF_TECHNICIANS, "STATUS"), "ACTIVE", QueryConstants.EQUAL));
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            if (!dataObj.isEmpty()) {
            	Iterator iterator = dataObj.getRows(WorkFlowUserHandler.ADSM_WF_TECHNICIANS);
            	while(iterator.hasNext())
            	{
            		Row row = (Row) iterator.next();
            		Long loginId = (Long) row.get("LOGIN_ID");
            		wfTechIdList.add(loginId);
            	}
            }
        }
        catch (Exception ex){         
    		ex.printStackTrace();
        }
        return wfTechIdList;
	}
	
	/**
	 * Throws when adding a requester would exceed the license, and returns normally otherwise.
	 * Without the requester module, the check is delegated to the technician rules. With the
	 * module, free editions always throw, a missing or "0" count throws, and "unlimited" (any
	 * case) passes. A numeric limit throws once the current requester count reaches it; for
	 * example, a limit of 5 throws at 5 requesters and passes at 4.
	 */
	public static void checkLicenseRestriction(AdventNetResourceBundle rb ) throws Exception {

		String noOfUsers = LicenseMgr.getInstance().getLicenseProperty("Workflow", "NumberOfRequesters");
		if (!LicenseMgr.getInstance().isWorkflowRequesterModuleLicensed()) {
			
				TechnicianHandler.checkLicenseRestrictionWithRequester(rb);
			
		} else {
			if (noOfUsers == null) {
				noOfUsers = "0";
			}
			if (LicenseMgr.getInstance().isFreeEdition()) {
				throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.free_version_requester_limitation_message"), "00001150");
			} else {
				if (noOfUsers.equals("0")) {
					throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.purchase_additional_tech_pack"), "00001147");
				} else if (!noOfUsers.equalsIgnoreCase("unlimited")) {
					// A value such as "00" parses to 0 and is handled by the zero branch below.
					// Any non-numeric value other than "unlimited" makes parseInt throw
					// NumberFormatException.
					Integer licenseCount = Integer.parseInt(noOfUsers);
					Integer usersCount = HelpdeskUtil.getADMPRequestersCount();
					if (usersCount >= licenseCount) {
						if (licenseCount == 0) {
							throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.purchase_additional_tech_pack"),"00001147");
						} else {
							if (LicenseMgr.getInstance().isTrailEdition()) {
								throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.evaluate_product_message"),licenseCount), "00001148");
							} else {
								throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.purchase_additional_req_contact_sales"), licenseCount),"00001149");

							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the RESULT_DATA role and OU rows for a login as one copy of every non-result row.
	 * Sources are not merged, so the same role granted by the user and by a policy yields two
	 * copies. The deletes only reach result rows that dataObjectForUpdate already holds, and only
	 * those in the login's configured domains.
	 */
	public static void updateRequesterRoleAndOUMappingResultData(Long loginId, DataObject dataObjectForUpdate) throws Exception{
		ArrayList<String> configuredDomains = WFRequesterUtil.getDomainNamesList(loginId);
		Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"),  configuredDomains.toArray(),QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
        dataObjectForUpdate.deleteRows("ADMPRequesterOUMapping",deleteCriteria);
        
        deleteCriteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "DOMAIN_NAME"),  configuredDomains.toArray(),QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
        dataObjectForUpdate.deleteRows("ADMPRequesterRoleMapping",deleteCriteria);
        
        
        
        Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get("ADMPRequesterRoleMapping", criteria);
        Iterator it = dataObject.getRows("ADMPRequesterRoleMapping");
        while(it.hasNext()) {
        	Row roleMappingRow = (Row) it.next();
        	Row row = new Row("ADMPRequesterRoleMapping");
			row.set("LOGIN_ID", loginId);
			row.set("DOMAIN_NAME", roleMappingRow.get("DOMAIN_NAME"));
			row.set("REQUESTER_ROLE_ID", roleMappingRow.get("REQUESTER_ROLE_ID"));
			row.set("USER_CREDENTIAL", "true");
			row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
			dataObjectForUpdate.addRow(row);
        	
        }
        Criteria ouCriteria = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        ouCriteria = ouCriteria.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
        DataObject ouDataObject = CommonUtil.getPersistence().get("ADMPRequesterOUMapping", ouCriteria);
        Iterator itr = ouDataObject.getRows("ADMPRequesterOUMapping");
        while(itr.hasNext()) {
        	Row ouMappingRow = (Row) itr.next();
        	Row row = new Row("ADMPRequesterOUMapping");
			row.set("LOGIN_ID", loginId);
			row.set("DOMAIN_NAME", ouMappingRow.get("DOMAIN_NAME"));
			row.set("OBJECT_GUID", ouMappingRow.get("OBJECT_GUID"));
			row.set("IS_EXCLUDE_CHILD_OU", ouMappingRow.get("IS_EXCLUDE_CHILD_OU"));
			row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
			dataObjectForUpdate.addRow(row);
        }
        
        
	}
	
	/**
	 * Rebuilds the RESULT_DATA layout rows from all other rows of the login. For each category,
	 * the all-selected flag is the OR of the source flags; for example, user false and policy true
	 * give true. With no source flag rows, every result flag row held in dataObjectForUpdate is
	 * deleted; otherwise one result row per category is updated or added.
	 */
	public static void updateRequesterLayoutMappingResultData(Long loginId, DataObject dataObjectForUpdate) throws Exception{
		Row row;
		Hashtable layoutTable= new Hashtable();
		Criteria criteria = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get("FcRequesterAllLayoutMapping", criteria);
		Iterator it = dataObject.getRows("FcRequesterAllLayoutMapping", criteria);
		
		while(it.hasNext()){
			Row r = (Row) it.next();
			Long templateCategoryId = (Long) r.get("TEMPLATE_CATEGORY_ID");
			boolean isAllSelected = (boolean) r.get("IS_ALL_SELECTED");
			if(layoutTable.get(templateCategoryId) == null){
				layoutTable.put(templateCategoryId, isAllSelected);
			}
			else if(isAllSelected){
				layoutTable.put(templateCategoryId, isAllSelected);
			}
		}
		
		Enumeration itr = layoutTable.keys();
		
		if(!itr.hasMoreElements()){
			Criteria crit = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA, QueryConstants.EQUAL));
			dataObjectForUpdate.deleteRows("FcRequesterAllLayoutMapping",crit);
		}
		while(itr.hasMoreElements()){
			Long templateCategoryId = (Long) itr.nextElement();
			boolean isAllSelected = (boolean) layoutTable.get(templateCategoryId);
			Criteria crit = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA, QueryConstants.EQUAL));
			row = dataObjectForUpdate.getRow("FcRequesterAllLayoutMapping",crit);
			if (row != null) {
				row.set("IS_ALL_SELECTED", isAllSelected);
				dataObjectForUpdate.updateRow(row);
			}
			else {
				row = new Row("FcRequesterAllLayoutMapping");
				row.set("LOGIN_ID", loginId);
				row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
				row.set("IS_ALL_SELECTED", isAllSelected);
				row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
				dataObjectForUpdate.addRow(row);
			}
		}
		
	    layoutTable= new Hashtable();
	    SelectQuery layoutQuery = new SelectQueryImpl(Table.getTable("FcRequestertoLayoutMapping"));
        layoutQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Rows are read in descending TYPE_OF_DATA order. The choice of default layout below
        // depends on which rows are seen first.
        layoutQuery.addSortColumn(new SortColumn(Column.getColumn("FcRequestertoLayoutMapping", "TYPE_OF_DATA"), false));
        Criteria crit = new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
        layoutQuery.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(layoutQuery); 
        it = dataObj.getRows("FcRequestertoLayoutMapping");
		while(it.hasNext()) {
			Row r = (Row) it.next();
			
			Long templateCategoryId = (Long) r.get("TEMPLATE_CATEGORY_ID");
			Long layoutId = (Long) r.get("LAYOUT_ID");
			boolean isDefaultLayout = (boolean) r.get("IS_DEFAULT_LAYOUT");
			Integer typeOfData = (Integer) r.get("TYPE_OF_DATA");
			String domainName = (String) r.get("DOMAIN_NAME");
			Hashtable hash = (Hashtable) layoutTable.get(templateCategoryId);
			if (hash == null) {
				hash = new Hashtable();
				ArrayList layoutList = new ArrayList();
				hash.put("LAYOUT_LIST", layoutList);
				hash.put("DEFAULT_LAYOUT", new Hashtable());
				hash.put("DEFAULT_LAYOUT_DOMAIN", new Hashtable());
				layoutTable.put(templateCategoryId, hash);
			}
			// A default row counts only if no default without a domain is recorded yet, or if it
			// is USER_DATA. A row without a domain is stored under "-1" and clears all earlier
			// defaults. For non-user rows, the first default per domain wins, while USER_DATA
			// overrides that default and removes a recorded "-1" default. For example, policy
			// A:L1, then policy global:L2, then user A:L3 leaves only L3 as default, in domain A.
			if (isDefaultLayout && (((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get("-1") == null || typeOfData.equals(DelegationUtil.USER_DATA))) {
				if (domainName == null || domainName.equals("") || ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get(domainName) == null || typeOfData.equals(DelegationUtil.USER_DATA)) {
					if (domainName == null || domainName.equals("")) {
						domainName = "-1";
						hash.put("DEFAULT_LAYOUT_DOMAIN", new Hashtable());
						hash.put("DEFAULT_LAYOUT", new Hashtable());
					}
					if (((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get(domainName) != null) {
						Long id = (Long) ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get(domainName);
						((Hashtable) hash.get("DEFAULT_LAYOUT")).remove(id);
					}
					if (typeOfData.equals(DelegationUtil.USER_DATA) && !domainName.equals("-1") && ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get("-1") != null) {
						Long id = (Long) ((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).get("-1");
						((Hashtable) hash.get("DEFAULT_LAYOUT")).remove(id);
					}
					((Hashtable) hash.get("DEFAULT_LAYOUT_DOMAIN")).put(domainName, layoutId);
					((Hashtable) hash.get("DEFAULT_LAYOUT")).put(layoutId, domainName);
				}
			}
			ArrayList layoutList = (ArrayList) hash.get("LAYOUT_LIST");
			if (!layoutList.contains(layoutId)) {
				layoutList.add(layoutId);
			}
		}
		
		// Old result layout rows are cleared only after the source rows have been read, so the
		// rebuild always starts from the full set of inputs.
		Criteria deleteCriteria = new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
		dataObjectForUpdate.deleteRows("FcRequestertoLayoutMapping", deleteCriteria);
		
		itr = layoutTable.keys();
		while (itr.hasMoreElements()) {
			Long templateCategoryId = (Long) itr.nextElement();
			Hashtable hash = (Hashtable) layoutTable.get(templateCategoryId);
			ArrayList layoutList = (ArrayList) hash.get("LAYOUT_LIST");

			for (int i = 0; i < layoutList.size(); i++) {
				Long layoutId = (Long) layoutList.get(i);
				row = new Row("FcRequestertoLayoutMapping");
				row.set("LOGIN_ID", loginId);
				row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
				row.set("LAYOUT_ID", layoutId);

				if (((Hashtable) hash.get("DEFAULT_LAYOUT")).get(layoutId) != null) {
					row.set("IS_DEFAULT_LAYOUT", true);
					String domainName = (String) ((Hashtable) hash.get("DEFAULT_LAYOUT")).get(layoutId);
					// The "-1" key used for layouts without a domain is written back as a null
					// DOMAIN_NAME. Non-default rows get no DOMAIN_NAME at all.
					if (domainName.equals("-1")) {
						row.set("DOMAIN_NAME", null);
					} else {
						row.set("DOMAIN_NAME", domainName);
					}
				} else {
					row.set("IS_DEFAULT_LAYOUT", false);
				}
				row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
				dataObjectForUpdate.addRow(row);
			}
		}
		
	}
	
	/**
	 * Rebuilds the RESULT_DATA file server, share and DFS rows from all other rows of the login.
	 * The all-selected flag is taken from the first source row returned. Without a source row, the
	 * flag stays false and no result flag row is written. With a full selection, only the deletes
	 * run, leaving the result server, share and DFS lists empty.
	 */
	public static void updateRequesterFileServerMappingResultData(Long loginId,DataObject dataObjectForUpdate) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterAllfileserverMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPRequesterAllfileserverMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get("ADMPRequesterAllfileserverMap", criteria);
        Iterator it = dataObject.getRows("ADMPRequesterAllfileserverMap");
        Boolean isAllSelected = false;
        if(it.hasNext()) {
        	Row r = (Row) it.next();
        	isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
        	Criteria crit = new Criteria(Column.getColumn("ADMPRequesterAllfileserverMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        	crit = crit.and(new Criteria(Column.getColumn("ADMPRequesterAllfileserverMap", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA, QueryConstants.EQUAL));
        	Row row = dataObjectForUpdate.getRow("ADMPRequesterAllfileserverMap",crit);
			if (row != null) {
				row.set("IS_ALL_SELECTED", isAllSelected);
				dataObjectForUpdate.updateRow(row);
			} else {
				row = new Row("ADMPRequesterAllfileserverMap");
				row.set("LOGIN_ID", loginId);
				row.set("IS_ALL_SELECTED", isAllSelected);
				row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
				dataObjectForUpdate.addRow(row);
			}
        }
        
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPRequestersFileServerMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequestersFileServerMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
	    dataObjectForUpdate.deleteRows("ADMPRequestersFileServerMap", deleteCriteria);
	    
	    deleteCriteria = new Criteria(Column.getColumn("ADMPRequestersShareMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequestersShareMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
	    dataObjectForUpdate.deleteRows("ADMPRequestersShareMap", deleteCriteria);
	    
	    deleteCriteria = new Criteria(Column.getColumn("ADMPRequestersDFSServerMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("ADMPRequestersDFSServerMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
	    dataObjectForUpdate.deleteRows("ADMPRequestersDFSServerMap", deleteCriteria);
	    
	    if(!isAllSelected) {
	    	SelectQuery fsQuery = new SelectQueryImpl(Table.getTable("ADMPRequestersFileServerMap"));
			fsQuery.addSelectColumn(Column.getColumn(null, "*"));
			fsQuery.addSortColumn(new SortColumn(Column.getColumn("ADMPRequestersFileServerMap", "TYPE_OF_DATA"), false));
			Criteria crit = new Criteria(Column.getColumn("ADMPRequestersFileServerMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	        crit = crit.and(new Criteria(Column.getColumn("ADMPRequestersFileServerMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
	        fsQuery.setCriteria(crit);
	        DataObject dataObj = CommonUtil.getPersistence().get(fsQuery);    			
			it = dataObj.getRows("ADMPRequestersFileServerMap");
			ArrayList<String> fsList = new ArrayList<String>();
			while(it.hasNext()) {
				Row r = (Row) it.next();
				String fsGuid = (String) r.get("OBJECT_GUID");
				// File server GUIDs are deduplicated across data types, while share and DFS rows
				// below are copied once per source row.
				if(!fsList.contains(fsGuid)) {
					fsList.add(fsGuid);
				}
			}
			
			for(String fsGuid : fsList) {
				Row row = new Row("ADMPRequestersFileServerMap");
				row.set("LOGIN_ID", loginId);
				row.set("OBJECT_GUID", fsGuid);
				row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
				dataObjectForUpdate.addRow(row);
			}
			
			crit = new Criteria(Column.getColumn("ADMPRequestersShareMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	        crit = crit.and(new Criteria(Column.getColumn("ADMPRequestersShareMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
	        dataObj = CommonUtil.getPersistence().get("ADMPRequestersShareMap", crit);
            it = dataObj.getRows("ADMPRequestersShareMap");
            while(it.hasNext()) {
            	Row reqShareMapRow = (Row) it.next();
            	Row row = new Row("ADMPRequestersShareMap");
				row.set("LOGIN_ID", loginId);
				row.set("OBJECT_GUID", reqShareMapRow.get("OBJECT_GUID"));
				row.set("SHARE_PATH", reqShareMapRow.get("SHARE_PATH"));
				row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
				dataObjectForUpdate.addRow(row);
            }

            crit = new Criteria(Column.getColumn("ADMPRequestersDFSServerMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	        crit = crit.and(new Criteria(Column.getColumn("ADMPRequestersDFSServerMap", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,QueryConstants.NOT_EQUAL));
	        dataObj = CommonUtil.getPersistence().get("ADMPRequestersDFSServerMap", crit);
            it = dataObj.getRows("ADMPRequestersDFSServerMap");
            while(it.hasNext()) {
            	Row dfsMapRow = (Row) it.next();
            	Row row = new Row("ADMPRequestersDFSServerMap");
				row.set("LOGIN_ID", loginId);
				row.set("OBJECT_GUID", dfsMapRow.get("OBJECT_GUID"));
				row.set("TYPE_OF_DATA", DelegationUtil.RESULT_DATA);
				dataObjectForUpdate.addRow(row);
            }
			
	    }
	}
	
	/**
	 * Deletes mapping rows of the given type from an object loaded with POLICY_DATA, so only rows
	 * of that type present in the loaded set are removed. The user row is left untouched, and
	 * errors are printed and swallowed.
	 */
	public static void removeRequesterData(Long loginId, Integer typeOfData) {
		try {
			DataObject dataobject = getDataObjectForRequesterUpdate(loginId, DelegationUtil.POLICY_DATA);
			dataobject.deleteRows("ADMPRequesterRoleMapping",new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataobject.deleteRows("ADMPRequesterOUMapping",new Criteria(Column.getColumn("ADMPRequesterOUMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataobject.deleteRows("FcRequesterAllLayoutMapping",new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataobject.deleteRows("FcRequestertoLayoutMapping",new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataobject.deleteRows("ADMPRequesterAllfileserverMap",new Criteria(Column.getColumn("ADMPRequesterAllfileserverMap", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataobject.deleteRows("ADMPRequestersFileServerMap",new Criteria(Column.getColumn("ADMPRequestersFileServerMap", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			dataobject.deleteRows("ADMPRequestersShareMap",new Criteria(Column.getColumn("ADMPRequestersShareMap", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(dataobject);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Re-derives and commits a login's POLICY_DATA from its policies in one update. A null or
	 * empty list changes nothing but is still logged.
	 */
	public static void updateRequesterByPolicies(Long loginID, ArrayList policyList) {
		try {
			if(policyList != null && policyList.size()>0) {
				DataObject dataObject = getDataObjectForRequesterUpdate(loginID, DelegationUtil.POLICY_DATA);
				updateRequesterPropertiesByPolicies(loginID, policyList, dataObject);
				com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(dataObject);
			}
			LOGGER.info("Requester policy data Updated. loginID:" +loginID + "\n Policy List:"+policyList);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the policy settings into the same JSON shapes used for manual edits and feeds them to
	 * the same helpers with POLICY_DATA. setRolesForRequester runs first because it fills
	 * configuredDomains for the layout filtering. The resource bundle follows the login's own
	 * locale, so localized layout and template names match that user.
	 */
	public static void updateRequesterPropertiesByPolicies(Long loginId,ArrayList policyList, DataObject dataObject) throws Exception{
		if(policyList != null && policyList.size()>0) {
			org.json.JSONObject roleMappingJson = WFRequesterUtil.getRoleMappingJsonFromRequesterPolicies(policyList);
			org.json.JSONObject ouMappingJson = WFRequesterUtil.getOUMappingJsonFromRequesterPolicies(policyList);
			ArrayList<String> domainNameList=WorkFlowUserHandler.getAuthorizedDomainList(loginId);
			String[] authDomainList = new String[domainNameList.size()];
			int i=0;
			for(String s:domainNameList) {
				authDomainList[i++]=s;
			}
			ArrayList<String> configuredDomains= WFRequesterUtil.getDomainNamesList(loginId);
			setRolesForRequester(loginId, roleMappingJson, ouMappingJson,authDomainList, dataObject,configuredDomains,DelegationUtil.POLICY_DATA);
			boolean isUpdateRow = true;
			Locale locale = I18NUtil.getUserLocale(loginId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String templateListJsonString = FcTemplateAuthorization.getAllAuthorizedLayoutsForWFRequesterPolicy(StrUtil.getLongArray(policyList), rb, configuredDomains);
			// When the login has no all-layout row of any type in the database, isUpdateRow is
			// false, and the per-category delete of old layout rows is skipped.
			Criteria c = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject  fcObj =  CommonUtil.getPersistence().get("FcRequesterAllLayoutMapping", c);
			if(fcObj.isEmpty()) {
				isUpdateRow = false;
			}
			updateFcLayoutMapping(loginId, templateListJsonString, dataObject, isUpdateRow, configuredDomains,DelegationUtil.POLICY_DATA);
			
			// Each policy's call deletes the login's POLICY_DATA template rows in the database
			// again. The rows added to dataObject by earlier iterations remain pending, so the
			// final update writes the templates of every policy.
			for(int k = 0; k < policyList.size(); k++){
				Long policyId = Long.parseLong(policyList.get(k).toString());
				String orchTempList = FcTemplateAuthorization.getAllAuthorizedTemplatesWFRequesterPolicy(policyId,rb);
				updateWFTemplateMapping(loginId,new org.json.JSONObject(orchTempList),dataObject, DelegationUtil.POLICY_DATA);
			}
			Hashtable fsListHash= HelpdeskUtil.getFileServersList(StrUtil.getLongArray(policyList), "ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "POLICY_ID", true,"Requesterpolicy",false);
			// Converts the policy file server hash into the JSON read by updateAllFileServerList.
			// That method reads only isAllSelected and the fileServerList entries' OBJECT_GUID and
			// isdfs; the other keys are carried along unused.
			org.json.JSONObject fileServerDetailsJson = new org.json.JSONObject();
			fileServerDetailsJson.put("isAllSelected", ((Boolean)fsListHash.get("isAllSelected")).booleanValue());
			ArrayList allFileServerList=(ArrayList)fsListHash.get("allFileServerList");
			JSONArray allFileServerJSONArray = new JSONArray();
			for(int counter=0;counter <allFileServerList.size();counter++){
				allFileServerJSONArray.put(allFileServerList.get(counter));
			}
			fileServerDetailsJson.put("allFileServerList", allFileServerJSONArray);
			ArrayList fileServerList=(ArrayList)fsListHash.get("fileServerList");
			JSONArray fileServerJSONArray = new JSONArray();
			for(int counter=0;counter <fileServerList.size();counter++){
				org.json.JSONObject fileServerObj = new org.json.JSONObject();
				Properties prop=(Properties)fileServerList.get(counter);
				fileServerObj.put("OBJECT_GUID", prop.getProperty("OBJECT_GUID"));
				fileServerObj.put("NAME", prop.getProperty("NAME"));
				fileServerObj.put("isdfs", prop.get("isdfs"));
				fileServerJSONArray.put(fileServerObj);
			}
			fileServerDetailsJson.put("fileServerList", fileServerJSONArray);
			fileServerDetailsJson.put("allFileServerCount", fsListHash.get("allFileServerCount"));
			updateAllFileServerList(loginId, fileServerDetailsJson, dataObject,DelegationUtil.POLICY_DATA);

		} else {
			LOGGER.info("Policies not available for the given LoginID: "+loginId);
		}
	}
	
}
