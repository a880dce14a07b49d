package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class WorkFlow {
	
	private static String ADSMRequests = "ADSMRequests";
	private static String ADSMRequestDetails = "ADSMRequestDetails";
	public static String ADSMRequestActionInputs = "ADSMRequestActionInputs";
	private static String ADSMRequestWorkflowDetails = "ADSMRequestWorkflowDetails";
	
	/**
	 * Splits the first column named WF_EDIT_ACTION_NAME into an old-value and a new-value column,
	 * in place. Later entries with that name are left as they are, because the loop breaks after
	 * the first.
	 */
	private static void getEditActionHistoryColumns(ArrayList<HashMap> columnList, AdventNetResourceBundle rb) {
		// Iterates over a shallow clone so that the list can be modified inside the loop without a
		// ConcurrentModificationException. The loop must still stop right after modifying the
		// list.
		for (HashMap columnMap : (ArrayList<HashMap>) columnList.clone()) {
			String columnName = (String) columnMap.get("ATTRIB_COLUMN_NAME");
			// A column map without ATTRIB_COLUMN_NAME would throw a NullPointerException here.
			if (!columnName.equals("WF_EDIT_ACTION_NAME")) {
				continue;
			}

			// Each copy is a shallow clone, so both derived columns share any mutable values held
			// by the original map. Only the keys overwritten below differ.
			HashMap oldValueColumn = (HashMap) columnMap.clone();
			HashMap newValueColumn = (HashMap) columnMap.clone();

			oldValueColumn.put("ATTRIB_ID", 50501);
			newValueColumn.put("ATTRIB_ID", 50502);

			String columnDispName = (String) columnMap.get("ATTRIB_DISP_NAME");

			// The applied-by display key gets its own old and new labels. Every other display key
			// falls back to the generic old-value and new-value labels.
			if (columnDispName.equals("admp.workflow.view_request.fsm.applied_by")) {
				oldValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.applied_by_old");
				newValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.applied_by_new");
			} else {
				oldValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.workflow_result.text.old_val");
				newValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.workflow_result.text.new_val");
			}

			oldValueColumn.put("ATTRIB_COLUMN_NAME", "WF_EDIT_ACTION_NAME_OLD");
			newValueColumn.put("ATTRIB_COLUMN_NAME", "WF_EDIT_ACTION_NAME_NEW");

			// Removes by equality, not identity, so the first map equal to this one is dropped.
			// The two replacements go to the end of the list, which changes column order.
			columnList.remove(columnMap);
			columnList.add(oldValueColumn);
			columnList.add(newValueColumn);
			break;
		}
	}
	
    /**
     * Counts every result row stored for the request. The count is over all rows, not distinct
     * ones.
     */
    public static Integer getViewReqResultCount(Long requestId) {
    	Integer count;
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkFlowResult"));
		Criteria criteria = new Criteria(Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
		Column countColumn = Column.getColumn(null, "*");
		
		query.addSelectColumn(countColumn.count());
		query.setCriteria(criteria);
		
		count = DBUtil.getCount(query);
		return count;
	}
    
    public static Integer getViewReqMonitorTaskCount(Long reqMonitorTaskId) {
    	return getViewReqMonitorTaskCount(reqMonitorTaskId, null);
	}
    /**
     * The table that is counted depends on the action behind the monitor task. The extra criteria
     * are applied only to the ACC result table and to ReqMonitorTaskResultDetails. They are
     * ignored for the NTFS-permissions CSV branch, where rows are counted through the task's user
     * creation id.
     */
    public static Integer getViewReqMonitorTaskCount(Long reqMonitorTaskId, Criteria crit) {
    	Long requestActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
    	Integer count = 0;
    	// If requestActionId is null, contains() may return false. The compareTo call in the next
    	// branch would then throw a NullPointerException.
    	if(ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(requestActionId)) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			if(crit != null) {
				criteria = criteria.and(crit);
			}
			Column countColumn = Column.getColumn(null, "*");
		    
			query.addSelectColumn(countColumn.count());
			query.setCriteria(criteria);

			count = DBUtil.getCount(query);
    	} else if (requestActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0){
    		Long user_creation_id = WorkFlow.getUserCreationId(reqMonitorTaskId);
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
    		Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), user_creation_id, QueryConstants.EQUAL);
    		Column countColumn = Column.getColumn(null, "*");

    		query.addSelectColumn(countColumn.count());
    		query.setCriteria(criteria);

    		count = DBUtil.getCount(query);
    	}
    	else {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
    		Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);

    		if(crit != null) {
    			criteria = criteria.and(crit);
    		}
    		Column countColumn = Column.getColumn(null, "*");

    		query.addSelectColumn(countColumn.count());
    		query.setCriteria(criteria);

    		count = DBUtil.getCount(query);
    	}
    	return count;
	}
    
    /**
     * Counts only the failed rows of a task, meaning rows with IS_SUCCESS false. It counts
     * non-null UNIQUE_ID values rather than all rows.
     */
    public static Integer getViewReqMonitorTaskFailureCount(Long reqMonitorTaskId) {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
    	Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			
		criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), false, QueryConstants.EQUAL));
    		
		Column countColumn = Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID");
			
		query.addSelectColumn(countColumn.count());
		query.setCriteria(criteria);
		Integer count = DBUtil.getCount(query);
			
    	return count;
	}
    
    /**
     * The admin gets the plain task count with no self-certification filter and no macro
     * restriction. Returns null if any lookup below throws.
     */
    public static Integer getViewReqMonitorTaskCount(Long requestId, Long reqMonitorTaskId, Long loginId, boolean preventSelfCert) {
    	// Throws a NullPointerException if loginId is null.
    	if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
    		return getViewReqMonitorTaskCount(reqMonitorTaskId);
    	}
    	try {
	    	Criteria criteria = null;
	    	if(preventSelfCert) {
				String guid = HelpdeskUtil.getGUIDFromLoginId(loginId);
				// An empty GUID leaves the criteria null. In that case the user's own object rows
				// are counted too, even when preventSelfCert is set.
				if(!guid.isEmpty()) {
					criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, QueryConstants.NOT_EQUAL);
				}
	    	}
			int count = getViewReqMonitorTaskCount(reqMonitorTaskId, criteria);
			// Returns early on zero, so the macro lookup is skipped when there is nothing to
			// count.
			if(count == 0) {
				return count;
			}
			
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			// Unboxing throws if IS_ASSIGNED_BY_MACRO is missing. That exception is caught, and
			// the method returns null.
			if (isMacroBasedTechnician) {
				String macro = (String) macroHash.get("MACRO");
				// When the macro applies, the count becomes the number of objects assigned to this
				// technician, not the task row count. For example, with 10 task rows and 3 objects
				// for the technician, the method returns 3.
				if (WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId)) {
					Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
					if (hash != null) {
						return hash.size();
					}
					return 0;
				}
			}
			
			return count;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return null;
	}
    
    /**
     * Counts distinct requests, because the left join to the technician mapping can repeat a
     * request once per mapped technician. Without criteria, every request is counted. Returns 0 on
     * failure.
     */
    public static Integer getListReqResultCount(String selectFilter, Long loginId, Object requestID) {
    	Integer count = 0;
    	try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMRequests));
			Column requestsIdCol = Column.getColumn(ADSMRequests, "REQUEST_ID");
			Column countColumn = requestsIdCol.distinct();
			
			query.addSelectColumn(countColumn.count());
			query.addJoin(new Join(ADSMRequests, ADSMRequestDetails, new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(ADSMRequests, "WFRequestVsTechnicianMapping", new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join(ADSMRequests, ADSMRequestWorkflowDetails, new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
			
			Criteria criteria = WFRequestListViewController.getListRequestCriteria(requestID, selectFilter, loginId);
			if(criteria != null){
				query.setCriteria(criteria);
			}
			count = DBUtil.getCount(query);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return count;
	}
    
    public static List listRequests(int startIndex, int toIndex, String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb) {
    	return listRequests(startIndex, toIndex, selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, false, null, false, false, null);
    }
    
    public static List listRequests(int startIndex, int toIndex, String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long [] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode){
    	return listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, startIndex, toIndex);
    }
    
    public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb){
    	return listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, false, null, false, false, null);
    }
    
    public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long [] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode){
    	// A start index of -1 with a to-index of 0 is passed through as the unpaged default.
    	return listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, -1, 0);
    }
    
    public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long [] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode, int startIndex, int toIndex){
    	ArrayList result = WFRequestListViewController.listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, startIndex, toIndex, new Properties());
    	return result;
    }
    
	/**
	 * Builds two groups of counts. MyRequest holds the user's own requests, computed only for the
	 * admin, requesters and self-requesters. AssignedRequest holds the requests on the review,
	 * approval and execution boards enabled for the user.
	 */
	public static Hashtable getSummaryList(Long loginId) {
		Hashtable hash = new Hashtable();
		int totalCount = 0;
		int reviewalCount = 0;
		int approvalCount = 0;
		int executorCount = 0;
		
		ArrayList<Long> boardIds = WorkFlowUserHandler.getEnabledBoardsForUser(loginId);
		Boolean showFailedRequest = WorkFlowUserHandler.isHDTEditResendEnabled();
		
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || WorkFlowUserHandler.isRequester(loginId) || SelfRequesterUtil.isSelfRequester(loginId)) {
			Criteria myReqCriteria = WFRequestListViewController.getSearchFilterCriteria(1, loginId);
			Criteria myReviewCriteria = WFRequestListViewController.getSearchFilterCriteria(4, loginId);
			Criteria myApprovalCriteria = WFRequestListViewController.getSearchFilterCriteria(5, loginId);
			Criteria myExecuteCriteria = WFRequestListViewController.getSearchFilterCriteria(6, loginId);
		
			SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMRequests));
			Column myRequestIdCol = Column.getColumn(ADSMRequests, "REQUEST_ID");
			Column myReqCountColumn = myRequestIdCol.distinct();
		
			query.addSelectColumn(myReqCountColumn.count());
		
			// The workflow-details join is added only when criteria for boards 3 or 4 of a
			// non-admin user may refer to it. The same query object is reused below with a
			// different criteria each time.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (boardIds.contains(3L) || boardIds.contains(4L))) {
				query.addJoin(new Join(ADSMRequests, ADSMRequestWorkflowDetails, new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
			}
			
			// A null criteria leaves that count at 0 instead of counting every request.
			if(myReqCriteria!= null){
				query.setCriteria(myReqCriteria);
				totalCount = DBUtil.getCount(query);
			}
			
			if(myReviewCriteria != null){
				query.setCriteria(myReviewCriteria);
				reviewalCount = DBUtil.getCount(query);
			}
			
			if(myApprovalCriteria != null){
				query.setCriteria(myApprovalCriteria);
				approvalCount = DBUtil.getCount(query);
			}
			
			if(myExecuteCriteria != null){
				query.setCriteria(myExecuteCriteria);
				executorCount = DBUtil.getCount(query);
			}
		}
		int assignedtotalCount = 0;
		int assignedreviewalCount = 0;
		int assignedapprovalCount = 0;
		int assignedexecutorCount = 0;
		
		//reviewer criteria
		Criteria assignedReviewCriteria = null;
		if(boardIds.contains(2L)) {
			assignedReviewCriteria =  WFRequestListViewController.getSearchFilterCriteria(13, loginId);
		}
		
		//approver criteria
		Criteria assignedApprovalCriteria = null;
		if(boardIds.contains(3L)){
			assignedApprovalCriteria = WFRequestListViewController.getSearchFilterCriteria(14, loginId);
		}
		
		//executors criteria
		Criteria assignedExcecuteCriteria = null;
		if(boardIds.contains(4L)){
			assignedExcecuteCriteria = WFRequestListViewController.getSearchFilterCriteria(15, loginId);
		}
		
		SelectQuery assignedReqQuery = new SelectQueryImpl(Table.getTable(ADSMRequests));
		Column assignedRequestIdCol = Column.getColumn(ADSMRequests, "REQUEST_ID");
		Column assignedReqCountColumn = assignedRequestIdCol.distinct();
		
		assignedReqQuery.addSelectColumn(assignedReqCountColumn.count());
		assignedReqQuery.addJoin(new Join(ADSMRequests, "WFRequestVsTechnicianMapping", new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
		
		// The details join is also needed whenever resending failed requests is enabled, whatever
		// the user's boards.
		if(((!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (boardIds.contains(WorkFlowUserHandler.APPROVER_BOARD_ID) || boardIds.contains(WorkFlowUserHandler.EXECUTOR_BOARD_ID ))) || showFailedRequest)){
			assignedReqQuery.addJoin(new Join(ADSMRequests, ADSMRequestWorkflowDetails, new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
		}
		
		if(assignedReviewCriteria != null){
			assignedReqQuery.setCriteria(assignedReviewCriteria);

			assignedreviewalCount = DBUtil.getCount(assignedReqQuery);
		}
		
		if(assignedApprovalCriteria != null){
			assignedReqQuery.setCriteria(assignedApprovalCriteria);
			
			assignedapprovalCount = DBUtil.getCount(assignedReqQuery);
		}
		
		if(assignedExcecuteCriteria != null){
			assignedReqQuery.setCriteria(assignedExcecuteCriteria);
			
			assignedexecutorCount = DBUtil.getCount(assignedReqQuery);
		}
		
		Properties prop = new Properties();
		prop.put("totalcount", totalCount);
		prop.put("reviewalCount", reviewalCount);
		prop.put("approvalCount", approvalCount);
		prop.put("executorCount", executorCount);
		
		hash.put("MyRequest",prop);
		
		// This total is the sum of the three board counts. A request that appears on more than one
		// board is counted once per board. For example, counts of 2, 1 and 1 give a total of 4,
		// even when the same request is behind two of them.
		assignedtotalCount = assignedreviewalCount+assignedapprovalCount+assignedexecutorCount;
		
		Properties prop1 = new Properties();
		prop1.put("totalcount", assignedtotalCount);
		prop1.put("reviewalCount", assignedreviewalCount);
		prop1.put("approvalCount", assignedapprovalCount);
		prop1.put("executorCount", assignedexecutorCount);
		hash.put("AssignedRequest",prop1);
		
		return hash;
	}
    
    /**
     * Login id 1 is always treated as assigned. A null list means not assigned. An entry without a
     * loginId causes a NullPointerException, which is caught, and the method then returns false.
     */
    public static Boolean isAssignedForUser(ArrayList list,Long loginId)
	{
		try{
			if(loginId.longValue() == 1L){
				return true;
			}
			if(list == null){
				return false;
			}
			
			for(int i =0 ; i<list.size() ; i++){
				Properties prop = (Properties)list.get(i);
				Long login = (Long)prop.get("loginId");
				
				if(login.equals(loginId)){
					return true;
				}
			}
		}catch (Exception e) {
				e.printStackTrace();
		}
		return false;
	}
	
    /**
     * Returns the i18n key for "unknown" when no user matches or the lookup fails. If the user
     * exists but FULL_NAME is null, it returns null.
     */
    public static String getFullName(Long loginId) {

		String fullName = "admp.workflow.viewrequest.common.text.unknown";

		try {

			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			sq.addJoin(new Join("AaaUser", "AaaLogin",
					new String[] { "USER_ID" }, new String[] { "USER_ID" },
					Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
					loginId, QueryConstants.EQUAL);
			sq.setCriteria(cri);

			DataObject dataObj = CommonUtil.getPersistence().get(sq);

			if (!dataObj.isEmpty()) {

				fullName = (String) dataObj.getFirstValue("AaaUser", "FULL_NAME");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return fullName;
	}
    
    @SuppressWarnings("rawtypes")
	private static ArrayList<HashMap> getMultipleInputs(Long RADetailsId){
    	ArrayList<HashMap> multipleInputs = new ArrayList<HashMap>();
    	try {
    		SelectQuery q = new SelectQueryImpl(Table.getTable(ADSMRequestActionInputs));
    		q.addSelectColumn(Column.getColumn(null, "*"));
    		Criteria c = new Criteria(Column.getColumn(ADSMRequestActionInputs, "RADetails_ID"), RADetailsId, QueryConstants.EQUAL);
    		q.setCriteria(c);
    		DataObject dObj = DataAccess.get(q);
    		if(!dObj.isEmpty()){
    			HashMap singleInput = null;
    			
    			Iterator it = dObj.getRows(ADSMRequestActionInputs);
    			while(it.hasNext()){
    				singleInput = new HashMap();
    				Row r = (Row) it.next();
    				
    				String inputName = (String)r.get("VARIABLE");
    				String inputValue = (String)r.get("VALUE");
    				
    				singleInput.put("VARIABLE", inputName);
    				singleInput.put("VALUE", inputValue);
    				
    				multipleInputs.add(singleInput);
    			}
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return multipleInputs;
    }
    
}
