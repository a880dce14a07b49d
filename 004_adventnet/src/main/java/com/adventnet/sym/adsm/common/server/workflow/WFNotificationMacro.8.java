package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class WFNotificationMacro implements NotificationMacro{
    Long requestId;
	private Long[] objectIds;
	private DataObject auditDO;
	private Hashtable list;
	JSONObject userProperties = new JSONObject();
	HashMap requestDetails = new HashMap();
	HashMap actionDetails = new HashMap();
	Integer wfNotificationTypeId = null;
	
    
	@Override
	public JSONObject parseSMSMacroForUserNotification(String message,AdventNetResourceBundle rb,Long loginId,HashSet<String> customLdapNames, JSONObject userVsMobileNo){
		JSONObject userMailContent = new JSONObject();
		try {
			// Request and action details are filled once per instance; later calls reuse them.
			if(requestDetails.isEmpty())
	    	{
	    		parseMacros(requestId, rb, loginId);
	    	}
	    	// The type is set to SMS before the per-user parse, so that parse runs in SMS mode.
	    	this.wfNotificationTypeId = NotificationConstants.SMS_TYPE_ID;
	    	HashMap userProperties = parseMacrosForUser(message,requestId, rb, loginId, false, getIds(), customLdapNames);
			if(userProperties != null) {
				Iterator ker = userProperties.keySet().iterator();
				while(ker.hasNext()) {
					Object userIndex = ker.next();
					HashMap mgmtProps = (HashMap)userProperties.get(userIndex);
					for(String ldapName : customLdapNames) {
						// Names in customLdapNames that are missing or empty for this user start
						// as "-". The scan below then looks for another key whose resource text
						// equals that LDAP name and holds a real value, and copies that value in.
						// The break stops at the first such key.
						if(!mgmtProps.containsKey(ldapName) || mgmtProps.get(ldapName).toString().isEmpty()) {
							mgmtProps.put(ldapName, "-");
						}
						Iterator itr = mgmtProps.keySet().iterator();
						while(itr.hasNext()) {
							String mgmtPropKey = itr.next().toString();
							String macro = rb.getString(mgmtPropKey);
							String value =  mgmtProps.get(mgmtPropKey).toString();
							// Placeholder "-" values are never copied over a name, so a later real
							// match can still replace them.
							if(ldapName.equals(macro) && (value != null && !(value.isEmpty()) && !(value.equals("-")))) {
								mgmtProps.put(ldapName, value);
								break;
							}
						}
					}
					//--------------- To get the template content for particular resource ------------------------//
		    		String userMessage = message;
		    		if(userMessage != null && !(userMessage.equals("")))
		    		{
		    			// Request macros are replaced first, then action macros, then the user's
		    			// own properties. A macro found in an earlier map is already replaced
		    			// before the later maps are applied.
		    			userMessage = StrUtil.replaceMacros(this.requestDetails, userMessage, rb);
		    			//replacing macros of the actions related properties
		    			userMessage = StrUtil.replaceMacros(this.actionDetails, userMessage, rb);
		    			//replacing the macros of the object's properties
		    			userMessage = StrUtil.replaceMacros(mgmtProps, userMessage, rb);
		    		}
		    		JSONObject templateJSON = new JSONObject();
		    		// Users with no mobile value still get an entry, with an empty mobile number.
		    		templateJSON.put("mobileNo", mgmtProps.get("mobile") != null ? mgmtProps.get("mobile").toString() : "");
		    		templateJSON.put("message", userMessage);
		    		// Each user's content is keyed by user name, so two entries with the same user
		    		// name leave only the last one.
		    		userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(), templateJSON);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return userMailContent;
	}
	
    @Override
    public void exportResults(Long loginId, String exportType,AdventNetResourceBundle rb, Long[] objectIds, String storageDir, String attachmentType) {//No I18N
        
        try {
        	Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener");
            Constructor<AuditTask> constructor = classToInvoke.getConstructor(Integer.class);
            AuditTask listener = constructor.newInstance(7038);
            // PDF and HTML exports use their "_summary" variants; other types pass through
            // unchanged.
            if( exportType .equalsIgnoreCase("PDF") || exportType.equalsIgnoreCase("HTML")){//No I18N
                exportType = exportType + "_summary";
            }
            // Ids passed by the caller take precedence over the ids stored on this instance.
            if(objectIds != null){
               listener.exportReport(storageDir,attachmentType,exportType, loginId,objectIds,list,null);
            }else {
            	listener.exportReport(storageDir,attachmentType,exportType, loginId,this.objectIds,list,null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public String parseMacro(AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames) {
    	return null;
    }

    @Override
	public DataObject getAuditDO() {
		return auditDO;
	}

	@Override
	public Long getRequestId() {
		return requestId;
	}

	@Override
	public void getAndSetManagerDetails(Long loginId) {
		return;
		
	}
    
    @Override
	public JSONObject getObjectProperties() {
		return null;
	}

    @Override
	public boolean isAutomationAction() {
    	return false;
	}
	/**
	 * Maps user identifiers for a request-monitor task to the other identifier kind. When
	 * isUsernameMacro is false, userList holds GUIDs and index ids are returned. When it is true,
	 * userList holds index ids and GUIDs are returned.
	 */
	public static ArrayList getrequestIdVsObjectId(Long requestId, ArrayList userList,HashMap actionDetails, Long actionId, Boolean isUsernameMacro) throws DataAccessException 
	{
		ArrayList<String> objIds = new ArrayList<String>();
		ArrayList objGUIDS = new ArrayList();
		Long reqMonitorTaskId= 0L;
		// Without REQ_MONITOR_TASK_ID the task id stays 0, which scopes every query to task 0.
		if(actionDetails.containsKey("REQ_MONITOR_TASK_ID")) {
			reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
		}
       if(actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID))
       {
    	   Table baseTable = Table.getTable("ADSMReqMonitorTask");
    	   SelectQuery query = new SelectQueryImpl(baseTable);
    	   query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
   		   query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
   		   query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"));
		   query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
		   query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[]{"USER_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
		   query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
		   Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
		   // When matching by index id on this path, only the first list element is used, so
		   // userList must not be empty.
		   if(!isUsernameMacro){
			   criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), userList.toArray(), QueryConstants.IN));  
		   }else{
			   criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), userList.get(0), QueryConstants.EQUAL));  
		   } 
		   query.setCriteria(criteria);
		   DataObject dataobj = CommonUtil.getPersistence().get(query);
		   Iterator it = dataobj.getRows("FcBulkObjectIndexDetails");
		   while(it.hasNext())
		   {
			   Row row = (Row)it.next();
			   objIds.add(String.valueOf(row.get("OBJECT_INDEX_ID")).toString());
			   objGUIDS.add(String.valueOf(row.get("OBJECT_GUID")));
		   }
    	   
       }
       // The else below belongs only to this check, so modify-user and modify-group actions also
       // run the general query after their own.
       if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
       {
    	   Table baseTable = Table.getTable("ADSMUserGeneralDetails");
           SelectQuery query = new SelectQueryImpl(baseTable);
           query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","*"));
           query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails","*"));
		   query.addJoin(new Join("ADSMUserGeneralDetails", "FcBulkUserSingleVals", new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 1));
		   query.addJoin(new Join("FcBulkUserSingleVals", "FcBulkObjectIndexDetails", new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 1));
		   query.addJoin(new Join("FcBulkObjectIndexDetails", "ReqMonitorTaskCSVImportResult", new String[]{"OBJECT_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 1));
		   query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
		   Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
		   // Only user rows with IS_DELETED equal to 1 are matched here.
		   criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
		   if(!isUsernameMacro){
			   criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), userList.toArray(), QueryConstants.IN));
		   }else{
			   criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"), userList.toArray(), QueryConstants.IN));  
		   }
		   query.setCriteria(criteria);
		   DataSet dataSet = null;
		   Connection connection = null;
		   RelationalAPI relAPI = null;
		   try{
			   	relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
			   	dataSet = relAPI.executeQuery(query, connection);
			   	while(dataSet.next())
			   	{
			   		// Left joins can repeat an object, so ids and GUIDs are added only once each.
			   		if(!objIds.contains(dataSet.getValue("OBJECT_INDEX_ID").toString()))
			   		{
			   			objIds.add(dataSet.getValue("OBJECT_INDEX_ID").toString());
			   		}
			   		if(!objGUIDS.contains(dataSet.getValue("OBJECT_GUID")))
			   		{
			   			objGUIDS.add(dataSet.getValue("OBJECT_GUID"));
			   		}
			   	}
		   }catch (Exception e) {
				  e.printStackTrace();
		   }finally {			
				// The data set and connection are closed even when the query fails; a failure
				// leaves the lists partly filled.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
				
		   }
       }
       else
       {
    
        Table baseTable = Table.getTable("ADSMUserGeneralDetails");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","*"));
        query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes","*"));
        query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","*"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask","*"));
        query.addJoin(new Join("ADSMUserGeneralDetails", "ADSMAUNamingAttributes", new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2));
        query.addJoin(new Join("ADSMAUNamingAttributes", "ReqMonitorTaskCSVImportResult", new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 2));
        query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
        if(!isUsernameMacro){
        	criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), userList.toArray(), QueryConstants.IN));
        }else{
        	criteria = criteria.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"), userList.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        DataSet dataSet = null;
        Connection connection = null;
        RelationalAPI relAPI = null;
        try{
		   	relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
		   	dataSet = relAPI.executeQuery(query, connection);
		   	// Unlike the template path, this loop does not drop duplicate rows.
		   	while(dataSet.next())
		   	{
		   		objIds.add(dataSet.getValue("USER_INDEX").toString());
		   		objGUIDS.add(dataSet.getValue("OBJECT_GUID"));
		   	}
       }catch (Exception e) {
			  e.printStackTrace();
       }finally {			
			DBUtil.closeDataSetAndConnection(dataSet, connection);
			
       }
       }
       // The identifier kind returned is the opposite of the one in userList.
       if(!isUsernameMacro)
       {
    	   return objIds;
       }
		return objGUIDS;
	}

	
	/**
	 * Looks up the manager value as an Office 365 user, matching on object id or display name. If
	 * nothing is found, it tries a group, matching on group id or display name. When several rows
	 * match, the last row read wins.
	 */
	public static HashMap getO365ManagerDetails(HashMap managerDetails, HashMap mgmtProps, Long actionId)
			throws DataAccessException {

		String table_name = "O365Users";
		String column_name = "OBJECT_ID";
		String email_address = "USER_PRINCIPAL_NAME";
		String group_table_name = "O365Groups";
		String group_column_name = "GROUP_ID";
		String group_email_address = "EMAIL_ADDRESS";

		Table baseTable = Table.getTable(table_name);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn(table_name, "*"));
		Criteria userCrit = new Criteria(Column.getColumn(table_name, column_name),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL);
		userCrit = userCrit.or(new Criteria(Column.getColumn(table_name, "DISPLAY_NAME"),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL));
		Table groupBaseTable = Table.getTable(group_table_name);
		SelectQuery query1 = new SelectQueryImpl(groupBaseTable);
		query1.addSelectColumn(Column.getColumn(group_table_name, "*"));
		Criteria groupCrit = new Criteria(Column.getColumn(group_table_name, group_column_name),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL);

		groupCrit = groupCrit.or(new Criteria(Column.getColumn(group_table_name, "DISPLAY_NAME"),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL));
		query.setCriteria(userCrit);
		query1.setCriteria(groupCrit);
		DataObject dataobj = CommonUtil.getPersistence().get(query);
		Iterator it = dataobj.getRows(table_name);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			managerDetails.put("manager", String.valueOf(row.get("DISPLAY_NAME")));
			managerDetails.put("managerMailId", String.valueOf(row.get(email_address)));
		}
		// The group lookup runs only if the map is still empty. A map that already has entries
		// from the caller skips it, even when no user matched.
		if (managerDetails == null || managerDetails.size() == 0) {
			DataObject dataobj1 = CommonUtil.getPersistence().get(query1);
			Iterator it1 = dataobj1.getRows(group_table_name);
			while (it1.hasNext()) {
				Row row = (Row) it1.next();
				managerDetails.put("manager", String.valueOf(row.get("DISPLAY_NAME")));
				managerDetails.put("managerMailId", String.valueOf(row.get(group_email_address)));
			}
		}

		return managerDetails;
	}
	
	/**
	 * Turns raw LDAP values into display text for the login's locale. Null, empty and "-" all
	 * become "-". Names this method does not handle are returned unchanged.
	 */
	private String getDateFormatedLdapValue(String ldapName, String ldapValue, Long loginId) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			if(ldapValue == null || ldapValue.isEmpty() || ldapValue.equals("-")) {
				return "-";
			}
			if(ldapName.equals("accountExpires")) {
		        	// For accountExpires, "0" and "-1" both mean the account never expires. An
		        	// all-digit value is read as a file time and formatted as a date. Any other
		        	// value is kept as it is.
		        	ldapValue = !(ldapValue.equals("0")) && !(ldapValue.equals("-1")) ?  ldapValue.matches("\\d+")  ? 
		        			DateTimeUtil.getAccountExpiresDateFromFileTime(Long.valueOf(Long.parseLong(ldapValue)), rb, loginId) : ldapValue : rb.getString("admp.reports.user.account_exp_date.never_expires");
		        }
				// A pwdLastSet of "0" means the password must be changed at next logon, and "-1"
				// means it need not. Any other value is returned as it is.
				if(ldapName.equalsIgnoreCase("pwdLastSet"))
				{
					if(ldapValue.equals("0"))
					{
						return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_true");
					}
					else if(ldapValue.equals("-1"))
					{
						return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_false");
					}
					
				}
				// For pwdExpiryDate, "-1" means the password never expires and "0" means not
				// applicable. Digit values are passed to formatDate as a number.
				if(ldapName.equals("pwdExpiryDate"))
				{
					if(ldapValue.equals("-1"))
					{
						return rb.getString("admp.reports.user.account_exp_date.never_expires");
					}
					else if(ldapValue.equals("0"))
					{
						return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
					}
					else if(ldapValue.matches("\\d+")) {
						return DateTimeUtil.formatDate(Long.valueOf(ldapValue), loginId);
					}
				}	
			// For daysToExpirePwd, the digit value is handed on as text without file-time
			// conversion.
			if(ldapName.equals("daysToExpirePwd"))
			{
				if(ldapValue.equals("0") || ldapValue.equals("-1"))
				{
					return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
				}
				else if(ldapValue.matches("\\d+")) {
					return DateTimeUtil.getDaysToExpire(ldapValue, rb);
				}
			}
			if(ldapName.equals("daysToExpireAccount")) {
				if(ldapValue.equals("0") || ldapValue.equals("-1"))
				{
					return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
				}
				else if(ldapValue.matches("\\d+")) {
					// The digit value is a file time that is converted to system time before
					// counting days. For example, a value of "12345" is passed through
					// getSystemTimeFromFileTimeForPwdLastSet first.
					Long accountExpiryDateTemp = Long.valueOf(ldapValue);
					Long accountExpiryDateParsing = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
					return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
				}
				// Values that are not all digits, such as "-5", still go through Long.valueOf.
				// Text that does not parse throws and falls to the catch below.
				Long accountExpiryDateTemp = Long.valueOf(ldapValue);
				Long accountExpiryDateParsing = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
				return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
			}
			return ldapValue;
		}
		catch(Exception e) {
			e.printStackTrace();
			return ldapValue;
		}
	}
}
