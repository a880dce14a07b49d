/*
 * Reads and writes requester delegation data: role mappings per domain, delegated OUs with their
 * exclude-child flag, and policy-based role and OU mappings. Lookups are keyed by a login id or a
 * policy id, usually with a domain name, and go either through the persistence layer as
 * DataObjects or through RelationalAPI data sets that are closed in finally blocks. Most OU
 * lookups first check the license and return an empty list or false under a free or standard
 * edition. getRolesList chains getuserroleproperties and setRolesForDefaultUsers, handing on the
 * domain name and the last role id it read. getOUMappingJsonFromRequesterPolicies builds on
 * getDomainListForPolicy and getOUListForPolicy, and most other methods print exceptions and
 * return whatever they had built so far.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; apart from the logger and the public code constants below,
 * no state is kept between calls.
 */
public class WFRequesterUtil {

	private static Logger logger = Logger.getLogger(WFRequesterUtil.class.getName());
	/**
	 * Public numeric codes for the three requester object kinds; they are plain static Integer
	 * fields, so any code can reassign them.
	 */
	public static Integer WFREQUESTER_USER_OBJECT = 1;
	public static Integer WFREQUESTER_GROUP_OBJECT = 2;
	public static Integer WFREQUESTER_OU_OBJECT = 3;
	
	/**
	 * Two public mode codes, kept as mutable static Integer fields like the object codes above.
	 */
	public static Integer WFREQUESTER_ONLY = 1;
	public static Integer WFREQUESTER_AND_HDT = 2;
	
	/**
	 * String labels for the same three object kinds as the numeric codes above.
	 */
	public static String WFREQUESTER_USER = "User";
	public static String WFREQUESTER_GROUP = "Group";
	public static String WFREQUESTER_OU = "OU";
	
