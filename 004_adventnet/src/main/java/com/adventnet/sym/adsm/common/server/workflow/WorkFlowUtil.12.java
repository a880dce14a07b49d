package com.adventnet.sym.adsm.common.server.workflow;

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
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Static helpers for workflow requests: building result lists for user attribute changes,
 * looking up add-to-group action ids, checking request and task execution state, identifying
 * manual and automatic request modes, and producing template attribute lists and export file names.
 */
public class WorkFlowUtil {

	private static Logger out = Logger.getLogger("WFLogger");
	public static final Long ADDTO_GROUP_ACTION_ID = 8L;
	public static final Long COMPUTER_ADDTO_GROUP_ACTION_ID = 35L;
	public static final Long GROUP_ADDTO_GROUP_ACTION_ID = 44L;
	public static final Long CONTACT_ADDTO_GROUP_ACTION_ID =54L;
	public static final Long ADD_USER_TO_O365_GROUP = 74L;
	public static final ArrayList<Long> ADD_TO_GROUP_ACTION_IDS_LIST = new ArrayList<>();
	
	/**
	 * Builds one Hashtable per user for a modify-attributes request, mapping attribute id to value
	 * plus an "OBJECT_GUID" key. It appends to the caller's resultLists and returns that same
	 * list. userIndexVsCustomAttributes may be null.
	 */
	public static ArrayList getResultListForModifyUserAttributes(final WFViewRequest wfviRequest, final ArrayList<Hashtable> userDetailsList, ArrayList resultLists, HashMap<String, Integer> attribNameVsID , final Hashtable<Long, Hashtable> userIndexVsCustomAttributes) {
		
		Connection connection = null;
		DataSet dataSet = null;
		Table baseTable = Table.getTable("ADSMRequests");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
		query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
		query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult", "*"));
		query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "*"));
		query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[]{"REQUEST_ID"}, new String[] {"REQUEST_ID"}, 2));
		query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[]{"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 2));
		query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "ADSMAUNamingAttributes", new String[]{"USER_CREATION_ID"}, new String[] {"USER_CREATION_ID"}, 2));
		query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMUserGeneralDetails", new String[]{"SAM_ACCOUNT_NAME"}, new String[] {"SAM_ACCOUNT_NAME"}, 2));
		// The criteria filter by request id and by the request's domain. Every join is of type 2,
		// so users without a matching CSV import result or general-details row give no GUID.
		Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), wfviRequest.getRequestId().toString(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), wfviRequest.getDomainName(), 0));
		query.setCriteria(criteria);

		Hashtable objectsGUID = new Hashtable();

		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				objectsGUID.put(dataSet.getValue("USER_INDEX"), dataSet.getValue("OBJECT_GUID"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		Hashtable results = null;
		ArrayList userValues = new ArrayList();
		String guid;
		Hashtable objDetails;
		Integer attribId;
		String attribValue;
 		// Each entry of userDetailsList must hold "USER_VALUES" (a list of Hashtables with an
 		// Integer "ATTRIB_ID" and a String "ATTRIB_VALUE") and a Long "USER_INDEX"; a missing key
 		// fails with a NullPointerException, since nothing here catches it.
 		for (int i = 0; i < userDetailsList.size(); i++) {
			results = new Hashtable<>();
			Hashtable userdetails = userDetailsList.get(i);
			userValues = (ArrayList) userdetails.get("USER_VALUES");
			Long userIndex = (Long)userdetails.get("USER_INDEX");
			for (int j = 0; j < userValues.size(); j++) {
				objDetails = (Hashtable) userValues.get(j);
				attribId = (Integer) objDetails.get("ATTRIB_ID");
				attribValue = (String) objDetails.get("ATTRIB_VALUE");
				results.put(attribId, attribValue);
			}

			guid = "";

			// The guid stays "" when the join found no row for this user index, so every result
			// map always carries an OBJECT_GUID entry. The match uses equals on the Long, so a key
			// stored under another numeric type is never matched.
			for (Object key : objectsGUID.keySet()) {
				if(userIndex.equals(key)) {
					guid = (String)objectsGUID.get(userIndex);
				}
			}
			if(userIndexVsCustomAttributes != null && userIndexVsCustomAttributes.containsKey(userIndex)){
				final Hashtable customAttributeValues = userIndexVsCustomAttributes.get(userIndex);
				final Enumeration customAttributes = customAttributeValues.keys();
				while(customAttributes.hasMoreElements()){
					String customAttributeName = (String) customAttributes.nextElement();
					final Object attribID = attribNameVsID.get(customAttributeName);
					if(customAttributeValues.get(customAttributeName) != null) {
						final ArrayList values = (ArrayList) customAttributeValues.get(customAttributeName);
						// Multi-valued custom attributes are joined with "; ", so a list of "a",
						// "b", "c" becomes "a; b; c". Names with no id in attribNameVsID and empty
						// lists are skipped.
						if(!values.isEmpty() && attribID != null ){
							String value = values.get(0).toString();
							for(int index = 1; index < values.size(); index++) {
								value += "; "+values.get(index);
							}
							// This runs after the ATTRIB_VALUE loop, so a custom attribute whose
							// id matches a regular attribute id overwrites that value.
							results.put(attribID, value);
						}
					}

				}
			}
			results.put("OBJECT_GUID", guid);
			resultLists.add(results);
		}

		return resultLists;

	}
	
	/**
	 * The list is filled lazily on first call and cached in a shared static list. If the lookup
	 * fails or finds no rows, it stays empty, so the query runs again on the next call. Concurrent
	 * first calls are not synchronized and may add the ids twice.
	 */
	public static ArrayList<Long> getAddToGroupActionIdsList(){
		if(ADD_TO_GROUP_ACTION_IDS_LIST.isEmpty()){
			try {
				SelectQuery sq = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
				// Comparator 8 matches any of the listed ids. Only ids that actually exist in the
				// actions table end up in the cached list.
				Criteria cri = new Criteria (Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"WF_ACTION_ID"),new Long[]{ADDTO_GROUP_ACTION_ID,COMPUTER_ADDTO_GROUP_ACTION_ID,GROUP_ADDTO_GROUP_ACTION_ID,CONTACT_ADDTO_GROUP_ACTION_ID,ADD_USER_TO_O365_GROUP},8);
				sq.setCriteria(cri);
				sq.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
				DataObject dObj = CommonUtil.getPersistence().get(sq);
				if(!dObj.isEmpty()){
					Row row;
					Iterator actionIdIterator = dObj.getRows(AutomationConstants.ADSMWorkFlowActions);
					while (actionIdIterator.hasNext()) {
						row = (Row) actionIdIterator.next();
						ADD_TO_GROUP_ACTION_IDS_LIST.add((Long) row.get("WF_ACTION_ID"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ADD_TO_GROUP_ACTION_IDS_LIST;
	}

	/**
	 * Returns true only when the request exists with the access-certification mode. A lookup error
	 * also returns true.
	 */
	public static boolean isTaskAssignedByMacro(final Long requestId){

		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", criteria);
			if(!dataObject.isEmpty()){
				return true;
			}
			else{
				return false;
			}

		}catch (Exception e) {
			out.log(Level.SEVERE, e.getMessage());
		}
		return true;
	}
	
	/**
	 * Returns false as soon as any task of the request's running task sets has a start time and no
	 * finish time. No tasks, or a query error, count as completed.
	 */
	public static boolean isWFTaskExecutionCompleted(Long requestId) {
		
		try {
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
			
			// Only task sets whose EXECUTION_STATUS is 1 or 2 are examined.
			Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Long[] {1L, 2L}, 8);
			
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0));
			
			
			selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_START_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
			
			
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if(!dataObject.isEmpty()){
				
				Iterator iterator = dataObject.getRows("ADSMReqMonitorTask");
				
				Row row;
				Long startTime;
				Long finishTime;
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					
					startTime = (Long) row.get("EXECUTION_START_TIME");
					finishTime = (Long) row.get("EXECUTION_FINISH_TIME");

					// A task that has started but not finished is still running
					if (startTime != null && finishTime == null) {
						return false;
					}

				}	
				
			} 
		} catch (Exception ex) {
				ex.printStackTrace();
				return true;
			}
		return true;
	}
	
	/**
	 * requestMode is a primitive, so each Long from the array is unboxed for comparison. A null
	 * constant in the array would throw here.
	 */
	public static boolean isManualRequest(final long requestMode) {
		final Long[] manualRequestArray = getManualRequestArray();
		return Arrays.stream(manualRequestArray).anyMatch(mode -> mode.longValue() == requestMode);
	}

	/**
	 * A new array is returned on every call, so callers may change it without affecting later
	 * calls.
	 */
	public static Long[] getManualRequestArray() {
		return new Long[] {AutomationConstants.REQUEST_MANUAL_MODE, AutomationConstants.REQUEST_REST_API_MODE,
			AutomationConstants.REQUEST_SSP_API_MODE, AutomationConstants.SELF_REQUEST_MODE};
	}

	public static Long[] getAutoRequestArray() {
		return new Long[] {AutomationConstants.REQUEST_ROBO_MODE};
	}
	
	/**
	 * Builds the attribute descriptors (id, LDAP name, display name, table, column) for a template
	 * category. OU and contact categories get fixed entries. User, computer, group and
	 * shared-mailbox categories read the columns from a layout view. Any exception is printed and
	 * the list built so far is returned. A null templateCategoryID ends up there as well.
	 */
	public static ArrayList getTemplateActionAttributes(Long templateCategoryID,boolean isMgmtModification,AdventNetResourceBundle rb) {
		ArrayList attributelist = new ArrayList();
		Properties attributeProp;
		try {
			if (templateCategoryID.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId)==0) {
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9001);
					attributeProp.put("ATTRIB_LDAP_NAME", "name");
					attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.name"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "NAME");
					attributelist.add(attributeProp);

					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9002);
					attributeProp.put("ATTRIB_LDAP_NAME", "description");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.desc"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "DESCRIPTION");
					attributelist.add(attributeProp);

					attributeProp = new Properties();
					// The fixed ids 9001 to 9007 are reused across categories. For example, 9003
					// is managedBy for an OU but manager for a contact.
					attributeProp.put("ATTRIB_ID", 9003);
					attributeProp.put("ATTRIB_LDAP_NAME", "managedBy");
					attributeProp.put("ATTRIB_DISP_NAME",
							rb.getString("admp.common.attrib_disp_name.managed_by"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "MANAGED_BY");
					attributelist.add(attributeProp);

				} else if (templateCategoryID.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9001);
					attributeProp.put("ATTRIB_LDAP_NAME", "name");
					attributeProp.put("ATTRIB_DISP_NAME",
							rb.getString("admp.common.attrib_disp_name.full_name"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "FULL_NAME");
					attributelist.add(attributeProp);
				
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9007);
					attributeProp.put("ATTRIB_LDAP_NAME", "mail");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.e_mail_address"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "EMAIL_ADDRESS");
					attributelist.add(attributeProp);
					
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9002);
					attributeProp.put("ATTRIB_LDAP_NAME", "description");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.desc"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "DESCRIPTION");
					attributelist.add(attributeProp);

					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9003);
					attributeProp.put("ATTRIB_LDAP_NAME", "manager");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.manager_ad"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "MANAGER");
					attributelist.add(attributeProp);
					
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9006);
					attributeProp.put("ATTRIB_LDAP_NAME", "o365manager");
					attributeProp.put("ATTRIB_DISP_NAME",
							rb.getString("admp.common.attrib_disp_name.o365_manager"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "O365MANAGER");
					attributelist.add(attributeProp);

				} 
			 else if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0 
					||templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0
					|| templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0
					|| templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0
					|| templateCategoryID.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)
					|| templateCategoryID.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {

				// The user bulk layout is the default. isMgmtModification only switches it to the
				// user-modification layout when the category is not computer, group or shared
				// mailbox.
				Long layoutViewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;

				if (templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
					layoutViewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}else if(templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryID.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
					layoutViewId = FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID;
				} else if (templateCategoryID.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
					layoutViewId = ColumnConfiguration.getCVId("BSMC_LAYOUT", CommonUtil.ADMIN_LOGIN_ID);
				} else if (isMgmtModification) {
					layoutViewId = ColumnConfiguration.getCVId("BUM_LAYOUT", CommonUtil.ADMIN_LOGIN_ID);
				}
				
				ArrayList colList = ColumnConfiguration.getColumnList(layoutViewId, 2);
				HashMap map;
				for (int k = 0; k < colList.size(); k++) {
					map = (HashMap) colList.get(k);
					attributeProp = new Properties();
					// Only columns from the listed bulk tables are included. A column map without
					// TABLE_NAME throws, which ends the whole method through the catch.
					if (((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserManagerVals")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserCustomAttrVals")) {
						attributeProp.put("ATTRIB_ID", (Integer) map.get("COLUMN_ID"));
						attributeProp.put("ATTRIB_LDAP_NAME", "EMPTY");
						attributeProp.put("ATTRIB_DISP_NAME", (String) map.get("COLUMN_NAME"));
						attributeProp.put("TABLE_NAME", "EMPTY");
						attributeProp.put("ATTRIB_COLUMN_NAME", (String) map.get("COL_NAME"));
						attributelist.add(attributeProp);
					}
				}
			}
			// The OU-name entry is added to every category except user creation, user
			// modification, OU creation and computer creation. This includes categories not
			// handled above, which then get only the OU-name and message entries.
			if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) != 0) {
				attributeProp = new Properties();
				attributeProp.put("ATTRIB_ID", 9005);
				attributeProp.put("ATTRIB_LDAP_NAME", "ouName");
				attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.ou_name"));
				attributeProp.put("TABLE_NAME", "EMPTY");
				attributeProp.put("ATTRIB_COLUMN_NAME", "OU_NAME");
				attributelist.add(attributeProp);
			}
			// The message entry is left out for user, computer and group categories. OU, contact,
			// shared-mailbox and unlisted categories get it.
			if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) != 0) {
				attributeProp = new Properties();
				attributeProp.put("ATTRIB_ID", 9004);
				attributeProp.put("ATTRIB_LDAP_NAME", "message");
				attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.message"));
				attributeProp.put("TABLE_NAME", "EMPTY");
				attributeProp.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
				attributelist.add(attributeProp);
			}
		  }
		catch (Exception ex) {
				ex.printStackTrace();
			}

			return attributelist;
		}

	/**
	 * Unknown or null categories fall back to the generic name. The equals calls are made on the
	 * constants, so a null id does not throw.
	 */
	public static String getExportFileName(Long templateCategoryID){
		String exportFileName="ADMPWorkflowExecutedResult";
		if(FcExecuteActionConstants.userCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="UserCreationStatus";
		}else if(FcExecuteActionConstants.ouCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="OUCreationStatus";
		}else if(FcExecuteActionConstants.contactCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="ContactCreationStatus";
		}else if(FcExecuteActionConstants.groupCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="GroupCreationStatus";
		}else if(FcExecuteActionConstants.groupModificationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="GroupModificationStatus";
		}else if(FcExecuteActionConstants.computerCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="ComputerCreationStatus";
		}else if (FcExecuteActionConstants.userModificationTemplateCategoryId.equals(templateCategoryID)) {
			exportFileName = "UserModificationStatus";
		} else if (FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId.equals(templateCategoryID)) {
            exportFileName = "SharedMailboxCreationStatus";
        }
		return exportFileName;
	}
}
