package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Static helpers that read request, category and sub-category
 * details, and that build lists of workflow actions, sort columns and object history.
 */
public class WorkFlowUtil {

	public static String getDetailsTableName(Integer subcategoryId){
		// An empty string is returned if the lookup throws.
		String detailsTableName = "";
		try{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestSubCategory, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestSubCategory, "SUB_CATEGORY"), subcategoryId, QueryConstants.EQUAL));
			detailsTableName = (String)dataObj.getFirstValue(WFRuleConstants.ADSMRequestSubCategory,"DETAILS_TABLE");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return detailsTableName;
	}


	public static Long getWorkFlowType(Long requestId){
		// This stays -1 only when the lookup throws. Otherwise it holds whatever REQUEST_MODE
		// value the first row gives.
		Long requestMode = -1L;
		try
		{
			DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMRequests, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			requestMode = (Long)dataObj.getFirstValue(WFRuleConstants.ADSMRequests,"REQUEST_MODE");

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestMode;

	}
	

	public static Integer getSubCategoryForRequest(Long requestId){
		// Null is returned when the lookup fails.
		Integer subcategory = null;
		try
		{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestDetails, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			subcategory = (Integer)dataObj.getFirstValue(WFRuleConstants.ADSMRequestDetails,"SUB_CATEGORY");

		}
		catch(Exception e){
			e.printStackTrace();

		}
		return subcategory;

	}
	
	public static Row getWFRequestDetailsRow(Long requestId) {
		Row row = null;
		try
		{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestDetails, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			// The first ADSMRequestDetails row for the request is returned, or null on failure.
			row = dataObj.getRow("ADSMRequestDetails");

		}
		catch(Exception e){
			e.printStackTrace();

		}
		return row;

	}
	
	public static Integer getCategoryForRequest(Long requestId){
		Integer category = null;
		try
		{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestDetails, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			category = (Integer)dataObj.getFirstValue(WFRuleConstants.ADSMRequestDetails,"CATEGORY");

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return category;

	}

	public static Integer getDefaultSortColumnId(Long requestId){
		// 0 is returned when the sub-category has no view attributes or any lookup fails.
		Integer defaultAttribId = 0;
		try
		{
			Integer subcategory = getSubCategoryForRequest(requestId);
			// The sub-category comes from a second query. When it is null, the criterion compares
			// against null.
			DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMViewRequestAttributes, new Criteria(Column.getColumn(WFRuleConstants.ADSMViewRequestAttributes, "SUB_CATEGORY"), subcategory, QueryConstants.EQUAL));
			if(!dataObj.isEmpty()){
				defaultAttribId = (Integer)dataObj.getFirstValue(WFRuleConstants.ADSMViewRequestAttributes ,"ATTRIB_ID");
			}
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		return defaultAttribId;
	}

	public static Integer getModifiedSortColumnId(Integer reportId){
		// 0 is returned when the report has no sortable column or the query fails.
		Integer defaultAttribId = 0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMModifiedColumns"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.addJoin(new Join("ADSMModifiedColumns",WFRuleConstants.ADSMAttributeDetails,new String[] {"ATTRIB_ID"},new String[]{"ATTRIB_ID"},Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("ADSMModifiedColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			// The inner join plus IS_SORT keeps only report columns whose attribute is marked
			// sortable.
			crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IS_SORT"), Boolean.TRUE,QueryConstants.EQUAL));
			query.setCriteria(crit);
			// This sorts ascending, so the sortable column with the lowest PRIORITY_ID in the
			// report is chosen.
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMModifiedColumns", "PRIORITY_ID"),Boolean.TRUE);
			query.addSortColumn(sortcolumn);
			DataObject dataObj = DataAccess.get(query);
			if(!dataObj.isEmpty()){
				defaultAttribId = (Integer)dataObj.getFirstValue("ADSMModifiedColumns" ,"ATTRIB_ID");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return defaultAttribId;
	}

	public static ArrayList<HashMap> getRequestTypes(Integer category,Integer subCategory){
		ArrayList<HashMap> requestTypes = new ArrayList<HashMap>();
		Criteria crit = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			if(category!=null){
				crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"CATEGORY"),category ,QueryConstants.EQUAL);
			}
			if(subCategory!=null){
				// A null argument drops that filter. When both are null, no criteria are set and
				// every workflow action is returned.
				if(crit==null){
					crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL);
				}
				else
					crit = crit.and(new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"SUB_CATEGORY"),subCategory ,QueryConstants.EQUAL));
			}
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(crit);
			// This sorts ascending by DISPLAY_PRIORITY. The single-argument overload and
			// getAllRequestTypes return rows in no fixed order.
			query.addSortColumn(new SortColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "DISPLAY_PRIORITY"), true));
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(AutomationConstants.ADSMWorkFlowActions);
			while(it.hasNext()){
				Row r = (Row)it.next();
				HashMap hash = new HashMap();
				hash.put("WF_ACTION_NAME", r.get("WF_ACTION_NAME"));
				hash.put("WF_ACTION_ID", r.get("WF_ACTION_ID"));
				hash.put("CATEGORY", r.get("CATEGORY"));
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				requestTypes.add(hash);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestTypes;
	}

	public static ArrayList<HashMap> getRequestTypes(Integer subCategory){
		ArrayList<HashMap> requestTypes = new ArrayList<HashMap>();
		Criteria crit = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			if(subCategory!=null){
					crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"SUB_CATEGORY"),subCategory ,QueryConstants.EQUAL);
			}
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(crit);
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(AutomationConstants.ADSMWorkFlowActions);
			while(it.hasNext()){
				Row r = (Row)it.next();
				HashMap hash = new HashMap();
				// The key names here are ACTION_NAME and ACTION_ID, not the WF_ prefixed keys used
				// by the two-argument overload, so callers must read matching keys.
				hash.put("ACTION_NAME", r.get("WF_ACTION_NAME"));
				hash.put("ACTION_ID", r.get("WF_ACTION_ID"));
				requestTypes.add(hash);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestTypes;
	}


	public static ArrayList<Long> getAllRequestTypes(Integer category,Integer subCategory){
		ArrayList<Long> requestTypes = new ArrayList<Long>();
		Criteria crit = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			if(category!=null){
				crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"CATEGORY"),category ,QueryConstants.EQUAL);
			}
			if(subCategory!=null){
				if(crit==null){
					crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL);
				}
				else
					crit = crit.and(new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"SUB_CATEGORY"),subCategory ,QueryConstants.EQUAL));
			}
			// Only the id column is selected, and each element is cast to Long.
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
			query.setCriteria(crit);
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(AutomationConstants.ADSMWorkFlowActions);
			while(it.hasNext()){
				Row r = (Row)it.next();
				requestTypes.add((Long)r.get("WF_ACTION_ID"));
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestTypes;
	}

	public static ArrayList<HashMap> getRequestSubCategoryDetails(){
		ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestSubCategory"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			// Only this fixed set of sub-category ids is returned. A sub-category outside the set
			// gets no entry in getSubCategoryTypeMap.
			query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory" ,"SUB_CATEGORY"),new Integer [] {Integer.valueOf(1),Integer.valueOf(2),Integer.valueOf(3),Integer.valueOf(4),Integer.valueOf(5),Integer.valueOf(6),Integer.valueOf(7),Integer.valueOf(15)},QueryConstants.IN));
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows("ADSMRequestSubCategory");
			while(it.hasNext()){
				Row r = (Row)it.next();
				HashMap hash = new HashMap();
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				hash.put("SUB_CATEGORY_NAME", r.get("SUB_CATEGORY_NAME"));
				hash.put("CATEGORY", r.get("CATEGORY"));
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				subCategoryList.add(hash);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return subCategoryList;
	}

	public static Hashtable getSubCategoryTypeMap(){
		Hashtable categoryTypeMap =  new Hashtable();
		ArrayList<HashMap> subCategoryList = getRequestSubCategoryDetails();
		try{
			for(HashMap hashMap : subCategoryList){
				Integer subCategory = (Integer)hashMap.get("SUB_CATEGORY");
				Integer category = (Integer)hashMap.get("CATEGORY");
				// Each map is keyed by sub-category id. Its value is the action list filtered by
				// both the category and the sub-category from the same row.
				categoryTypeMap.put(hashMap.get("SUB_CATEGORY"), getRequestTypes(category,subCategory));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return categoryTypeMap;
	}

	public static ArrayList getAllWFelements(Integer wFid){
		ArrayList availableWFelementsList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleOrderDetails"));
			query.addSelectColumn(Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID"));
			// The Integer workflow id is widened to Long for the business-rule lookup. A null wFid
			// throws here, is caught, and yields an empty list.
			Criteria cri = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), WFRuleHandler.getBusinessRuleId(Long.valueOf(wFid.intValue())), QueryConstants.EQUAL);
			query.setCriteria(cri);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			// This goes through RelationalAPI with an explicitly obtained connection rather than
			// DataAccess, so the connection must be closed by hand in the finally block.
			dataSet = relAPI.executeQuery(query, connection);
			while(dataSet.next()){
				// Rows with a null element id are skipped, so the list holds only non-null
				// Integers.
				if(dataSet.getValue("WF_ELEMENT_ID") != null){
					Integer wFelementId = (Integer)dataSet.getValue("WF_ELEMENT_ID");
					availableWFelementsList.add(wFelementId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return availableWFelementsList;
		}
		finally{
			// This runs even after the early return in the catch block, so the data set and
			// connection are always released.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return availableWFelementsList;
	}

	public static ArrayList getBoardDetails(Integer tabid){
		ArrayList list = new ArrayList();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMBoards", "BOARD_ID"), tabid, QueryConstants.EQUAL);
			// The board rows are turned into a list by CommonUtil.getList. An empty list is
			// returned on failure.
			DataObject obj = CommonUtil.getPersistence().get("ADSMBoards", criteria);
			list = CommonUtil.getList(obj, "ADSMBoards");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}

	public static void deleteUserCreationRequest(Long userRequestID){
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userRequestID, QueryConstants.EQUAL);
			// This deletes every ADSMAUNamingAttributes row whose USER_INDEX equals the given id.
			// Failures are only printed.
			CommonUtil.getPersistence().delete(criteria);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public static Integer getWorkflowStatus(Long requestId){
		Integer wfStatusId = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			// Any failure while reading the row is caught, and null is returned.
			Row row = dataObj.getFirstRow("ADSMRequests");
			wfStatusId = (Integer)row.get("WORKFLOW_STATUS");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return wfStatusId;
	}

	public static Integer getWorkflowRequestStatus(Long requestId){
		Integer wfStatusId = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			Row row = dataObj.getFirstRow("ADSMRequests");
			wfStatusId = (Integer)row.get("STATUS");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return wfStatusId;
	}

	public static Integer getReqMonitorFollowedWFStatus(Long requestId){
		Integer wfStatusId = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "IS_REQ_MONITOR_FOLLOWED"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", crit);
			// Null is returned unless the request exists and has IS_REQ_MONITOR_FOLLOWED set to
			// true.
			if(dataObj != null && !dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSMRequests");
				wfStatusId = (Integer)row.get("WORKFLOW_STATUS");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return wfStatusId;
	}

	public static Boolean isReqMonitorFollow(Long requestId){
		// The result is a primitive, so a null column value fails on unboxing, is caught, and
		// leaves false.
		boolean isReqMonitorFollow = false;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			Row row = dataObj.getFirstRow("ADSMRequests");
			isReqMonitorFollow = (Boolean)row.get("IS_REQ_MONITOR_FOLLOWED");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isReqMonitorFollow;
	}

	public static DataObject getObjectHistoryDO(Long taskDetailsId, boolean isMacroBasedTechnician, Long loginId){
		DataObject dataObj = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUIDMap"));
			sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "ReqMonitorTaskRemovedGUID", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "CVCReqModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "ReqAddExeActionModDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// A false flag sorts descending, so the most recently deleted entries come first.
			sq.addSortColumn(new SortColumn("ReqMonitorTaskRemovedGUIDMap", "DELETED_TIME", false));
			Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REQ_MONITOR_TASK_ID"), taskDetailsId, QueryConstants.EQUAL);
			// Non-admin macro based technicians only see their own entries, plus the objects assigned to them
			if(isMacroBasedTechnician && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				// The request id and macro are looked up only for non-admin macro-based
				// technicians. Admins and other callers get every entry for the task.
				Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(taskDetailsId);
				Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
				String macro = (String)macroHash.get("MACRO");
				Criteria macroCrit = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
				if(WFAssigneeMacroHandler.isObjectHistoryAvailable(macro, requestId)){
					// This join is added only when object history is available for the macro,
					// because the USER_INDEX criterion below refers to
					// ReqMonitorTaskModifiedObjIndex and is built only on this path.
					sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "ReqMonitorTaskModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
					Hashtable objectHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
					Set keys = objectHash.keySet();
					ArrayList objectindexids = new ArrayList();
					objectindexids.addAll(keys);
					// Only the first key's type is checked, and the IN criterion is added only
					// when it is a Long. With no keys, or keys of another type, the technician
					// sees only rows carrying their own LOGIN_ID.
					if(objectindexids.size() > 0 && objectindexids.get(0) instanceof Long){
						macroCrit = macroCrit.or(new Criteria(Column.getColumn("ReqMonitorTaskModifiedObjIndex", "USER_INDEX"), objectindexids.toArray(), QueryConstants.IN));
					}
				}
				// The login/object filter is ANDed onto the task filter, so a technician never
				// sees entries from other monitor tasks, even through the OR'd object criterion.
				cri = cri.and(macroCrit);
			}
			sq.setCriteria(cri);
			dataObj = CommonUtil.getPersistence().get(sq);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

	public static DataObject getObjectHistoryDOForCVCRequest(Long taskDetailsId){
		DataObject dataObj = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUIDMap"));
			// Every join is a LEFT join, so removed-GUID entries with no modified-object index or
			// detail rows still appear in the result.
			sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "CVCReqModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "CVCReqEditActionModifiedDetail", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "CVCReqRemovedObjDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "ReqAddExeActionModDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// This is the same newest-first order used by getObjectHistoryDO.
			sq.addSortColumn(new SortColumn("ReqMonitorTaskRemovedGUIDMap", "DELETED_TIME", false));
			Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REQ_MONITOR_TASK_ID"), taskDetailsId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			dataObj = CommonUtil.getPersistence().get(sq);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

}