	/**
	 * Returns a Hashtable from each configured domain to a list of Properties holding
	 * REQUESTER_ROLE_NAME and ROLE_ID for the login. It reads the login's role-mapping rows to
	 * learn its domain name and credential, fills the table through getuserroleproperties, and
	 * then may rewrite the stored mappings through setRolesForDefaultUsers. On any exception the
	 * table is returned as far as it was filled.
	 */
	public static Hashtable getRolesList(Long loginId, ArrayList configuredDomains, boolean isDirectUser) {
		Hashtable roleList = new Hashtable();
		String domainName = "";
		String credential = "";
		ArrayList rolenameslist = new ArrayList();
		Long role_id = 0L;
		// isDirectUser picks which TYPE_OF_DATA the mapping rows must carry: USER_DATA when true,
		// RESULT_DATA otherwise; the same value drives the role query in getuserroleproperties.
		int typeOfData = isDirectUser ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRequesterRoleMapping"));
			query.addSelectColumn(Column.getColumn("ADMPRequesterRoleMapping", "*"));
			Criteria crit = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping","TYPE_OF_DATA"),typeOfData,0));
			query.setCriteria(crit);
			DataObject roleObj = CommonUtil.getPersistence().get(query);
			// Only the last row's domain name and credential survive the loop. With no rows both
			// stay empty strings, so the "All Domains" checks in the next two steps fail and each
			// configured domain is queried with its own domain filter.
			Iterator it = roleObj.getRows("ADMPRequesterRoleMapping");
			while(it.hasNext()){
				Row r = (Row) it.next();
				domainName = (String)r.get("DOMAIN_NAME");
				credential = (String) r.get("USER_CREDENTIAL");
			}
			
			// getuserroleproperties fills roleList in place and returns the role id of the last
			// role row it read, or the 0 passed in when it read none.
			role_id = getuserroleproperties(roleList, configuredDomains, role_id, rolenameslist,  loginId, domainName, typeOfData);
			
			// Must run after the two steps above, since it depends on the domain name and role id
			// they produced; it acts only when the stored domain is "All Domains".
			setRolesForDefaultUsers(loginId, domainName, configuredDomains, credential, role_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return roleList;
	}
	
	/**
	 * Maps each delegated OU's distinguished name to its IS_EXCLUDE_CHILD_OU flag for one login
	 * and domain. The query joins OU details to the login's OU mappings on OBJECT_GUID; each
	 * details row is then paired with its mapping row by looking that GUID up again inside the
	 * same DataObject. A DN seen twice keeps the flag of the last row, and an exception leaves the
	 * map partly filled.
	 */
	public static HashMap getDelegatedOUAndExcludeMapForAction(String domainName, Long loginId) {
		HashMap<String, Boolean> delegatedOUvsExcludeMap = new HashMap<String, Boolean>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
			selectQuery.addJoin(new Join("ADSMOUDetails", "ADMPRequesterOUMapping", new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "REQUESTER_OU_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "IS_EXCLUDE_CHILD_OU"));
			Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0)
					.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ADSMOUDetails");
			while (iterator.hasNext()) {
				Row ouDetailsRow = iterator.next();
				// The lookup happens inside the fetched DataObject rather than in the database, so
				// it finds only mapping rows that the join above already returned.
				Row mappingRow = dataObject.getRow("ADMPRequesterOUMapping", new Criteria(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"),
						ouDetailsRow.get("OBJECT_GUID"), 0));
				delegatedOUvsExcludeMap.put((String) ouDetailsRow.get("DISTINGUISHED_NAME"), (Boolean) mappingRow.get("IS_EXCLUDE_CHILD_OU"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return delegatedOUvsExcludeMap;
	}
	/**
	 * Groups a policy's requester roles by domain: each result row becomes Properties with
	 * REQUESTER_ROLE_NAME and ROLE_ID, appended to the list stored under its DOMAIN_NAME. For
	 * example rows (d1, role A), (d1, role B), (d2, role C) yield {d1: [A, B], d2: [C]}. The
	 * configuredDomains argument takes no part in the query.
	 */
	public static Hashtable getPolicyVSRolesList(Long policyID,ArrayList configuredDomains) {
		Hashtable rolehash = new Hashtable();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table baseTable = Table.getTable("ADSMRequesterRole");
			Table joinTable = Table.getTable("PolicyVsReqRoleMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"REQUESTER_ROLE_ID"},new String[]{"REQUESTER_ROLE_ID"},2);
			query.addSelectColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("PolicyVsReqRoleMapping", "DOMAIN_NAME"));
			query.addJoin(join);
			Criteria crit=new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), policyID, 0);
			 query.setCriteria(crit);
		      RelationalAPI relationalAPI = RelationalAPI.getInstance();
		      connection = relationalAPI.getConnection();
		      dataSet = relationalAPI.executeQuery(query, connection);
		      while (dataSet.next()) {
		    	  Properties p = new Properties();
		    	  String domainName = (String) dataSet.getValue("DOMAIN_NAME");
		          p.put("REQUESTER_ROLE_NAME", (String) dataSet.getValue("REQUESTER_ROLE_NAME"));
		          p.put("ROLE_ID", (Long) dataSet.getValue("REQUESTER_ROLE_ID"));
		          ArrayList rolelist = new ArrayList();
		          // When the domain already has a list, the same list object is extended, so the
		          // put below only stores the reference again; otherwise a fresh one-entry list is
		          // stored.
		          if(rolehash.containsKey(domainName)) {
		        	  rolelist = (ArrayList) rolehash.get(domainName);
		        	  rolelist.add(p);
		          }
		          else {
		        	  rolelist.add(p);
		          }
		          rolehash.put(domainName, rolelist);
		      }
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the connection taken from RelationalAPI is
			// always handed back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return rolehash;
	}
	
	/**
	 * Expands an "All Domains" role mapping into one explicit row per configured domain. All of
	 * the login's ADMPRequesterRoleMapping rows are deleted first, then one row per domain is
	 * added carrying the same role id and credential. Login id 1 is never rewritten, and any other
	 * domain value leaves the table as it is.
	 */
	private static void setRolesForDefaultUsers(Long loginId, String domainName, ArrayList configuredDomains, String credential, Long role_id) {
		try {
			if (domainName.equalsIgnoreCase("All Domains") && loginId.longValue() != 1L) {
				// The delete is issued on its own before the add below, and it matches every
				// mapping row of this login, not just the "All Domains" row.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, 0));
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				// With a null domain list no rows are built, and the add below receives an empty
				// DataObject.
				if (configuredDomains != null) {
					for (int j = 0; j < configuredDomains.size(); j++) {
						Row row = new Row("ADMPRequesterRoleMapping");
						row.set("LOGIN_ID", loginId);
						row.set("DOMAIN_NAME", configuredDomains.get(j));
						row.set("REQUESTER_ROLE_ID", role_id);
						row.set("USER_CREDENTIAL",credential);
						dataObject.addRow(row);
					}
				}
				CommonUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each configured domain, queries the roles joined to the login's mapping rows of the
	 * given TYPE_OF_DATA and stores that domain's role Properties in roleList, an empty list
	 * included. With domainName "All Domains" no domain filter is added, so every domain receives
	 * the login's whole role set; otherwise each domain gets only the roles mapped to it. For
	 * example, configured [a, b] with roles R1 on a and R2 on b yields {a: [R1], b: [R2]}, or {a:
	 * [R1, R2], b: [R1, R2]} under "All Domains".
	 */
	private static Long getuserroleproperties(Hashtable roleList, ArrayList configuredDomains, Long role_id, ArrayList roleNamesList, Long loginId, String domainName, int typeOfData) {
		 try{
			   // configuredDomains must not be null here; a null list throws at size() and the
			   // catch below returns the role id passed in.
			   for(int i=0;i<configuredDomains.size();i++){
	        	   ArrayList rolePropList = new ArrayList();

	        	   Table baseTable = Table.getTable("ADSMRequesterRole");
	   			   Table joinTable = Table.getTable("ADMPRequesterRoleMapping");
	   			   SelectQuery query = new SelectQueryImpl(baseTable);
	   			   Join join = new Join(baseTable,joinTable,new String[]{"REQUESTER_ROLE_ID"},new String[]{"REQUESTER_ROLE_ID"},2);
	        	   query.addJoin(join);
	        	   query.addSelectColumn(Column.getColumn("ADSMRequesterRole", "*"));
	        	   Criteria crit = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, 0)
	        		  						.and(Column.getColumn("ADMPRequesterRoleMapping", "TYPE_OF_DATA"), typeOfData, 0);
	        	   // domainName is the stored mapping value handed down from getRolesList, not the
	        	   // domain of the current pass; only the per-domain filter uses
	        	   // configuredDomains.get(i).
	        	   if (!domainName.equalsIgnoreCase("All Domains")) {
	        		   crit = crit.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "DOMAIN_NAME"), configuredDomains.get(i), 0));
	        	   }
	        	   query.setCriteria(crit);
	          	   DataObject roleObj = CommonUtil.getPersistence().get(query);   	        	  
	          	   Iterator it = roleObj.getRows("ADSMRequesterRole");   	
	          	   while(it.hasNext()){
	          		Row r = (Row) it.next();
	          		Properties p = new Properties();
	          		p.put("REQUESTER_ROLE_NAME", r.get("REQUESTER_ROLE_NAME"));
	          		// roleNamesList collects each distinct role name across all domains; it is
	          		// filled for the caller, and the returned roleList is not affected by it.
	          		if(!roleNamesList.contains(r.get("REQUESTER_ROLE_NAME"))){
	          			roleNamesList.add(r.get("REQUESTER_ROLE_NAME"));
	          		}
	          		p.put("ROLE_ID", r.get("REQUESTER_ROLE_ID"));
	          		// Overwritten on every row, so the returned id is that of the last row in the
	          		// last domain that had rows; with no rows at all the incoming value is
	          		// returned.
	          		role_id =(Long) r.get("REQUESTER_ROLE_ID");
	          		rolePropList.add(p);
	          	}
	            
	          	roleList.put(configuredDomains.get(i), rolePropList);
	           }
	        }catch (Exception e) {
				  logger.log(Level.SEVERE, "Error in getting role properties of user");
				  e.printStackTrace();
	        }
		// When an exception stops the loop, the id reached so far is returned and roleList keeps
		// the domains already processed.
		return role_id;
	}

	/**
	 * Collects the distinct domain names from the login's role-mapping rows of every TYPE_OF_DATA,
	 * in first-seen order. A stored "All Domains" value is replaced by the whole configured domain
	 * list, so a login mapped to "All Domains" and to d1 yields the configured domains with d1
	 * appearing only once.
	 */
	public static ArrayList<String> getDomainNamesList(Long loginId) {
		ArrayList<String> domainList = new ArrayList<String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADMPRequesterRoleMapping", criteria);
			 if(!obj.isEmpty()){
		        	Iterator it = obj.getRows("ADMPRequesterRoleMapping");
		        	while(it.hasNext()){
		        		Row r = (Row)it.next();
		        		String domainName = (String)r.get("DOMAIN_NAME");
				        if (domainName.equalsIgnoreCase("All Domains")) {
				        	ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
				        	for(String domain : domainNameList){
				        		if(!domainList.contains(domain))
				        			domainList.add(domain);
				        	}
				        }else{
				        	if(!domainList.contains(domainName))
				        		domainList.add(domainName);
				        }
		        	}
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainList;
		
	}
	/**
	 * Same distinct-domain collection as above, but over PolicyVsReqRoleMapping; the argument
	 * named loginId is used as the POLICY_ID filter value and no "All Domains" expansion takes
	 * place.
	 */
	public static ArrayList<String> getPolicyVSDomainList(Long loginId) {
		ArrayList<String> domainList = new ArrayList<String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), loginId, 0);
			DataObject obj = CommonUtil.getPersistence().get("PolicyVsReqRoleMapping", criteria);
			 if(!obj.isEmpty()){
		        	Iterator it = obj.getRows("PolicyVsReqRoleMapping");
		        	while(it.hasNext()){
		        		Row r = (Row)it.next();
		        		String domainName = (String)r.get("DOMAIN_NAME");
		        		if(!domainList.contains(domainName))
		        			domainList.add(domainName);
		        	}
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainList;
	}
	
	/**
	 * Checks against dn alone by passing an empty container to the three-argument form.
	 */
	public static Boolean checkRootSelected(Long loginId, String dn) {
		return checkRootSelected(loginId, dn, "");
	}
	/**
	 * Returns true when the login has an OU mapping row whose OBJECT_GUID equals either dn or
	 * container. The OR is built inside the inner criteria before it is ANDed with the login
	 * filter, so the check reads login AND (guid = dn OR guid = container). False is returned when
	 * no such row exists or the lookup throws.
	 */
	public static Boolean checkRootSelected(Long loginId, String dn, String container) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0)
					.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"), dn, 0)
							.or(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"), container, 0));
			return DBUtil.hasRow("ADMPRequesterOUMapping", criteria);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Lists a login's delegated OUs in one domain as Properties with distinguishName, name,
	 * objectGuid and isExcludeChildOu. isWFTEdit selects USER_DATA rows when true and RESULT_DATA
	 * rows otherwise, and mapping rows are read through a join to ADSMOUDetails that may supply no
	 * DN or name.
	 */
	public static ArrayList getOUList(String domainName, Long loginId, boolean isWFTEdit) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      // Free and standard editions get an empty list without any query, the same gate used
		      // by the other OU lookups below.
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "IS_EXCLUDE_CHILD_OU"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "NAME"));
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
		   
