package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHandler
{
	/**
	 * Shared by every method here, but only updatePassword and the IS_DELETED and DN updaters
	 * write to it; the other methods print stack traces or write to standard output instead.
	 */
	private static Logger out = Logger.getLogger("ADMangLogger");
	
	/**
	 * Fixed result columns handed to CommonUtil.getUserList by the loginId-aware getUserList
	 * overload just below.
	 */
	private static String[] userProp = new String[] {"SID_STRING", "DISPLAY_NAME", "DN_STRING", "OU_NAME", "CREATION_TIME", "MODIFIED_TIME"};
	
	/**
	 * All filtering, sorting and paging happen in CommonUtil.getUserList; this overload only
	 * supplies userProp as the result columns and passes ouList and loginId through unchanged.
	 */
	public static ArrayList getUserList(String domainName,String searchPattern, String columnName, String ascending, int startIndex, int range, ArrayList ouList, Long loginId){
		
		ArrayList USERLIST = CommonUtil.getUserList(searchPattern, domainName, startIndex, range, userProp, columnName, ascending, ouList, loginId);
		return USERLIST;
	}
	
	/**
	 * Stores the given password for the user when saving passwords is enabled.
	 */
	public static void updatePassword(String domainName, String sid, String password){
		try{
			// When saving passwords is turned off, the method returns without touching the
			// database or logging anything.
			if(PasswordUtil.getSavePasswordValue()){
				
				// The lookup is scoped by domain as well as SID, with IS_DELETED value 1. A SID
				// that matches in another domain, or a row whose flag has been set to 0 by the
				// deletion methods below, is left unchanged.
				Criteria c = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0);
				c = c.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"), sid, 0));
				c = c.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
				
				DataObject obj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", c);
				
				if(!obj.isEmpty()){
					// Only the first matching row is changed, even when more than one row matches
					// the three conditions.
					Row r = obj.getFirstRow("ADSMUserGeneralDetails");
					r.set("PASSWORD", password);
					obj.updateRow(r);
					CommonUtil.getPersistence().update(obj);
				}
				else{
					// This branch writes to standard output rather than the logger, so a missing
					// user does not appear in the application log.
					System.out.println("Error in updating password : No rows available");
				}
			}
		}catch(Exception e){
			// The exception object is not passed to the logger, so only the SID and domain are
			// recorded, not the cause.
			out.log(Level.SEVERE, "Exception occured while setting password for the sid="+sid+" || DomainName="+domainName );
		}
	}
	
	public static void updateDialIn(String guid, String remoteFlag){
		try{
			// The row is found by GUID alone, with no domain or IS_DELETED condition.
			Criteria c = new Criteria(Column.getColumn("ADSMUserObjectDetails", "OBJECT_GUID"), guid, 0);
			
			DataObject obj = CommonUtil.getPersistence().get("ADSMUserObjectDetails", c);
			
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("ADSMUserObjectDetails");
				// Any value other than a case-insensitive "True" stores "No". A null remoteFlag
				// throws inside the try, so nothing is updated and the stack trace is printed.
				if(remoteFlag.equalsIgnoreCase("True"))
					r.set("ALLOW_DIALIN", "Yes");
				else
					r.set("ALLOW_DIALIN", "No");
				
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
			}
			else{
				System.out.println("Error in updating Dial-In Properties : No rows available");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Get the DN from corresponding sid string.
	 * Looks in the user table first and falls back to the SID table.
	 */
	public static String getUserDN(String domainName, String sid, Long loginId){
		// Stays null when neither lookup finds the SID, or when the first lookup throws.
		String dn = null;
		
		try{
			// The single-argument overload searches by SID across all domains and returns null on
			// no match; only then is the domain-scoped SID table consulted.
			dn = getUserDN(sid);
			if(dn == null)
				dn = SidTableUtil.getDNFromSid(sid, domainName);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return dn;
	}
	/**
	 * Clears the stored password of the users with the given GUIDs.
	 */
	public static void deletePasswordForGuid(Iterator it){
		try{	
			 // The iterator is drained into a list first, because the criterion is built from the
			 // whole set of GUIDs at once. The caller's iterator is exhausted afterwards.
			 ArrayList<String> list = new ArrayList<String>();
			
		     while(it.hasNext()){
		    	 list.add((String)it.next());
		     }
		     
		     String[] objectGuid = list.toArray(new String[list.size()]);
		     // One criterion over the full GUID array means a single read and a single update
		     // cover all users. GUIDs that have no row are skipped without notice.
		     Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, 8);
		     
		     DataObject dataObj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails",crit);
		     Iterator iterator = dataObj.getRows("ADSMUserGeneralDetails");
		     
		     
		     while(iterator.hasNext()){
		    	 Row r = (Row)iterator.next();
		    	 // PASSWORD is set to null on every matched row in memory, and the DataObject is
		    	 // written back once, so all cleared rows are saved together.
		    	 r.set("PASSWORD", null);
		    	 dataObj.updateRow(r);
		     }
			 CommonUtil.getPersistence().update(dataObj);
			 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * @param it iterator over object GUIDs
	 * @return Comma separated fullNames, managers and passwords
	 */
	public static HashMap getFullNameFromObjectGuid(Iterator it,	String password, boolean isExecution){
		// The result uses resource-bundle keys as map keys. The password entry is a String, while
		// the user-name and manager entries hold the StringBuilder objects themselves, so callers
		// must call toString on them.
		HashMap userProps = new HashMap();
		
		try{
			
		ArrayList<String> list = new ArrayList<String>();
		
		     while(it.hasNext()){
		    	 list.add((String)it.next());
		     }
		     
		     // A null password becomes an empty string so the StringBuilder below can be seeded
		     // with it.
		     if(password == null)
		    	 password = "";
		     
		     String[] objectGuid = list.toArray(new String[list.size()]);
		     Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, 8);
		     
		     DataObject dataObj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails",crit);
		     Iterator iterator = dataObj.getRows("ADSMUserGeneralDetails");
		     
		     StringBuilder fullName = new StringBuilder(); 
		     StringBuilder manager  = new StringBuilder();
		     // Outside execution, the caller's password is returned as given. During execution it
		     // is discarded and replaced by the passwords stored on the rows.
		     StringBuilder passwordValues = new StringBuilder(password);
		     
		     if(isExecution)
		    	 passwordValues = new StringBuilder();
		     
		     
		     while(iterator.hasNext()){
		    	 Row r= (Row)iterator.next();
		    	// Values are joined with commas in DataObject row order, and nulls are skipped:
		    	// rows with FULL_NAME "Ann", null and "Bob" give "Ann,Bob". Names, managers and
		    	// passwords are joined independently, so their positions do not line up when some
		    	// rows lack a value.
		    	if(r.get("FULL_NAME")!=null){
		    		if(fullName.length() != 0)
		    			fullName.append(","+(String)r.get("FULL_NAME"));
		    		else
		    			fullName.append((String)r.get("FULL_NAME"));
		    	}
		    	if(r.get("MANAGER")!=null){
		    		if(manager.length() != 0)
		    			manager.append(","+(String)r.get("MANAGER"));
		    		else
		    			manager.append((String)r.get("MANAGER"));
		    	}
		    	
		    	if(isExecution){
		    		if(r.get("PASSWORD")!=null){
		    			if(passwordValues.length() != 0)
		    				passwordValues.append(","+(String)r.get("PASSWORD"));
		    			else
		    				passwordValues.append((String)r.get("PASSWORD"));
		    		}
		    	}
		     }
		     userProps.put("admp.common.attrib_disp_name.password", String.valueOf(passwordValues));
		     userProps.put("jsp.login.user_name", fullName);
		     userProps.put("admp.workflow.notification.macros.Manager", manager);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return userProps;
	}
	
	
	
	
	public static HashMap getEachFullNameFromObjectGuid(Iterator it,	String password, boolean isExecution, Integer wfNotificationTypeId){
		// Returns a map keyed by OBJECT_GUID. Each value is a per-user map with password,
		// user-name, mail, mobile and manager entries, so each recipient can be addressed
		// separately instead of through comma-joined strings.
		HashMap userProperties = new HashMap();
		JSONObject domainVsAttributeList = new JSONObject();
		JSONObject domainNameVsObjectGuids = new JSONObject();
		JSONObject objectGuidVsAttributeValues = new JSONObject();
		try{
			ArrayList<String> list = new ArrayList<String>();
		
		     while(it.hasNext()){
		    	 list.add((String)it.next());
		     }
		     String[] objectGuid = list.toArray(new String[list.size()]);
		     Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, 8);
		     
		     DataObject dataObj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails",crit);
		     Iterator iterator = dataObj.getRows("ADSMUserGeneralDetails");
		     ArrayList<String> guids = new ArrayList<String>();
		     // This first pass runs only when a notification type is given. It groups the GUIDs by
		     // domain and fetches the mail or mobile attribute list once per domain, so the value
		     // lookup below needs a single call for all users.
		     while(iterator.hasNext() && wfNotificationTypeId != null){ 
		    	 Row r = (Row)iterator.next();
		    	 String objectGuidStr = (String)r.get("OBJECT_GUID");
		    	 String domainName = (String)r.get("DOMAIN_NAME");
		    	 if(!domainVsAttributeList.has(domainName)){
		    		 domainVsAttributeList.putOpt(domainName, NotificationTemplateHandler.getMailOrMobileAttributeList(domainName,wfNotificationTypeId));
		    	 }
		    	 if(domainNameVsObjectGuids.has(domainName)){
		    		 // For a domain that has been seen before, the stored list is fetched,
		    		 // appended to in place and stored again. A new list is created only the first
		    		 // time a domain appears.
		    		 guids  = (ArrayList<String>)domainNameVsObjectGuids.get(domainName);
		    		 guids.add(objectGuidStr);
		    	 }else{
		    		 guids = new ArrayList<String>();
		    		 guids.add(objectGuidStr);
		    	 }
		    	 domainNameVsObjectGuids.putOpt(domainName, guids);
		     }
		    // The looked-up values come back keyed by GUID; below, each user's value is read from
		    // this object as a single string.
		    objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList, domainNameVsObjectGuids, "User", wfNotificationTypeId);
		    // The rows are iterated again from the same DataObject, because the first iterator has
		    // already been consumed.
		    iterator = dataObj.getRows("ADSMUserGeneralDetails");
			 
			while(iterator.hasNext()){
		    	 String fullName = "";
		    	 String mail 	 = "";
		    	 String mobile 	 = "";
		    	
		    	 String manager  = "";
		    	 // Each user starts from the caller's password. During execution it becomes an
		    	 // empty string unless the row stores its own password.
		    	 String passwordValues = password;
		     
			     if(isExecution)
			    	 passwordValues = "";
			     
		    	 Row r = (Row)iterator.next();
		    	 String objectGuidStr = (String)r.get("OBJECT_GUID");
		    	 HashMap prop = null;
		    	 if(!userProperties.containsKey(objectGuidStr)){
		    		 userProperties.put(objectGuidStr,new HashMap());
		    	 }
		    	 prop = (HashMap)userProperties.get(objectGuidStr);
		    	// The user-name entry is taken from SAM_ACCOUNT_NAME here, not from FULL_NAME as
		    	// in the comma-joined variant above.
		    	if(r.get("SAM_ACCOUNT_NAME")!=null){
		    		fullName = (String)r.get("SAM_ACCOUNT_NAME");
		    	}
		    	if(r.get("MANAGER")!=null){
		    		manager = (String)r.get("MANAGER");
		    	}
		    	
		    	if(isExecution){
		    		if(r.get("PASSWORD")!=null){
		    			passwordValues = (String)r.get("PASSWORD");
		    		}
		    	}
		    	// The same looked-up value goes to mail or to mobile depending on the notification
		    	// type; for any other type, both stay empty strings.
		    	if(objectGuidVsAttributeValues.has(objectGuidStr) && objectGuidVsAttributeValues.get(objectGuidStr) != null && wfNotificationTypeId== NotificationConstants.MAIL_TYPE_ID){
		    		mail = (String)objectGuidVsAttributeValues.get(objectGuidStr);
		    	}
		    	if(objectGuidVsAttributeValues.has(objectGuidStr) && objectGuidVsAttributeValues.get(objectGuidStr) != null && wfNotificationTypeId== NotificationConstants.SMS_TYPE_ID){
		    		mobile = (String)objectGuidVsAttributeValues.get(objectGuidStr);
		    	}
		    	
		    	prop.put("admp.common.attrib_disp_name.password", passwordValues);
			    prop.put("jsp.login.user_name", fullName);
			    prop.put("mail", mail);
			    prop.put("mobile", mobile);
			    prop.put("admp.workflow.notification.macros.Manager", manager);
		     }
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return userProperties;
	}
	
	
	/**
	 * Gets the user DNs and full names for the given objectGuids.
	 */
	public static Hashtable getUserDNFromGuid(ArrayList guidList) {
		
		// Two parallel lists are built: index i of the DN list and index i of the full-name list
		// come from the same row. Row order follows the query result, not the order of guidList.
		ArrayList objsDNList = new ArrayList();
		ArrayList fullNameList = new ArrayList();
		Hashtable objectList = new Hashtable();
		
		try {
			// get the user DN from the Table.
			String tableName = "ADSMUserGeneralDetails"; 
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "FULL_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			
			Criteria criteria = null;
			// Builds an OR chain with one equality criterion per list entry; for [g1, g2] the
			// query matches OBJECT_GUID g1 or OBJECT_GUID g2.
			for (int i = 0; i < guidList.size(); i++) {
				if (criteria == null)
					criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guidList.get(i), 0);
				else 
					criteria = criteria.or(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guidList.get(i), 0));
			}
			query.setCriteria(criteria);
			
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows(tableName);
				while (it.hasNext()) {
					Row r = (Row)it.next();
					objsDNList.add(r.get("DISTINGUISHED_NAME"));
					fullNameList.add(r.get("FULL_NAME"));
				}
			}
			// Both keys are put even when nothing matched, giving empty lists. If the query throws
			// first, the table is returned without them.
			objectList.put("DISTINGUISHED_NAME", objsDNList);
			objectList.put("FULL_NAME", fullNameList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return objectList;
	}

	/**
	 * @param sid
	 * @return distinquishedName
	 */
	public static String getUserDN(String sid) {
		String dn = null;
		
		try{
			
			String tableName = "ADSMUserGeneralDetails";
			// Matches on SID only, across all domains and without the IS_DELETED condition; the DN
			// is taken from the first row found.
			Criteria crit = new Criteria(Column.getColumn(tableName, "SID_STRING"), sid, 0);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			
			if(!obj.isEmpty()) {
				Row r = obj.getFirstRow(tableName);
				dn = (String)r.get("DISTINGUISHED_NAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return dn;
	}
	
	public static String getPoolName(String guid){
		String poolName = null;
		
		try{
			
			String tableName = "ADSMUserGeneralDetails";
			// The pool name is read from the LCS_SERVER column of the first row with this GUID. It
			// is null when no row matches or the read fails.
			Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 0);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			
			if(!obj.isEmpty()) {
				Row r = obj.getFirstRow(tableName);
				poolName = (String)r.get("LCS_SERVER");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return poolName;
		
	}
	
	
	
	public static ArrayList<String> getCustomAttribMultiValueData(Long uniqueId, String tableName, String columnName) {
		ArrayList<String> resultData = new ArrayList<String>();
		try {
			// Reads through DataAccess directly rather than through CommonUtil.getPersistence().
			// Every row of the given table for this UNIQUE_ID adds one value, so a multi-valued
			// attribute comes back as a list, and an empty list means no values or a failed read.
			DataObject DO = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueId, 0));
			Iterator it = DO.getRows(tableName);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				resultData.add((String) row.get(columnName));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return resultData;
	}

	/**
	 * Passes no sort column or order; the final overload then sorts on FULL_NAME ascending.
	 */
	public static ArrayList getUserList(String domainName, String searchPattern, int startIndex, int numOfObjects, ArrayList ouList) {
		return getUserList(domainName, searchPattern, startIndex, numOfObjects, ouList, null, null);
	}
	
	public static ArrayList getUserList(String domainName,String searchPattern, int startIndex, int numOfObjects, ArrayList ouList, String sortColumn, String sortOrder) {
		// These are the result columns used when the caller gives none; the search columns are
		// filled in by the next overload down the chain.
		String[] resultColumns = new String[] {"DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME", "OU_NAME", "OBJECT_GUID"};
		return getUserList(domainName, searchPattern, startIndex, numOfObjects, ouList, resultColumns, sortColumn, sortOrder);
	}
	
	/**
	 * Runs one paged query for the plain attributes, then fills memberOf and multi-valued custom
	 * attributes through separate lookups keyed on UNIQUE_ID. selectAttribList is changed in
	 * place: those two kinds of entry are removed from it, which also keeps them out of the shared
	 * search query and out of fillResult.
	 */
	public static ArrayList getRestAPIUserList(ArrayList<String> domainList, String searchPattern, int startIndex, int numOfObjects, String sortColumn, String sortOrder,Long searchProfileId,long loginId,Map<String, HashMap> ouAndExcludeMap, AdventNetResourceBundle rb, ArrayList<Properties> selectAttribList, Criteria filterTextCriteria)
	{
		ArrayList<Properties> userList = new ArrayList<Properties>();
		String baseTableName = "ADSMUserGeneralDetails";
		String sortTable = null;
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			List<Column> selectColumnList     = new ArrayList<Column>();
			Column keyColumn = Column.getColumn(baseTableName, "OBJECT_GUID");
			Boolean isMemberOfSeleted=false;
			Boolean iscustomMultiValueAttribute=false;
			HashMap<String,String> customMultiValueTableDetails=new HashMap<>();
			for(Iterator<Properties> selectedAttribItr=selectAttribList.iterator();selectedAttribItr.hasNext();){
				Properties attributeProperties=selectedAttribItr.next();
				// memberOf is not read from the joined tables. It is noted and removed here, then
				// filled from LinkedAttributesUtil after the main query.
				if(((String)attributeProperties.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("memberOf")){
					isMemberOfSeleted=true;
					selectedAttribItr.remove();
					continue;
				}else if(AddUserHandler.getInstance().isCustomAttribute((Integer)attributeProperties.get("ATTRIB_ID"), "user")){
					String attribName=(String)attributeProperties.get("ATTRIB_LDAP_NAME");
					Row row=DataAccess.get("ADSMCustomFields",new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"),attribName, 0)).getRow("ADSMCustomFields");
					if(((String)row.get("DATA_TYPE")).equalsIgnoreCase("MULTIVALUE")){
						iscustomMultiValueAttribute=true;
						selectedAttribItr.remove();
						customMultiValueTableDetails.put((String)attributeProperties.get("TABLE_NAME"),(String)attributeProperties.get("ATTRIB_COLUMN_NAME"));
						continue;
					}
				}
				String tableName = attributeProperties.getProperty("TABLE_NAME");
				Column column = Column.getColumn(tableName, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));

				selectColumnList.add(column);
				// With no sort requested, the first plain attribute becomes the sort column and
				// table. Later attributes replace that table only when their column name is the
				// same. A requested sort column that matches a selected attribute takes that
				// attribute's table.
				if(sortColumn == null){
					sortTable   = tableName;
					sortColumn  = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				}
				if(sortColumn != null && sortColumn.equalsIgnoreCase(attributeProperties.getProperty("ATTRIB_COLUMN_NAME"))){
					 sortTable   = tableName;
					 sortColumn  = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");	
				 }
						
			}
			// The query is built after the loop, so it sees the trimmed attribute list. UNIQUE_ID
			// is added so it can be read by name for each row.
			SelectQuery selectQuery = getUserSearchQuery(domainList,selectAttribList,ouAndExcludeMap,searchPattern,filterTextCriteria, searchProfileId);
			selectQuery.addSelectColumns(selectColumnList);
			selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			boolean isAsc               = true;
			if(sortOrder != null && sortOrder.equals("descending")){
				isAsc = false;
			}
			// When none of the selected attributes supplies the requested sort column, its table
			// is looked up in ADSMAttributeDetails. If that lookup also fails, the query is left
			// unsorted.
			if(sortColumn!=null && sortTable==null) {
				//Sort column is not among the selected attributes:
				//look up its table in ADSMAttributeDetails and add it as sort column
				sortTable = getSortTable(sortColumn);
			}
			if(sortTable!=null && sortColumn!=null) {
				selectQuery.addSortColumn(new SortColumn(sortTable, sortColumn, isAsc));
			}
			// A startIndex of -1 turns paging off, so every matching row is returned.
			if(startIndex != -1)
				selectQuery.setRange(new Range(startIndex,numOfObjects));
			RelationalAPI relationalAPI  = RelationalAPI.getInstance();
			connection                   = relationalAPI.getConnection();
			dataSet                      = relationalAPI.executeQuery(selectQuery, connection);
			userList = new ArrayList<Properties>();
			ArrayList<Long> uniqueIDs = new ArrayList<Long>();
			while(dataSet.next()){
				Properties resultTable = new Properties();
				Long uniqueID=(Long)dataSet.getValue("UNIQUE_ID");
				// fillResult turns the DataSet row into display values for the remaining
				// attributes. UNIQUE_ID is stored alongside only so the later lookups can find
				// this row's extras, and it is removed again before returning.
				SingleObjectModificationUtil.fillResult(dataSet, resultTable, selectAttribList, rb,loginId);
				resultTable.put("UNIQUE_ID",uniqueID);
				userList.add(resultTable);
				uniqueIDs.add(uniqueID);
			}
			HashMap resMembers = null;
			if(isMemberOfSeleted){
				String[] columnList = {"SAM_ACCOUNT_NAME"};
				// A single bulk lookup covers all fetched users' group memberships and returns a
				// map keyed by UNIQUE_ID that holds SAM_ACCOUNT_NAME values.
				resMembers = LinkedAttributesUtil.getMemberOf(uniqueIDs, columnList);
			}
			 for (Properties resProp : userList) {
				 Long uniqueID=(Long)resProp.get("UNIQUE_ID");
				if(isMemberOfSeleted){	
					if(resMembers.containsKey(uniqueID)){
							HashMap res = (HashMap)resMembers.get(uniqueID);
							resProp.put("MEMBER_OF",res.get("SAM_ACCOUNT_NAME"));
						}
					else{
						// Users with no memberships get "-", so every row has a MEMBER_OF entry
						// whenever memberOf was selected.
						resProp.put("MEMBER_OF","-");
					}
				}
					if(iscustomMultiValueAttribute){
						for(String tableName: customMultiValueTableDetails.keySet()){
							// One query runs per user per multi-valued table, so the number of
							// reads grows with page size times table count. An empty result is
							// shown as "-"; otherwise the value list itself is stored under the
							// column name.
							ArrayList<String> customAttributeMultiValueMap=getCustomAttribMultiValueData(uniqueID,tableName,customMultiValueTableDetails.get(tableName));
							if(customAttributeMultiValueMap.isEmpty()){
								resProp.put(customMultiValueTableDetails.get(tableName),"-");
								continue;
							}
							resProp.put(customMultiValueTableDetails.get(tableName),customAttributeMultiValueMap);
						}
					}
				resProp.remove("UNIQUE_ID");
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			// Closing both in finally releases the connection even when the query or the row
			// handling throws. The list built so far is still returned.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return userList;
	}
	
	/**
	 * Uses the same getUserSearchQuery as getRestAPIUserList, so the total covers the same rows as
	 * the list. The value returned is the total after LicenseMgr's restriction, and any failure
	 * yields the restricted value of 0.
	 */
	public static Integer getRestAPIUserCount(ArrayList<String> domainList,String searchPattern,Map<String, HashMap> ouAndExcludeMap, ArrayList<Properties> selectAttribList,Criteria filterTextCriteria,Long searchProfileId)
	{
		Connection connection = null;
		DataSet dataSet = null;
		int totalUserCount = 0;
		try
		{
			SelectQuery selectQuery = getUserSearchQuery(domainList,selectAttribList,ouAndExcludeMap,searchPattern,filterTextCriteria, searchProfileId);
			// COUNT(*) over the joined, filtered query. The loop keeps the value of the last row
			// read, which for an ungrouped count is the only row.
			Column countColumn = Column.getColumn(null, "*").count();
			selectQuery.addSelectColumn(countColumn);
			RelationalAPI relationalAPI  = RelationalAPI.getInstance();
			connection                   = relationalAPI.getConnection();
			dataSet                      = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next())
			{
				totalUserCount = (Integer) dataSet.getValue(1);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return LicenseMgr.getLicenseRestrictionCount(totalUserCount);

	}
	
	/**
	 * Builds the filtered and joined query shared by the REST list and count methods, without any
	 * select columns; callers add their own. The criterion starts with IS_DELETED value 1 and ANDs
	 * an OR of per-domain criteria, each narrowed by that domain's excluded OUs. It then ANDs
	 * either the search-profile criterion or the filter criterion.
	 */
	private static SelectQuery getUserSearchQuery(ArrayList<String> domainList, ArrayList<Properties> selectAttribList,Map<String, HashMap> ouAndExcludeMap, String searchPattern, Criteria filterTextCriteria, Long searchProfileId){
		String baseTableName  = "ADSMUserGeneralDetails";
		Set<String> tableNames = new HashSet<String>();
		Criteria finalCriteria = new Criteria(Column.getColumn(baseTableName,"IS_DELETED"), 1, 0);
		
		for(Properties attributeProperties : selectAttribList) {
			String tableName = attributeProperties.getProperty("TABLE_NAME");
			// The tables of the selected attributes are joined even when no criterion uses them,
			// so their columns can be selected.
			if(tableName!=null && !tableName.isEmpty()) {
				tableNames.add(tableName);
			}
		}
		Criteria domainCriteria = null;
		for (String domainName : domainList) {
			Criteria criteria = new Criteria(Column.getColumn(baseTableName,"DOMAIN_NAME"), domainName,0);
			Criteria ouCriteria = null;
			if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(domainName) != null){
				ouCriteria = OUUtil.getOUCriteriaForExludedOus(baseTableName, ouAndExcludeMap.get(domainName));
			}
			if(ouCriteria !=null){
				criteria = criteria.and(ouCriteria);
			}
			// For domains A and B this gives (DOMAIN_NAME A and A's OU rule) or (DOMAIN_NAME B and
			// B's OU rule). An empty domain list adds no domain restriction at all.
			domainCriteria = domainCriteria == null ? criteria : domainCriteria.or(criteria);
		}
		if(domainCriteria != null){
			finalCriteria = finalCriteria.and(domainCriteria);
		}
		// The pattern is trimmed in place, and a blank pattern counts as no pattern. A search
		// pattern takes precedence over filterTextCriteria, which is used only when there is no
		// pattern.
		if(searchPattern != null && !(searchPattern = searchPattern.trim()).equals("")) {
			finalCriteria = SingleObjectModificationUtil.getSearchCriteria(searchProfileId,1,finalCriteria,searchPattern);
		}
		else if(filterTextCriteria != null) {
			finalCriteria = finalCriteria.and(filterTextCriteria);
		}
		// The tables named by the final criterion, including any the search criterion brought in,
		// are collected so that the join list covers every column the WHERE clause refers to.
		getAllTablesInvolvedInCriteria(finalCriteria, tableNames);
		Table baseTable = Table.getTable(baseTableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.setCriteria(finalCriteria);
		// The base table is removed so it is not joined to itself; each remaining table is joined
		// to it on UNIQUE_ID.
		tableNames.remove(baseTableName);
		tableNames.forEach(tableName -> {
			Join join = new Join(baseTable,Table.getTable(tableName),new String[] { "UNIQUE_ID" },new String[] { "UNIQUE_ID" },1);
			query.addJoin(join);
		});
		return query;
	}

	/*
	 * getSUMUserList for single user mod view
	 */
	public static ArrayList getSUMUserList(ArrayList selectedDomainList,String searchPattern, int startIndex, int numOfObjects,ArrayList ouList, String sortColumn, String sortOrder, long searchProfileId,Boolean isWorkFlow,long loginId,HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly) {
		// Passes no resource bundle and no action id, so with the single modification profile the
		// report's view columns are always used.
		return getSUMUserList(selectedDomainList, searchPattern, startIndex, numOfObjects, ouList, sortColumn, sortOrder, searchProfileId, isWorkFlow, loginId, ouAndExcludeMap, isUnAuthButReadOnly, null, null);
	}
	
	/**
	 * skipDomainCriteria is false here, so the domain and OU scope is always applied.
	 */
	public static ArrayList getSUMUserList(ArrayList selectedDomainList,String searchPattern, int startIndex, int numOfObjects,ArrayList ouList, String sortColumn, String sortOrder, long searchProfileId,Boolean isWorkFlow,long loginId,HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, AdventNetResourceBundle rb, Long actionId) {
		return getSUMUserList(selectedDomainList, searchPattern, startIndex, numOfObjects, ouList, sortColumn, sortOrder, searchProfileId, isWorkFlow, loginId, ouAndExcludeMap, isUnAuthButReadOnly, rb, actionId, false);
	}

	/**
	 * Lists users for the single-object modification view. It picks the attribute set, joins the
	 * attribute tables to a base table and applies domain and OU scope, IS_DELETED and search. The
	 * result is one Properties per row, with OBJECT_GUID and DOMAIN_NAME added for the actions
	 * that follow.
	 */
	public static ArrayList getSUMUserList(ArrayList selectedDomainList,String searchPattern, int startIndex, int numOfObjects,ArrayList ouList, String sortColumn, String sortOrder, long searchProfileId,Boolean isWorkFlow,long loginId,HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, AdventNetResourceBundle rb, Long actionId, Boolean skipDomainCriteria) {
		ArrayList userList = new ArrayList();
		String baseTableName  = null;
		String sortTable = null;
		
		Connection connection = null;
		DataSet dataSet = null;
		try {
			ArrayList tableNames     = new ArrayList();
			ArrayList selectColumnList     = new ArrayList();
			ArrayList objectList = new ArrayList();
			objectList.add(1);
			ArrayList attributeList; 
			//The single modification profile takes its attributes from the default user report's view columns
			if(SearchProfileConstants.SINGLE_MODIFICATION_SEARCH_PROFILE_ID.equals(searchProfileId) && (!DelegationUtil.RESET_PASSWORD_ACTIONID.equals(actionId))) {
				Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt("6008"));
				baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
				attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt("6008")  , loginId );
			}
			else {
				attributeList = SearchProfileHandler.getSPAttributeList("ADSMSPDisplayColumns",searchProfileId,ReportAttributesUtil.getUIMandatoryAttribs(Integer.parseInt("6008"),objectList));
			}
			Criteria searchCrit   = null;	                    
			Criteria finalCriteria     = null;  
			
			Boolean isLockoutStatusPresent = false;

			for(int i=0; i<attributeList.size(); i++) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				String table = attributeProperties.getProperty("TABLE_NAME");
				
				Integer attrId = (Integer)attributeProperties.get("ATTRIB_ID");
				// Attribute 1255 is not selected as a column. It only turns on the extra columns
				// that getLockoutStatus(DataSet) reads, which fillLockoutStatusDependentColumns
				// adds after the loop.
				if(attrId.intValue() == 1255){
					isLockoutStatusPresent = true;
					continue;
				}

				Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));

				selectColumnList.add(column);

				// When the report row gave no base table, the first attribute's table becomes the
				// base. Every other distinct table is collected once, for a UNIQUE_ID join.
				if(baseTableName == null)
					baseTableName = table;
				// If base table is part of attributes selected needed for consideration to reset the sort table column.
				if(sortColumn != null && sortColumn.equalsIgnoreCase(attributeProperties.getProperty("ATTRIB_COLUMN_NAME"))){
					 sortTable   = table;
					 sortColumn  = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");	
				 }
				if(sortColumn == null){
					sortTable   = table;
					sortColumn  = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				}
				
						
				if((tableNames.contains(table) == false) && (table.equalsIgnoreCase(baseTableName) == false)){
					tableNames.add(table);
				}
			}
			if(isLockoutStatusPresent){
				fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
			}
			// UNIQUE_ID is present in the base table and in every table joined on it, so the base
			// table is chosen explicitly for that sort.
			if(sortColumn.equalsIgnoreCase("UNIQUE_ID")){
				sortTable = baseTableName;
			}
			
			if(!skipDomainCriteria) {
				// Outside workflow, a non-empty excluded-OU map gives one OU rule built from the
				// whole map, ANDed onto the OR of all selected domains. Otherwise, OU scope is
				// applied per domain.
				if(!isWorkFlow && (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())){
					for(int k = 0; k < selectedDomainList.size(); k++){
						String domainName = (String) selectedDomainList.get(k);
						Criteria criteria  = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName, 0);
						if(finalCriteria!=null){
							finalCriteria=finalCriteria.or(criteria);
						}
						else{
							finalCriteria=criteria;
						}
					}
		    		Criteria ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap,null,false);
		    		finalCriteria=finalCriteria.and(ouCrit);
		    	}
				else{
					for(int k = 0; k < selectedDomainList.size(); k++){
						String domainName = (String) selectedDomainList.get(k);		
						Criteria criteria  = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName, 0);
						Criteria ouCrit=null;
						// ouList is read by position, so entry k must hold the OU list for domain
						// k of selectedDomainList. Workflow uses equality matches when the
						// requester excludes child OUs and ends-with matches otherwise. When
						// isUnAuthButReadOnly is true outside workflow, no OU restriction is
						// added.
						if(ouList != null && !ouList.isEmpty()){
							if(isWorkFlow){
								Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
								if(isExcludeChildOu){
									ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails", (ArrayList)ouList.get(k));
								}
								else{
									ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", (ArrayList)ouList.get(k));
								}
							}
							else if(!isUnAuthButReadOnly) {
								ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", (ArrayList)ouList.get(k));
							}
							
							if(ouCrit!=null)
								criteria=criteria.and(ouCrit);
							
						}
						if(finalCriteria!=null){
							finalCriteria = finalCriteria.or(criteria);
						}
						else{
							finalCriteria=criteria;
						}
					}
				}
			}

	    	// The IS_DELETED condition is ANDed last, which also covers skipDomainCriteria, where
	    	// no domain criterion was built.
	    	if(finalCriteria!=null){
	    		finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0));
	    	}
	    	else{
	    		finalCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0);
	    	}
			//The single modification profile searches on the default user report's attributes
			if(searchPattern != null && searchPattern != ""){
				if(SearchProfileConstants.SINGLE_MODIFICATION_SEARCH_PROFILE_ID.equals(searchProfileId) && (!DelegationUtil.RESET_PASSWORD_ACTIONID.equals(actionId))) {
					finalCriteria  = SingleObjectModificationUtil.getSearchCriteria(finalCriteria,searchPattern,Integer.parseInt("6008"),loginId);
				}
				else {
					finalCriteria  = SingleObjectModificationUtil.getSearchCriteria(finalCriteria,searchPattern,searchProfileId);
				}
			}
			
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.setCriteria(finalCriteria);
			for(int i=0; i<tableNames.size(); i++) {
				String table = (String) tableNames.get(i);
				Join join = new Join(baseTable,Table.getTable(table),new String[] { "UNIQUE_ID" },new String[] { "UNIQUE_ID" },1);
				query.addJoin(join);
			}
			
			//added object_guid to select columns list
		    Column keyColumn=Column.getColumn(baseTableName, "OBJECT_GUID");
		    if (!selectColumnList.contains(keyColumn))
			{
		    		selectColumnList.add(keyColumn);
			}
			//added domain name to select columns list
		    Column DomainNameColumn =Column.getColumn(baseTableName, "DOMAIN_NAME");
		    if (!selectColumnList.contains(DomainNameColumn))
			{
		    		selectColumnList.add(DomainNameColumn);
			}
		    query.addSelectColumns(selectColumnList);
			
			boolean ascending = true;	
			if(sortOrder != null && sortOrder.equals("descending"))
				ascending=false;
			// Falls back to the base table when no attribute supplied the sort column.
			sortTable =(sortTable==null)?baseTableName:sortTable;
			if(sortColumn != null) {
				query.addSortColumn(new SortColumn(sortTable, sortColumn, ascending));
			}

			if(startIndex != -1) {
				query.setRange(new Range(startIndex, numOfObjects));
			}
			RelationalAPI relationalAPI  = RelationalAPI.getInstance();
			connection                   = relationalAPI.getConnection();
			dataSet                      = relationalAPI.executeQuery(query, connection);
			userList = new ArrayList();
			
			while(dataSet.next()){
				Properties resultTable = new Properties();
				SingleObjectModificationUtil.fillResult(dataSet, resultTable, attributeList, rb,loginId);
				// DataSet columns are numbered from 1 while list indexes start at 0, hence the +1.
				// This relies on the select columns having been added in selectColumnList order.
				Object guid=dataSet.getValue(selectColumnList.indexOf(keyColumn)+1);
				if(guid != null)
					resultTable.put("OBJECT_GUID", guid);
				Object domainName=dataSet.getValue(selectColumnList.indexOf(DomainNameColumn)+1);
				if(domainName != null)
					resultTable.put("DOMAIN_NAME", domainName);
				userList.add(resultTable);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return userList;
	}
	
	/**
	 * Walks the criterion tree depth first. Each node's column adds its table alias to the set,
	 * then the left and right subtrees are visited; the set drops duplicates.
	 */
	private static void getAllTablesInvolvedInCriteria(Criteria criteria, Set<String> tablesInCriteria) {
		Column column = criteria.getColumn();
		if (column!=null) {
			String tableAlias = column.getTableAlias();
			if(tableAlias!=null && !tableAlias.equals(""))
				tablesInCriteria.add(tableAlias);
		}
		Criteria leftCriteria = criteria.getLeftCriteria();
		if(leftCriteria!=null){
			getAllTablesInvolvedInCriteria(leftCriteria, tablesInCriteria);
		}
		Criteria rightCriteria = criteria.getRightCriteria();
		if(rightCriteria !=null){
			getAllTablesInvolvedInCriteria(rightCriteria, tablesInCriteria);
		}
		
	}
	/**
	 * if sort column is not part of select attribute list than need to fetch the table name.
	 */	
	private static String getSortTable(String sortColumn){
		try {
			// Limits the lookup to the user object class's ATTRIB_ID range, so a column name
			// shared with attributes of other object classes does not pick up their table. The
			// first matching row's table is returned, or null when none matches or the query
			// fails.
			ObjectClass obj = DirectoryObjectAPI.getInstance().getObjectClass("user");
			Integer startRange = obj.getStartRange();
			Integer endRange = obj.getEndRange();
			
			Table table = Table.getTable("ADSMAttributeDetails");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"),sortColumn,0);
			criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),startRange,4);
			criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),endRange,6);
			query.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (dataObject.isEmpty()) {
				// Table name not found, so returning null
				return null;
			}
			Row row = dataObject.getFirstRow("ADSMAttributeDetails");
			return (String) row.get("TABLE_NAME");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/*
	 * This function constructs json for user list and add into jsonarray
	 */
	public static JSONObject getUserListRows(ArrayList userList,Long loginId, AdventNetResourceBundle rb,ArrayList viewColumnList) {
		
		// Each output row holds the view columns, with null values left out by JSONObject, plus
		// lock state, GUID, domain and an index. An exception at any row leaves the response
		// without a resultList.
		JSONObject responseObj = new JSONObject();
		String colName = "";
		try {
			JSONArray resultList = new JSONArray();
			for(int i=0; i<userList.size(); i++) {
				Properties prop = (Properties) userList.get(i);
				JSONObject rowObj = new JSONObject();
				for(int j=0; j<viewColumnList.size(); j++) {
					Properties colProp = (Properties)viewColumnList.get(j);
					colName = (String)colProp.get("ATTRIB_COLUMN_NAME");	
					rowObj.put(colName, prop.get(colName));
				}
				// IS_ACCOUNT_LOCKED is copied only when the list builder stored it on the row.
				if(prop.containsKey("IS_ACCOUNT_LOCKED")) {
					rowObj.put("IS_ACCOUNT_LOCKED", (boolean)prop.get("IS_ACCOUNT_LOCKED"));
				}
				// GUID and domain are added only when the view columns did not already supply
				// them.
				if(!rowObj.has("OBJECT_GUID")) {
					rowObj.put("OBJECT_GUID", (String)prop.get("OBJECT_GUID"));
				}
				if(!rowObj.has("DOMAIN_NAME")) {
					rowObj.put("DOMAIN_NAME", (String)prop.get("DOMAIN_NAME"));
				}
				rowObj.put("UNIQUE_ID", i); //the row index is used as the unique id
				resultList.put(rowObj);
			}
			responseObj.put("resultList", resultList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return responseObj;
	}

	/**
	 * Wraps the single domain in a list and counts with profile id 2 and no excluded-OU map.
	 */
	public static Integer getSUMUserCount(String domainName,String searchPattern, ArrayList ouList, Boolean isWorkFlow, long loginId) {
		ArrayList domainList = new ArrayList();
		domainList.add(domainName);
		return getSUMUserCount(domainList, searchPattern, ouList, 2L, isWorkFlow, loginId, null);
	}
	
	/**
	 * Uses loginId -1 and non-workflow mode together with profile id 2.
	 */
	public static Integer getSUMUserCount(String domainName,String searchPattern, ArrayList ouList) {
		ArrayList domainList = new ArrayList();
		domainList.add(domainName);
		return getSUMUserCount(domainList, searchPattern, ouList, 2L, false, -1L, null);
	}
	
	/**
	 * @param ouList contains list of ou for the specified domain
	 */
	public static Integer getSUMUserCount(ArrayList selectedDomainList,String searchPattern, ArrayList ouList) {
		// ouList must be parallel to selectedDomainList, because the count reads it by domain
		// index.
		return getSUMUserCount(selectedDomainList, searchPattern, ouList, 2L, false, -1L, null);
	}

	/**
	 * Despite its name, this counts through getSUMUserCount with the given profile, not through
	 * getUserSearchQuery like the other getRestAPIUserCount.
	 */
	public static Integer getRestAPIUserCount(String domainName,String searchPattern, ArrayList ouList, Long searchProfileId, long loginId, HashMap ouAndExcludeMap) {
		ArrayList domainList = new ArrayList();
		domainList.add(domainName);
		return getSUMUserCount(domainList, searchPattern, ouList, searchProfileId.longValue(), false, loginId,ouAndExcludeMap);
	}
	
	/**
	 * Boxes the profile id and fixes isUnAuthButReadOnly to false and the action id to null.
	 */
	public static Integer getSUMUserCount(ArrayList selectedDomainList,String searchPattern, ArrayList ouList, long searchProfileId,Boolean isWorkFlow,long loginId,HashMap ouAndExcludeMap) {
		return getSUMUserCount(selectedDomainList, searchPattern, ouList, Long.valueOf(searchProfileId), isWorkFlow, loginId, ouAndExcludeMap, false, null);
	}
	
	public static Integer getSUMUserCount(ArrayList selectedDomainList,String searchPattern, ArrayList ouList, Long searchProfileId,Boolean isWorkFlow,long loginId,HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, Long actionId) {
		return getSUMUserCount(selectedDomainList, searchPattern, ouList, searchProfileId, isWorkFlow, loginId, ouAndExcludeMap, isUnAuthButReadOnly, actionId, false);
	}
	
	/**
	 * Counts the users that getSUMUserList would list: same attribute source, base table, joins
	 * and domain, OU, IS_DELETED and search criterion. It then counts the base table's UNIQUE_ID
	 * and passes the total through LicenseMgr; lockout columns and sorting are not needed for a
	 * count.
	 */
	public static Integer getSUMUserCount(ArrayList selectedDomainList,String searchPattern, ArrayList ouList, Long searchProfileId,Boolean isWorkFlow,long loginId,HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, Long actionId, Boolean skipDomainCriteria){
		ArrayList USERLIST = new ArrayList();
		String baseTableName  = null;
		Connection connection = null;
		DataSet dataSet = null;
		int totalUsersCount = 0;
		try {
			ArrayList tableNames     = new ArrayList();
			ArrayList objectList = new ArrayList();
			objectList.add(1);
			ArrayList attributeList; 
			//The single modification profile takes its attributes from the default user report's view columns
			if(SearchProfileConstants.SINGLE_MODIFICATION_SEARCH_PROFILE_ID.equals(searchProfileId) && (!DelegationUtil.RESET_PASSWORD_ACTIONID.equals(actionId))) {
				Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt("6008"));
				baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
				attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt("6008")  , loginId );
			}
			else {
				attributeList = SearchProfileHandler.getSPAttributeList("ADSMSPDisplayColumns",searchProfileId,ReportAttributesUtil.getUIMandatoryAttribs(Integer.parseInt("6008"),objectList));
			}
			Criteria finalCriteria     = null;  
			
			for(int i=0; i<attributeList.size(); i++) {
				
				Properties attributeProperties = (Properties) attributeList.get(i);
				String table = attributeProperties.getProperty("TABLE_NAME");
				// Attributes without a table are skipped, because they have nothing to join.
				if(table.isEmpty())//skip attributes which are without base table
					continue;
				if(baseTableName == null)
					baseTableName = table;
				
				if((tableNames.contains(table) == false) && (table.equalsIgnoreCase(baseTableName) == false))
					tableNames.add(table);
			}
			
			// With no attributes and no report base table, ADSMUserGeneralDetails is used so the
			// query still has a table to read.
			if(attributeList.size()==0 && baseTableName==null)
				baseTableName = "ADSMUserGeneralDetails";//assign atleast one atttribute details table field
			
			// The criterion always names ADSMUserGeneralDetails columns, so a custom-details base
			// with nothing else joined gets that table joined explicitly.
			if(tableNames.size()==0 && baseTableName != null && baseTableName.equalsIgnoreCase("ADSMUserCustomDetails"))
				tableNames.add("ADSMUserGeneralDetails");//assign atleast one atttribute details table field
			
			if(!skipDomainCriteria) {
				if(!isWorkFlow && (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())){
					for(int k = 0; k < selectedDomainList.size(); k++){
						String domainName = (String) selectedDomainList.get(k);
						Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName, 0);
						if(finalCriteria!=null){
							finalCriteria=finalCriteria.or(criteria);
						}else{
							finalCriteria=criteria;
						}
					}
					// This uses the two-argument form of getOUCriteriaForExludedOus, while
					// getSUMUserList calls the four-argument form with null and false.
					Criteria ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);
		    		finalCriteria=finalCriteria.and(ouCrit);
		    	}
				else{
					for(int k = 0; k < selectedDomainList.size(); k++){
						String domainName = (String) selectedDomainList.get(k);
						Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName, 0);
						Criteria ouCrit = null;
						if(ouList != null && !ouList.isEmpty()){
							if(isWorkFlow){
								Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
								if(isExcludeChildOu){
									ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails", (ArrayList)ouList.get(k));
								}
								else{
									ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", (ArrayList)ouList.get(k));
								}
							}
							else if(!isUnAuthButReadOnly) {
								ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", (ArrayList)ouList.get(k));
							}
							
							if(ouCrit!=null)
								criteria=criteria.and(ouCrit);
						}
						if(finalCriteria!=null){
							finalCriteria = finalCriteria.or(criteria);
						}else{
							finalCriteria=criteria;
						}
					}
				}
			}
			
			if(finalCriteria!=null)
	    		finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0));
	    	else
	    		finalCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0);
			
			//The single modification profile searches on the default user report's attributes
			if(searchPattern != null && searchPattern != ""){
				if(SearchProfileConstants.SINGLE_MODIFICATION_SEARCH_PROFILE_ID.equals(searchProfileId) && (!DelegationUtil.RESET_PASSWORD_ACTIONID.equals(actionId))) {
					finalCriteria  = SingleObjectModificationUtil.getSearchCriteria(finalCriteria,searchPattern,Integer.parseInt("6008"),loginId);
				}
				else {
					finalCriteria  = SingleObjectModificationUtil.getSearchCriteria(finalCriteria,searchPattern,searchProfileId);
				}
			}
			
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.setCriteria(finalCriteria);
			for(int i=0; i<tableNames.size(); i++) {
				String table = (String) tableNames.get(i);
				Join join = new Join(baseTable,Table.getTable(table),new String[] { "UNIQUE_ID" },new String[] { "UNIQUE_ID" },1);
				query.addJoin(join);
			}
			// COUNT over the base table's UNIQUE_ID. The loop keeps the value of the single count
			// row, or 0 if the query failed.
			Column countColumn = Column.getColumn(baseTableName, "UNIQUE_ID").count();
			query.addSelectColumn(countColumn);
			
			RelationalAPI relationalAPI  = RelationalAPI.getInstance();
			connection                   = relationalAPI.getConnection();
			dataSet                      = relationalAPI.executeQuery(query, connection);
			
			while (dataSet.next()) {
				
				totalUsersCount = (Integer) dataSet.getValue(1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		LicenseMgr licenseMgr = LicenseMgr.getInstance();
		// The license restriction is applied even after a failure, so a failed query reports the
		// restricted value of 0.
		totalUsersCount = LicenseMgr.getLicenseRestrictionCount(totalUsersCount);
		
		return totalUsersCount;
		
	}

	public static ArrayList getUserList(String domainName,String searchPattern, int startIndex, int numOfObjects,ArrayList ouList, String[] resultColumns){
		return getUserList(domainName, searchPattern, startIndex, numOfObjects, ouList, resultColumns, null, null);
	}
	
	public static ArrayList getUserList(String domainName,String searchPattern, int startIndex, int numOfObjects,ArrayList ouList, String[] resultColumns, String sortColumn, String sortOrder){
		// getUserCount's default search adds OU_NAME to these three columns, so a pattern that
		// matches only an OU name is counted there but not listed here.
		String[] searchColumns = new String[] {"DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME"};
		return getUserList(domainName, searchPattern, startIndex, numOfObjects, ouList, resultColumns, sortColumn, sortOrder, searchColumns);
	}
	
	/**
	 * Lists users of one domain through the persistence layer. The pattern is ORed across the
	 * search columns, the OU list restricts DISTINGUISHED_NAME with one ORed condition per OU DN,
	 * and only IS_DELETED value 1 is kept. Rows are returned as CommonUtil.getList builds them for
	 * resultColumns, or as an empty list on no match or error.
	 */
	public static ArrayList getUserList(String domainName,String searchPattern, int startIndex, int numOfObjects,ArrayList ouList, String[] resultColumns, String sortColumn, String sortOrder, String[] searchColumns){
		
		ArrayList userList = new ArrayList();
		
		// The sort defaults to FULL_NAME, and the sort column is always taken from
		// ADSMUserGeneralDetails, so a caller-given column must exist there.
		if(sortColumn == null)
			sortColumn = "FULL_NAME";
		
			try{
				
				String tableName = "ADSMUserGeneralDetails";
				Criteria criteria  = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
				if(searchPattern != null && searchPattern != ""){
					
					Criteria searchCrit = null;
					for(int i=0; i<searchColumns.length; i++) {
						if(i == 0)
							searchCrit  = new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern,2,false);
						else
							searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern,2,false));
					}
					
					criteria = criteria.and(searchCrit);
				}
				
				if(ouList != null && !ouList.isEmpty()){
						Criteria ouCrit = null;
						
						for(int i=0; i<ouList.size(); i++) {
							String ouDN = (String) ouList.get(i);
							
							// Each OU DN yields one criterion on DISTINGUISHED_NAME; with two OUs,
							// a user needs to satisfy only one of them.
							Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
							if(ouCrit == null)
								ouCrit = crite;
							else
								ouCrit = ouCrit.or(crite);
						}
						
					criteria = criteria.and(ouCrit);
				}

				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),1, 0));
				if(criteria != null)
					query.setCriteria(criteria);
				
				boolean ascending = true;
				if(sortOrder != null && sortOrder.equals("descending"))
					ascending=false;
				
				query.addSortColumn(new SortColumn(tableName, sortColumn, ascending));
				
				// A startIndex of -1 turns paging off.
				if(startIndex != -1)
					query.setRange(new Range(startIndex, numOfObjects));
				
				for(int i=0; i<resultColumns.length; i++) {
					query.addSelectColumn(Column.getColumn(tableName, resultColumns[i]));
				}
				
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				
				if(!dataObj.isEmpty()){
					userList = CommonUtil.getList(dataObj, resultColumns, tableName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		return userList;
	}
	
	
	/**
	 * Counts users of one domain that match the caller's criterion. The criterion must not be
	 * null, because the IS_DELETED and domain conditions are ANDed onto it.
	 */
	public static Integer getUserCount(String domainName, Criteria criteria)
	{
		Connection connection = null;
		DataSet dataSet = null;
		Integer count = 0;
		try
		{
			String tableName = "ADSMUserGeneralDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),1, 0));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName, 0));
			if(criteria != null)
			{
				query.setCriteria(criteria);
			}
			// COUNT(*) needs no table; the DataSet's single row holds the total in column 1, and
			// the count stays 0 on failure.
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection                  = relationalAPI.getConnection();
			dataSet                     = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				count = (Integer)dataSet.getValue(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}


	/*
	 * We Need the domain name as well in this, so that the GUID of different domain doesn't come.
	 */
	public static String getUserGUID(Properties ldapvsvalueprops, String domainName){
		// Delegates without the LDAP fallback, so a user missing from the database yields an empty
		// string.
		return getUserGUID(ldapvsvalueprops, domainName, false);
	}
	/*
	 * We Need the domain name as well in this, so that the GUID of different domain doesn't come.
	 * When nativeCheckNeeded is set and the user is not in the DB, the domain is searched over LDAP.
	 */
	public static String getUserGUID(Properties ldapvsvalueprops, String domainName, Boolean nativeCheckNeeded){
		
		// Returns null when none of the key attributes has a value, and the first matching GUID
		// when the database has one. With the fallback on, it returns the first LDAP result's
		// GUID; otherwise, or on error, it returns an empty string.
		String guid = "";
		try{
			String tableName = "ADSMUserGeneralDetails";
			Criteria criteria  = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),1, 0));
			String searchString = null;
			Criteria searchCrit = null;
			// keyLdapNames and keyColumnNames are parallel arrays: index i maps an LDAP name to
			// its column. The outer loop sets the priority, so the earliest key name with a
			// non-empty value wins, whatever order the properties are stored in.
			for(int i=0; i<AutomationConstants.keyLdapNames.length; i++) {
				for(Object key : ldapvsvalueprops.keySet()){
					String ldapName = key.toString();
					if(!ldapName.equalsIgnoreCase(AutomationConstants.keyLdapNames[i]))
						continue;
					searchString = ldapvsvalueprops.getProperty(ldapName);
					if(searchString != null && !searchString.equalsIgnoreCase("")){
						searchCrit  = new Criteria(Column.getColumn(tableName, AutomationConstants.keyColumnNames[i]), searchString,0,false);
						break;
					}
				}
				if(searchCrit != null)
					break;
			}
			if(searchCrit == null)
				return null;
			
			criteria = criteria.and(searchCrit);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(criteria != null)
				query.setCriteria(criteria);
			
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			if(!dataObj.isEmpty()){
				guid = (String)dataObj.getFirstRow(tableName).get("OBJECT_GUID");
				return guid;
			}
			// The LDAP filter ANDs objectClass and objectCategory user with one equality term for
			// every supplied property, not only the key attribute. For props {sAMAccountName=a(b}
			// the filter is (&(objectClass=user)(objectCategory=user)(sAMAccountName=a\28b)).
			if (nativeCheckNeeded) {
				searchString = "(&(objectClass=user)(objectCategory=user)";
				for(Object key : ldapvsvalueprops.keySet()){
					String ldapName = key.toString();
					String value = (String)ldapvsvalueprops.get(key);
					searchString += "(" + key + "=" + escapeLdapFilterValue(value) + ")";
				}
				searchString = searchString + ")";
				
				// The search uses the admin login's configured settings for the domain, runs
				// against its default naming context and asks only for objectGUID; the first
				// entry's first value is returned.
				ArrayList obj = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID), 
						DomainUtil.getDefaultNamingContext(domainName), new ArrayList(Arrays.asList(new String[]{"objectGUID"})), searchString);
				if(!obj.isEmpty()){
					Properties userProps = (Properties)obj.get(0);
					guid = (String)(((ArrayList)userProps.get("objectGUID")).get(0));
					return guid;
				}
			}
			
		}catch(Exception e){
			 e.printStackTrace();
		 }
		return guid;
	}
	
	// Escapes the characters that would change the structure of an LDAP search filter.
	private static String escapeLdapFilterValue(String value){
		// A null value passes through unchanged, and string concatenation then writes it into the
		// filter as the text "null".
		if(value == null)
			return null;
		StringBuilder escaped = new StringBuilder();
		for(char ch : value.toCharArray()){
			// Each listed character becomes a backslash followed by its two-digit hex code, so
			// "a*b" becomes "a\2ab"; all other characters are copied unchanged.
			switch(ch){
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Resolves the given values of column colName to GUID and OU_DN_NAME in one query, then orders
	 * the result by the caller's list. For inputs [x, y] where only y matches, the map holds y's
	 * GUID mapped to its OU. Returns null when the query finds nothing or no input matches.
	 */
	public static LinkedHashMap<String, String> getOrderedGUIDOUName(String domainName,List<String> uniqueObjectValues, String colName) {
		String OU_NAME = "ouName";
		String GUID = "guid";
		String[] uniqueObjectValuesArray = uniqueObjectValues.toArray(new String[0]);
		LinkedHashMap<String, String> guidsOUName = new LinkedHashMap<>();
		Map<String, JSONObject> uniqueObjectValueGUIDOUNameMap = new HashMap<>();
		try {
			String tableName = "ADSMUserGeneralDetails";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, colName), uniqueObjectValuesArray, 8));
			DataObject obj = CommonUtil.getPersistence().get(tableName, criteria);
			if (!obj.isEmpty()) {
				Iterator rows = obj.getRows(tableName);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					String guid = (String) row.get("OBJECT_GUID");
					String columnName = (String) row.get(colName);
					String ouName = (String) row.get("OU_DN_NAME");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(GUID, guid);
					jsonObject.put(OU_NAME, ouName);
					// When several rows share a value, the last row read overwrites the earlier
					// ones, so each input value yields at most one GUID.
					uniqueObjectValueGUIDOUNameMap.put(columnName, jsonObject);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This loop also runs after a caught exception, using whatever rows were stored before it.
		// Two values that resolve to the same GUID keep one entry, at the first value's position,
		// holding the later OU.
		for(String uniqueObjectValue :uniqueObjectValues) {
			if(uniqueObjectValueGUIDOUNameMap.containsKey(uniqueObjectValue)) {
				JSONObject guidOUName = uniqueObjectValueGUIDOUNameMap.get(uniqueObjectValue);
				String guid = guidOUName.getString(GUID);
				String ouName = guidOUName.getString(OU_NAME);
				guidsOUName.put(guid, ouName);
			}
		}
		return guidsOUName.size()>0?guidsOUName:null;
	}
	
	
	/**
	 * Each property key is used directly as a column name of ADSMUserGeneralDetails, and only the
	 * first key with a non-empty value joins the criterion. Properties is hash-ordered, so which
	 * key comes first does not follow insertion order. Values come from the first matching row, in
	 * the order of propValuesRequiredAsInDB; the vector is empty on no match or error.
	 */
	public static Vector<String> getUserValueVectorFromAvailableAttribs(Properties ldapvsvalueprops, String domainName,Vector<String> propValuesRequiredAsInDB){
		Vector<String> requiredPropValue = new Vector<>();	
		
		try{
			String tableName = "ADSMUserGeneralDetails";
			Criteria criteria  = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),1, 0));
			
			for(Object key : ldapvsvalueprops.keySet()) {
				String ldapName = key.toString();
				String searchString = ldapvsvalueprops.getProperty(ldapName);
				if(searchString != null && !searchString.equalsIgnoreCase("")){
					// This condition can match several users; only the first row is read below.
					criteria  = criteria.and(new Criteria(Column.getColumn(tableName, ldapName), searchString,2,false));
					break;
				}
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(criteria != null)
				query.setCriteria(criteria);
			
			for(String propValuesRequired : propValuesRequiredAsInDB){
				query.addSelectColumn(Column.getColumn(tableName, propValuesRequired));
			}
			// UNIQUE_ID is selected even when not requested, but it appears in the returned values
			// only when requested.
			if (!propValuesRequiredAsInDB.contains("UNIQUE_ID")) {
				query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			}
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			if(!dataObj.isEmpty()){
				for(String propValuesRequired : propValuesRequiredAsInDB){
					requiredPropValue.add((String)dataObj.getFirstRow("ADSMUserGeneralDetails").get(propValuesRequired));
				}
				
			}
			
		}catch(Exception e){
			 e.printStackTrace();
		 }
		return requiredPropValue;
	
	}
	
	/**
	 * Wraps the single column name in a vector and returns its first value, or null when no user
	 * matched.
	 */
	public static String getUserPropFromAvailableAttribs(Properties ldapvsvalueprops, String domainName,String propValueRequiredAsInDB){
		Vector<String> propValuesRequiredAsInDB = new Vector<>();
		propValuesRequiredAsInDB.add(propValueRequiredAsInDB);
		Vector<String> propValue = getUserValueVectorFromAvailableAttribs(ldapvsvalueprops, domainName, propValuesRequiredAsInDB); 
			
		if(propValue !=null && !propValue.isEmpty())
		{
			return propValue.get(0);
		}
		return null;
	}
	
	/**
	 * Uses the same first-non-empty-property rule as getUserValueVectorFromAvailableAttribs.
	 */
	public static String getUserDNFromOtherAttribs(Properties ldapvsvalueprops, String domainName){
		
		return getUserPropFromAvailableAttribs(ldapvsvalueprops, domainName, "DISTINGUISHED_NAME");
			
	}
	
	public static Integer getUserCount(String domainName,String searchPattern, ArrayList ouList){
		// Passes no input criterion, so the search and OU rules built in the full overload stay in
		// force.
		return getUserCount(domainName, searchPattern, ouList, (Criteria)null);
	}
	
	/**
	 * The default search columns include OU_NAME, so counts also include users whose OU name fits
	 * the pattern.
	 */
	public static Integer getUserCount(String domainName,String searchPattern, ArrayList ouList, Criteria inputCrit){
		String[] searchColumns = new String[] {"DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME", "OU_NAME"};
		return getUserCount(domainName, searchPattern, ouList, inputCrit, searchColumns);
	}
	
	public static Integer getUserCount(String domainName,String searchPattern, ArrayList ouList, Criteria inputCrit, String[] searchColumns){
		return getUserCount(domainName, searchPattern, ouList, inputCrit, searchColumns, null);
	}
	
	/**
	 * Counts users of one domain with IS_DELETED value 1. A pattern of "*" counts as no search,
	 * and an excluded-OU map takes priority over ouList.
	 */
	public static Integer getUserCount(String domainName,String searchPattern, ArrayList ouList, Criteria inputCrit, String[] searchColumns, HashMap ouAndExcludeMap){
		
		Connection connection = null;
		DataSet dataSet = null;
		Integer count = 0;
				
			try{
				String tableName = "ADSMUserGeneralDetails";
				Criteria criteria  = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
				if(searchPattern != null && searchPattern != "" && !searchPattern.equalsIgnoreCase("*")){
					
					Criteria searchCrit = null;
					for(int i=0; i<searchColumns.length; i++) {
						if(i == 0)
							searchCrit  = new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern,2,false);
						else
							searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern,2,false));
					}
					
					criteria = criteria.and(searchCrit);
				}
				
				Criteria ouCrit  = null;
				if(ouAndExcludeMap !=null && !ouAndExcludeMap.isEmpty()){
					ouCrit= OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
				}
				else if(ouList != null && !ouList.isEmpty()){
					ouCrit= OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList);
				}
				if(ouCrit != null)
					criteria = criteria.and(ouCrit);
				
				
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				// A non-null inputCrit replaces the search and OU criterion built above entirely,
				// so searchPattern, ouList and ouAndExcludeMap have no effect when it is given.
				if(inputCrit != null){
					criteria = inputCrit;
					criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName, 0));
				}
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),1, 0));
				if(criteria != null)
					query.setCriteria(criteria);
				Column countColumn = Column.getColumn(tableName, "UNIQUE_ID");
				query.addSelectColumn(countColumn.count());
				
				RelationalAPI relationalAPI  = RelationalAPI.getInstance();
				connection                   = relationalAPI.getConnection();
				dataSet                      = relationalAPI.executeQuery(query, connection);
				
				while (dataSet.next()){
					
					count = (Integer) dataSet.getValue(1);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		return count;
	}
	
	/**
	 * deletes user from the mailbox Object DB
	 */
	public static void deleteUser(String domainName,Long loginId, String dn){
		// Deletes from ADSMMailBoxObjects through CommonUtil.getPersistenceNT(), matching on DN
		// only.
		Criteria crit = null;
		try{
			crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), dn,0);
			CommonUtil.getPersistenceNT().delete(crit);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets isDeleted = 0 for the users with the given objectguids
	 */
	public static void updateIsDeletedFlag(List<String> guidList) throws Exception{
		// The flag is written through the queue of the object class that owns
		// ADSMUserGeneralDetails, not by a direct persistence update. An empty list is a no-op
		// after logging, and failures reach the caller.
		out.log(Level.INFO, "Turn isDeleted Value to 0 for user GUIDs:"+guidList);
		if(!guidList.isEmpty()) {
			String baseTableName = "ADSMUserGeneralDetails";
			String[] guidArray =(String[]) guidList.toArray(new String[guidList.size()]);;
			Criteria c = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), guidArray, 8); 
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
			baseQueue.updateBaseTableColumn(baseTableName,c,"IS_DELETED","0");
		}	
	}
		
	/**
	 * Sets isDeleted = 0 for the contact with the given DN
	 */
	public static void deleteContact(String dn) throws Exception{
		// Uses the same queue-based flag update as updateIsDeletedFlag, matching one DN in
		// ADSMContactGeneralDetails.
		out.log(Level.INFO, "Turn isDeleted Value to 0 for contact DN:"+dn);
		String baseTableName = "ADSMContactGeneralDetails";
		Criteria c = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), dn, 0);
		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
		baseQueue.updateBaseTableColumn(baseTableName,c,"IS_DELETED","0");
}
	
	/**
	 * Sets isDeleted = 0 for the OU with the given DN
	 */
	public static void deleteOU(String dn) throws Exception{
		// Uses the same queue-based flag update, matching one DN in ADSMOUDetails.
		out.log(Level.INFO, "Turn isDeleted Value to 0 for OU DN:"+dn);
		String baseTableName = "ADSMOUDetails";
		Criteria criteria = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), dn, 0);
		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
		baseQueue.updateBaseTableColumn(baseTableName,criteria,"IS_DELETED","0");
}
	
	public static DataObject getUserListDO(String defaultNamingContext, int startIndex, int numOfObjects,Criteria criteria) {
		// Sorts on FULL_NAME ascending and adds no extra columns.
		return getUserListDO(defaultNamingContext, startIndex, numOfObjects, criteria, null, true);
	}
	
	public static DataObject getUserListDO(String defaultNamingContext, int startIndex, int numOfObjects,Criteria criteria,String colName, boolean isAscDesc) {
		// Passes no extra columns, so only the fixed column set is selected.
		return getUserListDO(defaultNamingContext, startIndex, numOfObjects, criteria, colName, isAscDesc, null);
	}
	
	/**
	 * Derives the domain from the naming context and ANDs the domain and IS_DELETED conditions
	 * onto the caller's criterion. It selects the fixed column set plus any extra columns not
	 * already in it, and returns null rather than an empty DataObject on error.
	 */
	public static DataObject getUserListDO(String defaultNamingContext, int startIndex, int numOfObjects,Criteria criteria,String colName, boolean isAscDesc, ArrayList extraSearchColumns ){
		
		String domainName = DomainUtil.getDomainName(defaultNamingContext);
		
		ArrayList selectColumns = new ArrayList();
		String[] searchColumns = new String[] {"DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME","UNIQUE_ID","OU_NAME","SID_STRING","DISTINGUISHED_NAME","HOME_DIRECTORY","LOGON_NAME","OBJECT_GUID", "EMAIL_ADDRESS", "COMMON_NAME"};
		String sortColumn = "FULL_NAME";
		// A null or empty colName keeps FULL_NAME; isAscDesc true sorts ascending.
		if(colName != null && !colName.isEmpty()){
			sortColumn = colName;
		}
		DataObject dataObj = null;
			try{
				
				String tableName = "ADSMUserGeneralDetails";
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DELETED"),1, 0);
				crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
				if(criteria !=null) {
					criteria = criteria.and(crit);
				}
				else{
					criteria = crit;
				}
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn(tableName, sortColumn, isAscDesc));
				
				for(int i=0; i<searchColumns.length; i++){
					query.addSelectColumn(Column.getColumn(tableName, searchColumns[i]));
				}
				
				if(extraSearchColumns != null){
					List<String> searchColumnsList = Arrays.asList(searchColumns);
					for(int i=0; i<extraSearchColumns.size(); i++){
						// Each extra entry is a HashMap holding its column under COLUMN_NAME.
						// Columns already in the fixed list are skipped so that none is selected
						// twice.
						String extraColumn = (String)((HashMap)extraSearchColumns.get(i)).get("COLUMN_NAME");
						if(!searchColumnsList.contains(extraColumn)){
							query.addSelectColumn(Column.getColumn(tableName, extraColumn));		
						}
					}
				}
				
				if(startIndex != -1)
					query.setRange(new Range(startIndex, numOfObjects));
				
				dataObj = CommonUtil.getPersistence().get(query);
				
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return dataObj;
	}



	/**
	 * Decides whether an account is still locked from LDAP-style values, each a list whose first
	 * entry is a string. An absent lockoutTime or a value of 0 means unlocked. With a resultant
	 * PSO the lock window comes from that PSO, otherwise from the domain policy; parse errors
	 * reach the caller.
	 */
	public static boolean getLockoutStatus(String domainName, Long loginId, Properties valuesList){
		ArrayList valueList = (ArrayList)valuesList.get("lockoutTime");
		
		if(valueList != null && valueList.size() > 0){
			Long userLockOutTime = Long.parseLong((String)valueList.get(0));
			if(userLockOutTime == 0){
				return false;
			}
			
			// The current time comes from DomainInfoCache for the domain's DC rather than from the
			// local clock, and it is compared with the lockout time.
			Long currentTime	= 	DomainInfoCache.getInstance().getDcTime(domainName);
			System.out.println("getLockoutStatus - currentTime is :: "+currentTime);	
			
			ArrayList PSOValuesList	= 	(ArrayList)valuesList.get("msDS-ResultantPSO");
			if(PSOValuesList != null){
				//Fetch resultant PSO for the current user
				String resultantPSO 	= 	(String)PSOValuesList.get(0);
				Long psoLockOutDuration	=	0L;
				ArrayList psoList		=	PolicyHandler.getPSObjects(domainName);
			
				if((psoList != null) && (psoList.size() > 0)){
					// The PSO is matched by DN, case-insensitively, and its stored duration is
					// negated. For a stored -1800, a lock at time T lasts until T+1800, so a
					// current time of T+1000 returns true.
					for(int ii=0;ii < psoList.size(); ii++){
						Properties po		=   (Properties)psoList.get(ii);
						String resultantDomainPSO	=	(String)po.get("PSO_DIS_NAME");
						
						if(resultantDomainPSO.equalsIgnoreCase(resultantPSO)){
							String lockOutDurationStr	=	(String)po.get("LOCK_OUT_DURATION");
							if(lockOutDurationStr != null){
								psoLockOutDuration	=	Long.parseLong(lockOutDurationStr);
								psoLockOutDuration	=	(psoLockOutDuration * -1);
								break;
							}
						}
					}
				}
				
				// If no PSO matches, the duration stays 0 and the window is empty, so the result
				// is false. A negated value equal to Long.MIN_VALUE, which only a stored
				// Long.MIN_VALUE produces because its negation overflows back to itself, returns
				// true at once.
				if((psoLockOutDuration == Long.MIN_VALUE) || ((currentTime >= userLockOutTime) && (currentTime < (userLockOutTime + psoLockOutDuration)))){
					return true;
				}
			}else{	
				Long domPolicyLockDuration	=	-1l;
				// Without a PSO, the domain policy's lockoutDuration decides. A value of -1
				// returns false, 0 returns true whatever the times, and any other value is added
				// to the lockout time as the window length.
				domPolicyLockDuration	=	Long.parseLong(PolicyHandler.getPolicyProp(domainName,loginId,"lockoutDuration"));
				if(domPolicyLockDuration == -1l){
					return false;
				}
				if((domPolicyLockDuration == 0) || (currentTime >= userLockOutTime) && (currentTime < (userLockOutTime + domPolicyLockDuration))){
						return true;
				}
			}
		}else{
			return false;
		}
		return false;
	}

	
	/*
	 * Method to get Lockout status of a user.
	 */
	public static Boolean getLockoutStatus(DataSet dataSet) throws Exception{
		// Repackages the three DataSet columns added by fillLockoutStatusDependentColumns into the
		// list-of-strings form the LDAP-based overload expects, then evaluates them with loginId
		// 1. A null lockout time leaves the key out, so the result is false. A PSO of "-" is
		// treated as no PSO, so the domain policy applies.
		String psoDN=(String)dataSet.getValue("PSO_RESULTANT");
		Long lockoutTime=(Long)dataSet.getValue("LOCK_OUT_TIME");
		String domainName=(String)dataSet.getValue("DOMAIN_NAME");
		Properties lockoutProps = new Properties();
		if (lockoutTime!=null) {
			ArrayList<String> tempList = new ArrayList<String>(Arrays.asList(new String[] {lockoutTime.toString()}));
			lockoutProps.put("lockoutTime", tempList);
		}
		if (psoDN!=null && !psoDN.equals("-")) {
			ArrayList<String> tempList = new ArrayList<String>(Arrays.asList(new String[] {psoDN}));
			lockoutProps.put("msDS-ResultantPSO", tempList);
		}
		return getLockoutStatus(domainName, 1L, lockoutProps);
	}
	
	public static boolean getPasswordStatus(String domainName, Long loginId, Properties valuesList){
		// Returns true only when pwdLastSet is present and parses to 0. An absent value or any
		// other number returns false, and a non-numeric value throws.
		ArrayList valueList = (ArrayList)valuesList.get("pwdLastSet");
		if(valueList != null && valueList.size() > 0){
			Long pwdLastSet = Long.parseLong((String)valueList.get(0));
			if(pwdLastSet.compareTo(0L) == 0) 
				return true;
		}
		return false;
	}
	
	
	/**
	 * @param it iterator over object ids
	 * @return Comma separated dispNames and managers
	 */
	public static HashMap getDispNameFromObjectId(Iterator it,Long reqActionId) {
		// Builds the same comma-joined summary as getFullNameFromObjectGuid, but over O365 tables
		// and without passwords. Here both entries are stored as Strings.
		HashMap userProps = new HashMap();

		try{

			ArrayList<String> list = new ArrayList<String>();

			String tableName 	= "O365Users";
			String columnName 	= "OBJECT_ID";
			String managerColumn= "MANAGER";

			while(it.hasNext()){
				list.add((String)it.next());
			}
			
			// Action ids listed in O365_GROUP_MGMT_ACTION_IDS switch the lookup to O365Groups,
			// keyed by GROUP_ID with MANAGED_BY as the manager column. Every other action reads
			// O365Users by OBJECT_ID.
			if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(reqActionId)) {
				tableName 		= "O365Groups";
				columnName 		= "GROUP_ID";
				managerColumn 	= "MANAGED_BY";
			}

			String[] objectId = list.toArray(new String[list.size()]);
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), objectId, 8);

			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
			Iterator iterator = dataObj.getRows(tableName);

			StringBuilder displayName    = new StringBuilder(); 
			StringBuilder manager        = new StringBuilder();

			while(iterator.hasNext()){
				Row r= (Row)iterator.next();

				if(r.get("DISPLAY_NAME")!=null){
					if(displayName.length() != 0)
						displayName.append(","+(String)r.get("DISPLAY_NAME"));
					else
						displayName.append((String)r.get("DISPLAY_NAME"));
				}
				if(r.get(managerColumn)!=null){
					if(manager.length() != 0)
						manager.append(","+(String)r.get(managerColumn));
					else
						manager.append((String)r.get(managerColumn));
				}
			}
			userProps.put("jsp.login.user_name", displayName.toString());
			userProps.put("admp.workflow.notification.macros.Manager", manager.toString());

		}catch(Exception e){
			e.printStackTrace();
		}

		return userProps;
	}

	/**
	 * @param it iterator over object ids
	 * @return per object id, the display name, mail, mobile and manager for mail & mobile notifications
	 */
	public static HashMap getEachDispNameFromObjectId(Iterator it,Long reqActionId) {

		// Returns a map keyed by the object id column, holding a per-object map of display name,
		// mail, mobile and manager. This is the O365 counterpart of getEachFullNameFromObjectGuid.
		HashMap userProperties = new HashMap();

		try{

			String tableName 	= "O365Users";
			String columnName 	= "OBJECT_ID";
			String proxyAddress = "PROXY_ADDRESSES";
			String managerColumn= "MANAGER";

			ArrayList<String> list = new ArrayList<String>();

			while(it.hasNext()){
				list.add((String)it.next());
			}

			if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(reqActionId)) {

				tableName 		= "O365Groups";
				columnName 		= "GROUP_ID";
				// The groups table names its address column PROXY_ADDRESS, singular, while the
				// users table uses PROXY_ADDRESSES.
				proxyAddress 	= "PROXY_ADDRESS";
				managerColumn 	= "MANAGED_BY";
			}

			String[] objectId = list.toArray(new String[list.size()]);
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), objectId, 8);

			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
			Iterator iterator = dataObj.getRows(tableName);

			while(iterator.hasNext()){
				String displayName = "";
				String mail		   = "";
				String mobile	   = "";
				String manager  = "";

				Row r = (Row)iterator.next();
				String objectIdStr = (String)r.get(columnName);

				HashMap prop = null;

				if(!userProperties.containsKey(objectIdStr)){
					userProperties.put(objectIdStr,new HashMap());
				}
				prop = (HashMap)userProperties.get(objectIdStr);

				if(r.get("DISPLAY_NAME")!=null){
					displayName = (String)r.get("DISPLAY_NAME");
				}

				if(r.get(managerColumn)!=null){
					manager = (String)r.get(managerColumn);
				}

				if(r.get(proxyAddress) !=null) {

					String proxyAddresses 	= (String)r.get(proxyAddress);

					if(proxyAddresses != null && !proxyAddresses.isEmpty()) {

						// Addresses are split on commas, and the first one that begins with
						// upper-case "SMTP:" supplies the mail, taken after its last colon. For
						// "smtp:alias1,SMTP:primary1" the mail is "primary1"; with no such entry,
						// mail stays empty.
						String[] emailAddresses = proxyAddresses.split(",");

						for(String email : emailAddresses) {
							if(email.startsWith("SMTP:")) {
								mail = email.substring(email.lastIndexOf(":")+1);
								break;
							}
						}

					}

				}

				// Only the users table supplies a mobile number; groups keep an empty mobile.
				if(tableName.equalsIgnoreCase("O365Users") && (r.get("MOBILE_PHONE")!=null)){
					mobile = (String)r.get("MOBILE_PHONE");
				}

				prop.put("jsp.login.user_name", displayName);
				prop.put("mail",mail);
				prop.put("mobile",mobile);
				prop.put("admp.workflow.notification.macros.Manager", manager);
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return userProperties;
	}
	
	/**
	 * Collects the SID strings of users, groups and computers whose OU_NAME is "Builtin" in the
	 * domain, with IS_DELETED value 1, listed in table order. Errors reach the caller.
	 */
	public static ArrayList<String> getBuiltInObjects(String domainName) throws Exception {
		Criteria builtIn=null;
		Row sidRow=null;
		DataObject sidDO=null;
		Iterator builtInItr=null;
		ArrayList<String> builtInIDs=new ArrayList<String>();
		
		String[] tableNames = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails"};
		for(String tableName : tableNames) {
			builtIn = new Criteria(Column.getColumn(tableName, "OU_NAME"), "Builtin", 0);
			builtIn = builtIn.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			builtIn = builtIn.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			sidDO = CommonUtil.getPersistence().get(tableName, builtIn);
			builtInItr = sidDO.getRows(tableName);
			
			while(builtInItr.hasNext()){
				sidRow    =(Row) builtInItr.next();
				builtInIDs.add(sidRow.get("SID_STRING").toString());
			}
		}
		return builtInIDs;
	}
	
	/**
	 * Adds the columns that getLockoutStatus(DataSet) reads: LOCK_OUT_TIME, PSO_RESULTANT and
	 * DOMAIN_NAME. A table joins the list only when its column was newly added and the table is
	 * neither listed already nor the base table, so a second call adds nothing. Both lists are
	 * changed in place.
	 */
	public static void fillLockoutStatusDependentColumns(ArrayList selectColumnList, ArrayList tableNames, String baseTableName){

		Column lockoutTimeCol = Column.getColumn("ADSMUserAccountDetails","LOCK_OUT_TIME");
		
		if(!selectColumnList.contains(lockoutTimeCol)){
			selectColumnList.add(lockoutTimeCol);
			if((tableNames.contains("ADSMUserAccountDetails") == false) && ("ADSMUserAccountDetails".equalsIgnoreCase(baseTableName) == false)){
				tableNames.add("ADSMUserAccountDetails");
			}
		}
		
		Column psoResultantCol = Column.getColumn("ADSMUserGeneralDetails","PSO_RESULTANT");
		
		if(!selectColumnList.contains(psoResultantCol)){
			selectColumnList.add(psoResultantCol);
			if((tableNames.contains("ADSMUserGeneralDetails") == false) && ("ADSMUserGeneralDetails".equalsIgnoreCase(baseTableName) == false)){
				tableNames.add("ADSMUserGeneralDetails");
			}
		}
		// DOMAIN_NAME adds no join of its own; it relies on ADSMUserGeneralDetails being the base
		// table or already in the join list.
		Column domainNameCol = Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME");
		
		if(!selectColumnList.contains(domainNameCol)){
			selectColumnList.add(domainNameCol);
		}
		
	}
	/**
	 * Updates the DN of the user with the given GUID in ADSMUserGeneralDetails.
	 */
	public static void updateDN(String guid, String DN) throws Exception{
		// Only the GUID is logged, not the new DN. An empty GUID skips the update; otherwise the
		// DN is written through the object class queue's string-column update.
		out.log(Level.INFO, "Update GUID with DN:"+guid);
		if(!guid.isEmpty()) {
			String baseTableName = "ADSMUserGeneralDetails";
			Criteria c = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), guid, 0); 
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
			baseQueue.updateBaseTableColumnString(baseTableName,c,"DISTINGUISHED_NAME",DN);
		}	
	}
}