			Criteria crit=new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			if(isWFTEdit){
				crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
			}
			else{
				crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	Properties prop = new Properties();
		    	// DN resolution: the OU-details DN when one is present; failing that, the
		    	// mapping's OBJECT_GUID itself if it contains "DC", since such rows store a
		    	// DN-like value; otherwise "-". A mapping row holding "DC=corp,DC=local" with no
		    	// details row therefore reports that string as its DN.
		    	String dnValue="-";
		    	String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    	} else if (dataSet.getValue("DISTINGUISHED_NAME") == null && objectGuid.contains("DC")) {
		    		dnValue = objectGuid;
		    	}
		    	prop.setProperty("distinguishName", dnValue);
		    	// Without a NAME from the details table the display name falls back to the
		    	// resolved DN, which may be "-".
		    	if (dataSet.getValue("NAME") != null) {
		    		prop.setProperty("name", (String) dataSet.getValue("NAME"));
		    	} else {
		    		prop.setProperty("name", dnValue);
		    	}
		        prop.setProperty("objectGuid", (String) dataSet.getValue("OBJECT_GUID"));
		        // The flag is stored as the text "true" or "false"; a null flag becomes "null"
		        // through String.valueOf.
		        prop.setProperty("isExcludeChildOu", String.valueOf((Boolean)dataSet.getValue("IS_EXCLUDE_CHILD_OU")));
		        ouList.add(prop);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}
	
	/**
	 * Chooses between two DN lists for the same login and domain: true gives the raw DNs from
	 * getOUListDN, false gives escaped DNs from getEscapedOUDNList. A null flag throws
	 * NullPointerException when it is unboxed for the test.
	 */
	public static ArrayList getOUListWithExcludeChildCheck(String domainName, long loginId,Boolean isExcludeChildOu) {
		ArrayList list;
		if(isExcludeChildOu){
			list=WFRequesterUtil.getOUListDN(domainName, loginId);
		}
		else{
    		list=WFRequesterUtil.getEscapedOUDNList(domainName, loginId);
		}
		return list;
		
	}
	
	/**
	 * Returns the login's mapped OU DNs in one domain as plain strings, with the same DC fallback
	 * and "-" default as getOUList. No TYPE_OF_DATA filter is applied, so an OU mapped under more
	 * than one data type can appear more than once.
	 */
	public static ArrayList getOUListDN(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
		   
			Criteria crit=new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	String dnValue = "-";
		    	String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    	} else if (dataSet.getValue("DISTINGUISHED_NAME") == null && objectGuid.contains("DC")) {
		    		dnValue = objectGuid;
		    	}
		        ouList.add(dnValue);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}
	
	/**
	 * Like getOUListDN but without the DC fallback: a mapping with no OU-details DN is reported as
	 * "-" even when its OBJECT_GUID holds a DN-like value.
	 */
	public static ArrayList getOUListDNWithNoRoot(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
		   
			Criteria crit=new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	String dnValue = "-";
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    	} 
		        ouList.add(dnValue);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}

	/**
	 * Lists a policy's OUs in one domain as Properties with distinguishName, name and objectGuid,
	 * joining RequesterPolicyOUMapping on OU_OBJECT_GUID to the OU details. The argument named
	 * loginId is used as the POLICY_ID filter, and DNs resolve with the same DC fallback as
	 * getOUList.
	 */
	public static ArrayList getPolicyVSOUList(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("RequesterPolicyOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OU_OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "NAME"));
			query.addSelectColumn(Column.getColumn("RequesterPolicyOUMapping", "OU_OBJECT_GUID"));
		   
			Criteria crit=new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	String dnValue="-";
		    	String objectGuid = (String) dataSet.getValue("OU_OBJECT_GUID");
		    	Properties prop = new Properties();
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    	} else if (dataSet.getValue("DISTINGUISHED_NAME") == null && objectGuid.contains("DC")) {
		    		dnValue = objectGuid;
		    	}
		        prop.setProperty("distinguishName", dnValue);
		        prop.setProperty("name", (String) dataSet.getValue("NAME"));
		        prop.setProperty("objectGuid", (String) dataSet.getValue("OU_OBJECT_GUID"));
		        ouList.add(prop);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}
	
	/**
	 * Returns true when any OU mapping of the policy in the domain has IS_EXCLUDE_CHILD_OU set;
	 * the argument named loginId is the POLICY_ID filter. Free and standard editions, or a failed
	 * lookup, give false.
	 */
	public static Boolean getPolicyVSISExcludeChildOU(String domainName, Long loginId) {
		try {
			 boolean isLicenseExists=true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists=false;
			 }
		     if(!isLicenseExists){
		    	 return false;
		     }
			Criteria crit = new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), loginId, 0)
							.and(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0)
							 .and(Column.getColumn("RequesterPolicyOUMapping", "IS_EXCLUDE_CHILD_OU"), true, 0);	      
			return DBUtil.hasRow("RequesterPolicyOUMapping", crit);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Summarises a list of Properties, each holding a Boolean under "isSuccess", into
	 * "AllSuccess", "AllFailed" or "Partial". The all-success test runs first, so an empty list (0
	 * of 0) yields "AllSuccess"; three entries with two successes give "Partial". An entry without
	 * the key throws on unboxing.
	 */
	public static String isAllSuccessFull(ArrayList statusList){
		Integer successCount = 0;
		for(int i=0;i<statusList.size();i++){
			 Properties prop = (Properties)statusList.get(i);
			 if((Boolean)prop.get("isSuccess")){
				 successCount++;
			 }
		}
		if(successCount == statusList.size()){
			return "AllSuccess";
		}
		else if(successCount == 0){
			return "AllFailed";
		}
		else{
			return "Partial";
		}
	}
	
	/**
	 * To associate default layout mapping for Requester
	 * @param loginId
	 * @param tableName
	 * @param columnName
	 * @param createFcLayoutMappingTemplateCatogoryDo
	 * @throws Exception
	 */
	public static void associateFcLayoutMapping(Object loginId, String tableName, String columnName, DataObject createFcLayoutMappingTemplateCatogoryDo) throws Exception {
		// Adds one row per template category (six in all) with the id under columnName and
		// IS_ALL_SELECTED true. The rows only go into the given DataObject; nothing is written to
		// the database here.
		Long[] templateCategoryIds = {FcExecuteActionConstants.userCreationTemplateCategoryId, FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.groupCreationTemplateCategoryId, FcExecuteActionConstants.groupModificationTemplateCategoryId, FcExecuteActionConstants.computerCreationTemplateCategoryId, FcExecuteActionConstants.contactCreationTemplateCategoryId};
		for(Long templateCategoryId: templateCategoryIds) {
			Row allLayoutRow = new Row(tableName);
			allLayoutRow.set(columnName, loginId);
			allLayoutRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			allLayoutRow.set("IS_ALL_SELECTED", true);
			createFcLayoutMappingTemplateCatogoryDo.addRow(allLayoutRow);
		}
	}
	
	
	/** Based on the domainname check the entry IS_EXCLUDE_CHILD_OU is true or false in ADMPRequesterOUMapping Table 
	 * @return Boolean
	 */
	public static Boolean isExcludeChildOu(String domainName, Long loginId) {
		// License-gated like the other OU lookups: free or standard editions and failed lookups
		// return false. The check spans every TYPE_OF_DATA, so a single flagged row in any of them
		// gives true.
		try {
			 boolean isLicenseExists=true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists=false;
			 }
		     if(!isLicenseExists){
		    	 return false;
		     }
			Criteria crit = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0)
							.and(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0)
							 .and(Column.getColumn("ADMPRequesterOUMapping", "IS_EXCLUDE_CHILD_OU"), true, 0);	      
			return DBUtil.hasRow("ADMPRequesterOUMapping", crit);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the DNs of only those of the login's OUs in the domain whose IS_EXCLUDE_CHILD_OU is
	 * true. DNs are added exactly as read, with the DC fallback and "-" default of getOUListDN,
	 * and no TYPE_OF_DATA filter is applied.
	 */
	public static ArrayList getEscapedOUExcludeDNList(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
		   
			Criteria crit=new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "IS_EXCLUDE_CHILD_OU"), true, 0));
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	String dnValue = "-";
		    	String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    	} else if (dataSet.getValue("DISTINGUISHED_NAME") == null && objectGuid.contains("DC")) {
		    		dnValue = objectGuid;
		    	}
		        ouList.add(dnValue);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}
	
	/**
	 * Returns the OBJECT_GUID values of the login's exclude-child-flagged OU mappings in the
	 * domain, read from the mapping table alone with no join, so OUs without a details row are
	 * still listed; a null GUID becomes "-".
	 */
	public static ArrayList getOUExcludeObjectGuidList(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRequesterOUMapping"));
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "REQUESTER_OU_ID"));
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));

			Criteria crit = new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "IS_EXCLUDE_CHILD_OU"), true, 0));
			query.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				String dnValue = "-";
				if (dataSet.getValue("OBJECT_GUID") != null) {
					dnValue = (String) dataSet.getValue("OBJECT_GUID");
				}
				ouList.add(dnValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return ouList;
	}
	/**
	 * Same rows as getOUListDN, but both the details DN and the DC fallback pass through
	 * EscapeUtil.getEscapedOuDN before being added; the "-" default is added unescaped.
	 */
	public static ArrayList getEscapedOUDNList(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
		   
			Criteria crit=new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	String dnValue = "-";
		    	String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    		dnValue = EscapeUtil.getEscapedOuDN(dnValue);
		    	} else if (dataSet.getValue("DISTINGUISHED_NAME") == null && objectGuid.contains("DC")) {
		    		dnValue = EscapeUtil.getEscapedOuDN(objectGuid);
		    	}
		        ouList.add(dnValue);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}
	
	
	/**
	 * Returns Properties with distinguishName and objectGuid for the login's OUs in the domain. A
	 * details DN is escaped through EscapeUtil.getEscapedOuDN, while the DC fallback is stored as
	 * read, unlike in getEscapedOUDNList.
	 */
	public static ArrayList getEscapedOUList(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			  boolean isLicenseExists = true;
		      if(LicenseMgr.getInstance().isFreeEdition()||LicenseMgr.getInstance().isStandardLicense()){
		    	 isLicenseExists = false;
		      }
		      if(!isLicenseExists){
		    	  return ouList;
		      }
		    Table joinTable = Table.getTable("ADSMOUDetails");
		    Table baseTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "OBJECT_GUID"));
		   
			Criteria crit=new Criteria(Column.getColumn("ADMPRequesterOUMapping", "LOGIN_ID"), loginId, 0);
			crit=crit.and(new Criteria(Column.getColumn("ADMPRequesterOUMapping", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while (dataSet.next()) {
		    	Properties prop = new Properties();
		    	String dnValue="-";
		    	String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
		    	if (dataSet.getValue("DISTINGUISHED_NAME") != null) {
		    		dnValue = (String) dataSet.getValue("DISTINGUISHED_NAME");
		    		dnValue = EscapeUtil.getEscapedOuDN(dnValue);
		    	} else if (dataSet.getValue("DISTINGUISHED_NAME") == null && objectGuid.contains("DC")) {
		    		dnValue = objectGuid;
		    	}
		        prop.setProperty("distinguishName", dnValue);
		        prop.setProperty("objectGuid", (String) dataSet.getValue("OBJECT_GUID"));
		        ouList.add(prop);
		    }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		return ouList;
	}
	
	/**
	 * Builds a JSON array of {label, value} entries, one per distinct domain name, from two
	 * sources in turn: the login domains of board members (AaaLogin joined to the board-members
	 * table) and then the domains of requester policy configurations. A name already added by the
	 * first query is skipped in the second, so order is first-seen. Each query has its own try and
	 * finally, so a failure in the first still lets the second run.
	 */
	public static JSONArray getDomainNamesList() {
		JSONArray jsonArray = new JSONArray();
		DataSet dataSet = null;
		Connection connection = null;
		ArrayList<String> domainNameList = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Column column = Column.getColumn("AaaLogin", "DOMAINNAME");
			query.addSelectColumn(column.distinct());
			query.addJoin(new Join("AaaLogin", WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject details = new JSONObject();
				// Index 1 reads the single distinct column selected above, so the column name is
				// not needed here.
				String domainName = (String) dataSet.getValue(1);
				if (!domainNameList.contains(domainName)) {
					domainNameList.add(domainName);
					details.put("label", domainName);
					details.put("value", domainName);
					jsonArray.put(details);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		try {
			// The connection and data set variables from the first query are reused; they were
			// closed in the finally above before being reassigned here.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RequesterPolicyConfiguration"));
			query.addSelectColumn(Column.getColumn("RequesterPolicyConfiguration", "DOMAIN_NAME").distinct());

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject details = new JSONObject();
				String domainName = (String) dataSet.getValue(1);
				if (!domainNameList.contains(domainName)) {
					domainNameList.add(domainName);
					details.put("label", domainName);
					details.put("value", domainName);
					jsonArray.put(details);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return jsonArray;
	}
	
	/**
	 * Deletes every role-mapping row stored under the given domain name, for all logins; a failure
	 * is only logged and printed.
	 */
	public static void deleteDomainsFromRequesterRoleMapping(String domainName){
		  try{
			  Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "DOMAIN_NAME"), domainName, 0);
			  CommonUtil.getPersistenceNT().delete(criteria);
		  }catch(Exception e){
			  logger.log(Level.SEVERE, "Error in deleting domain assigned for helpdesk users : "+domainName);
			  e.printStackTrace();
		  }
	}
	
	/**
	 * Returns Properties with REQUESTER_ID, taken from the REQUESTER column, and REQUEST_MODE for
	 * the request, using the first matching row; an unknown id or a failed lookup gives empty
	 * Properties.
	 */
	public static Properties getRequestProps(Long requestId){
		  Properties requestProps = new Properties();
		  try{
			  Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
			  DataObject requestObject = CommonUtil.getPersistence().get("ADSMRequests", criteria);
			  if(!requestObject.isEmpty()){
				  Row r = requestObject.getFirstRow("ADSMRequests");
				  requestProps.put("REQUESTER_ID", r.get("REQUESTER"));
				  requestProps.put("REQUEST_MODE", r.get("REQUEST_MODE"));
			  }
		  }catch(Exception e){
			  e.printStackTrace();
		  }
		  return requestProps;
	}
	
	/**
	 * Maps each policy id in the policy-based workflow table to its OBJECT_GUID; if a policy id
	 * appears on several rows, the last row read wins.
	 */
	public static Hashtable<Long,String> getPolicyIDvsObjectGuid(){
		Hashtable <Long,String> policyIdVsObjectGuid = new Hashtable <Long,String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT));
			query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"POLICY_ID"));
			query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"OBJECT_GUID"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows("PolicyBasedWFT");
				while(it.hasNext()){
					Row r = (Row)it.next();
					Long policyId = (Long)r.get("POLICY_ID");
					String objectGUID =(String) r.get("OBJECT_GUID");
					policyIdVsObjectGuid.put(policyId, objectGUID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return policyIdVsObjectGuid;
	}
	
	/**
	 * Builds a JSON object from each domain's default naming context to the distinct requester
	 * role ids mapped to any of the given policies. Domains are turned into naming contexts
	 * through DomainUtil, so two domains with the same context share one array. For example,
	 * policies 5 and 6 both mapping role 10 in a domain, plus policy 6 mapping role 11, give that
	 * context [10, 11]. Exceptions go to the caller.
	 */
	public static JSONObject getRoleMappingJsonFromRequesterPolicies(ArrayList<Long> policyIdList) throws Exception {
		JSONObject roleMappingJson = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), policyIdList.toArray(), 8);
		Iterator<?> it = CommonUtil.getPersistence().get("PolicyVsReqRoleMapping", criteria).getRows("PolicyVsReqRoleMapping");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String domainName = (String) row.get("DOMAIN_NAME");
			Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
			String defaultNamingContext = domainproperties.getProperty("DEFAULT_NAMING_CONTEXT");
			Long roleId = (Long) row.get("REQUESTER_ROLE_ID");
			JSONArray roleIdList = new JSONArray();
			if (roleMappingJson.has(defaultNamingContext)) {
				roleIdList = roleMappingJson.getJSONArray(defaultNamingContext);
				boolean isRoleExists = false;
				for (int i = 0; i < roleIdList.length(); i++) {
					// The linear scan keeps each role id once per context; ids are compared as
					// Long values with equals.
					if (((Long)roleIdList.get(i)).equals(roleId)) {
						isRoleExists = true;
						break;
					}
				}
				if (!isRoleExists) {
					roleIdList.put(roleId);
				}
			} else {
				roleIdList.put(roleId);
			}
			roleMappingJson.put(defaultNamingContext, roleIdList);
		}
		return roleMappingJson;
	}
	

	/**
	 * Returns a policy's distinct domain names from its role mappings, in first-seen order; an
	 * empty list means no rows or a failed lookup.
	 */
	public static ArrayList<String> getDomainListForPolicy(Long policyId) {
		ArrayList<String> domainList = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyVsReqRoleMapping"));
			query.addSelectColumn(Column.getColumn("PolicyVsReqRoleMapping", "*"));
			Criteria criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), policyId, 0);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("PolicyVsReqRoleMapping");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					if (!domainList.contains(domainName))
						domainList.add(domainName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainList;
	}
	/**
	 * Returns the DNs of a policy's OUs in one domain. Each policy OU mapping row is matched to
	 * its details row inside the fetched DataObject by OU_OBJECT_GUID, and only details rows whose
	 * IS_DELETED value equals 1 are kept. Mapping rows with no details row are skipped, and the
	 * list may hold duplicates if several mapping rows point at one OU.
	 */
	public static ArrayList getOUListForPolicy(Long policyId, String domainName) {
		ArrayList ouList = new ArrayList();
		try {
			Table baseTable = new Table("RequesterPolicyOUMapping");
			Table joinTable = Table.getTable("ADSMOUDetails");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "OU_OBJECT_GUID" }, new String[] { "OBJECT_GUID" },
					1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
			query.addSelectColumn(new Column("RequesterPolicyOUMapping", "*"));

			Criteria crit = new Criteria(new Column("RequesterPolicyOUMapping", "POLICY_ID"), policyId, 0);
			crit = crit.and(new Criteria(new Column("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);
			DataObject roleObj = CommonUtil.getPersistence().get(query);
			Iterator it = roleObj.getRows("RequesterPolicyOUMapping");
			while (it.hasNext()) {
				Row r = (Row) it.next();

				String objectGUID = (String) r.get("OU_OBJECT_GUID");
				Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objectGUID, 0);
				Row row = roleObj.getRow("ADSMOUDetails", criteria);
				if (row != null && ((Integer) row.get("IS_DELETED")).intValue() == 1) {
					ouList.add((String)row.get("DISTINGUISHED_NAME"));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ouList;
	}

	/**
	 * Merges the OU scopes of several policies per domain naming context and returns, for each
	 * context, a JSON object from OU DN to OU NAME plus a context+"ExcludeChildOU" flag.
	 * ouMappingJson holds the running DN array per context while policies are processed in list
	 * order; domainOuMapJson is the result, rebuilt for each context after every policy that
	 * touches it. Policies 1 and 2 scoping OUs X and Y in one domain give that context {X: nameX,
	 * Y: nameY}.
	 */
	public static JSONObject getOUMappingJsonFromRequesterPolicies(ArrayList<Long> policyIdList) throws Exception {
		JSONObject ouMappingJson = new JSONObject();
		JSONObject domainOuMapJson = new JSONObject();
		Criteria reqVSOUPolicycriteria = new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), policyIdList.toArray(),
				8);
		// Fetched once for all given policies; the exclude-flag lookups below search this
		// DataObject in memory instead of querying again.
		DataObject dataObject = CommonUtil.getPersistence().get("RequesterPolicyOUMapping", reqVSOUPolicycriteria);
		for (int i = 0; i < policyIdList.size(); i++) {
			ArrayList domainList = getDomainListForPolicy(policyIdList.get(i));
			for (int j = 0; j < domainList.size(); j++) {
				String domainName = (String) domainList.get(j);
				Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
				String defaultNamingContext = domainproperties.getProperty("DEFAULT_NAMING_CONTEXT");
				JSONArray ouList = new JSONArray();
				if (ouMappingJson.has(defaultNamingContext)) {
					ouList = ouMappingJson.getJSONArray(defaultNamingContext);
					// An already empty array marks a context as having no OU scope from an earlier
					// policy; it stays empty, and later policies add nothing to it.
					if(ouList.length()==0) {
						continue;
					}
				}else{
					Criteria policyCriteria = new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), policyIdList.get(i), 0)
							.and(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0);
					Row row = dataObject.getRow("RequesterPolicyOUMapping", policyCriteria);
					boolean isExcludeChildOu = false;
					if(row!=null) {
						isExcludeChildOu =(Boolean) row.get("IS_EXCLUDE_CHILD_OU");
					}	
					// This flag in ouMappingJson is set only when the context is first seen; the
					// flag in the result comes from the second loop below.
					ouMappingJson.put(defaultNamingContext+"ExcludeChildOU",isExcludeChildOu);
					ouMappingJson.put(defaultNamingContext, ouList);
				}
				// Only OUs that getOUListForPolicy returns, those whose details row has IS_DELETED
				// equal to 1, take part in the merge.
				ArrayList list = getOUListForPolicy(policyIdList.get(i), domainName);
				if (list != null && list.size() > 0) {
					for (int k = 0; k < list.size(); k++) {
						boolean hasValue = false;
						for (int itr = 0; itr < ouList.length(); itr++) {
							if (ouList.get(itr).equals(list.get(k))) {
								hasValue = true;
							}
						}
						if (!hasValue) {
							ouList.put(list.get(k));
						}
					}
				} else {
					// A policy with no OUs for the domain replaces the context's array with an
					// empty one, dropping any DNs that earlier policies added; see the skip above.
					ouMappingJson.put(defaultNamingContext, new JSONArray());
				}
			}
			// Runs after each policy's merge, so domainOuMapJson is overwritten per policy and
			// ends with the DN-to-name map and the exclude flag as of the last policy that covers
			// the context.
			for (int j = 0; j < domainList.size(); j++) {
				String domainName = (String) domainList.get(j);
				Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
				String defaultNamingContext = domainproperties.getProperty("DEFAULT_NAMING_CONTEXT");
				if (ouMappingJson.has(defaultNamingContext)) {
					JSONArray ouList = ouMappingJson.getJSONArray(defaultNamingContext);

					JSONObject ouJson = new JSONObject();
					ArrayList<String> ouNameList = new ArrayList<String>();
					for (int itr = 0; itr < ouList.length(); itr++) {
						ouNameList.add((String) ouList.get(itr));
					}
					// Names are looked up for all DNs of the context at once; DNs with no details
					// row are left out of the map.
					Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouNameList.toArray(),
							8);
					DataObject dataObj = CommonUtil.getPersistence().get("ADSMOUDetails", criteria);
					if (!dataObj.isEmpty()) {
						Iterator it = dataObj.getRows("ADSMOUDetails");
						while (it.hasNext()) {
							Row row = (Row) it.next();
							ouJson.put((String) row.get("DISTINGUISHED_NAME"), (String) row.get("NAME"));
						}
					}
					Criteria policyCriteria = new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), policyIdList.get(i), 0)
					.and(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), domainName, 0);
					// The flag is read for the current policy and domain only, so with several
					// policies the last one's setting overwrites earlier ones; a policy without an
					// OU row for the domain gives false.
					Row row = dataObject.getRow("RequesterPolicyOUMapping", policyCriteria);
					boolean isExcludeChildOu = false;
					if(row!=null) {
						isExcludeChildOu =(Boolean) row.get("IS_EXCLUDE_CHILD_OU");
					}
					domainOuMapJson.put(defaultNamingContext+"ExcludeChildOU",isExcludeChildOu);
					domainOuMapJson.put(defaultNamingContext, ouJson);
				}
			}
		}
		return domainOuMapJson;
	}
	
	/**
	 * Maps the object GUID of each requester login to its login id. AaaLogin is joined to the
	 * user-details table on NAME to SAM_ACCOUNT_NAME and filtered on the details row's IS_DELETED.
	 * For each login that WorkFlowUserHandler.isRequester accepts and that has a helpdesk domain,
	 * the GUID comes from the details row of that domain, or from a directory search when no row
	 * iterator is returned. Exceptions go to the caller.
	 */
	public static Hashtable getRequesterGuidVsLoginIdMapping() throws Exception {
		Hashtable guidVsLoginIdMapping = new Hashtable();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(new Column(null,"*"));
		Join join = new Join("AaaLogin",AddUserHandler.USER_DETAILS_TABLE,new String[] { "NAME" },new String[] { "SAM_ACCOUNT_NAME" }, 1);
		query.setCriteria(new Criteria(Column.getColumn(AddUserHandler.USER_DETAILS_TABLE, "IS_DELETED"),1,0));
		query.addJoin(join);
		DataObject dataobject = CommonUtil.getPersistence().get(query);
		Iterator <?> it = dataobject.getRows("AaaLogin");
		while(it.hasNext()){
			Row r = (Row)it.next();
			Long loginID = (Long)r.get("LOGIN_ID");	
			if(WorkFlowUserHandler.isRequester(loginID,false)) {
				String domainName = (String)HDTDomainHandler.getUserDomainDetails(loginID).get("DOMAIN_NAME");
				if(domainName != null) {
					Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
					Iterator rowIterator = dataobject.getRows(AddUserHandler.USER_DETAILS_TABLE, crit);
					String objectguid = "";
					// If no details row belongs to the login's domain, objectguid stays an empty
					// string and that empty key is stored, overwriting any earlier login stored
					// the same way.
					if(rowIterator !=null) {
						while(rowIterator.hasNext()) {
							Row row = (Row)rowIterator.next();
							String hdtDomain = (String)row.get("DOMAIN_NAME");
							if(domainName.equalsIgnoreCase(hdtDomain)) {
								objectguid = (String)row.get("OBJECT_GUID");
								break;
							}
						}
					}else{
						String loginName =(String) r.get("NAME");
						// The login name is escaped before it is placed in the filter, so a name
						// such as "a*b" is searched literally as "a\2ab".
						String bindString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + escapeLdapFilterValue(loginName) + "))";
						ArrayList<String> attributeList = new ArrayList<String>();
						attributeList.add("objectGUID");
						attributeList.add("distinguishedName");
						Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
						// The search runs against the domain's default naming context with the
						// configuration fetched for DelegationUtil.ADMIN_LOGIN_ID, and the first
						// returned entry's first objectGUID value is used.
						ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),
								attributeList, bindString);
						Properties userprop = (Properties) list.get(0);
						objectguid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
					}
					guidVsLoginIdMapping.put(objectguid, loginID);
				}
			}
		}
		return guidVsLoginIdMapping;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeLdapFilterValue(String value) {
		// A null value is returned as null. Each of backslash, asterisk, both parentheses and NUL
		// becomes a backslash followed by its two-digit hex code, so "a(b)" becomes "a\28b\29".
		// Backslash is itself escaped, so text that already holds escapes is escaped again: "a\b"
		// becomes "a\5cb".
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Selects from allTechJSON the entries whose classType is User and whose Login-ID is in
	 * requesterIds, optionally narrowed by searchText. Entries with STATUS "FORCEDOUT" are
	 * appended to the caller's forcedOutRequesters array instead of the returned list. An entry
	 * with a missing or mistyped key throws JSONException and is skipped alone. requesterIds must
	 * hold Long values for contains to match.
	 */
	public static JSONArray getChildListForRequester(JSONArray allTechJSON, ArrayList requesterIds, JSONArray forcedOutRequesters, String searchText) {
		JSONArray childList = new JSONArray();
		for (int i = 0; i < allTechJSON.length(); i++) {
			try {
				JSONObject requesterJSON = allTechJSON.getJSONObject(i);
				Long requesterId = requesterJSON.getLong("Login-ID");
				String classType = requesterJSON.getString("classType");
				String name = requesterJSON.getString("admp.deleg.hdt_deleg.cre_hdt.text_name");
				if (classType.equalsIgnoreCase("User") && requesterIds.contains(requesterId)) {
					String status = requesterJSON.getString("STATUS");
					// Only the name is lowercased before the contains test, so searchText must
					// already be lowercase; "Ann" never matches, while "ann" matches the name
					// "Joanne".
					if(searchText != null && !searchText.equals("")) {
						if(name.toLowerCase().contains(searchText)) {
							if(!status.equals("FORCEDOUT")) {
								childList.put(requesterJSON);
							}else {
								forcedOutRequesters.put(requesterJSON);
							}
						}
					}else {
						if(!status.equals("FORCEDOUT")) {
							childList.put(requesterJSON);
						}else {
							forcedOutRequesters.put(requesterJSON);
						}
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return childList;
	}
	
	/**
	 * Returns the ids from policyIdList whose policy-based workflow row has STATUS "ACTIVE", in
	 * the order the rows come back; a failed lookup gives an empty list.
	 */
	public static List<Long> getActiveRequesterGroupIds(List<Long> policyIdList){
		List<Long> activeRequesterGroupList = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT));
			query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "POLICY_ID"));
			Criteria criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "STATUS"), "ACTIVE", 0)
								.and(new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "POLICY_ID"), policyIdList.toArray(), 8));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObject.getRows(WorkflowGroupHandler.POLICY_BASED_WFT);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				activeRequesterGroupList.add((Long) row.get("POLICY_ID"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return activeRequesterGroupList;
	}
	
	/**
	 * Refreshes a requester's RESULT_DATA: one DataObject is loaded for the login, the role and
	 * OU, layout and file-server mapping steps each modify it in turn, and a single update writes
	 * it back. Because the write comes last, an exception in any earlier step means nothing is
	 * updated; the exception is only printed.
	 */
	public static void updateResultDataOfRequester(Long loginId) {
		logger.log(Level.INFO, "Going to update the result data of a Requester. RequesterID/LoginID:: " + loginId);
		try {
			DataObject dataObject = RequesterHandler.getDataObjectForRequesterUpdate(loginId, DelegationUtil.RESULT_DATA);
			RequesterHandler.updateRequesterRoleAndOUMappingResultData(loginId, dataObject);
			RequesterHandler.updateRequesterLayoutMappingResultData(loginId, dataObject);
			RequesterHandler.updateRequesterFileServerMappingResultData(loginId, dataObject);
			CommonUtil.getPersistence().update(dataObject);
			logger.log(Level.INFO, "Resultdata updated for RequesterID:" + loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
