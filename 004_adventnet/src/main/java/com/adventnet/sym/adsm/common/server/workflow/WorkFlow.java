package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Workflow request lookups, request detail queries, and result and password
 * handling for requests.
 */
public class WorkFlow {
	private static String ADSMRequests = "ADSMRequests";
	private static String ADSMWorkFlowResult = "ADSMWorkFlowResult";
	private static String ADSMRequestDetails = "ADSMRequestDetails";
	private static String ADSMRequestStatus = "ADSMRequestStatus";
	private static String ADSMWorkFlowStatus = "ADSMWorkFlowStatus";
	public static String ADSMRequestActionDetails = "ADSMRequestActionDetails";
	public static String ADSMRequestActionInputs = "ADSMRequestActionInputs";
	private static String ADSMWorkFlowActions = "ADSMWorkFlowActions";
	private static String ADSMRequestPriority = "ADSMRequestPriority";
	private static String ADSMRequestLevel = "ADSMRequestLevel";
	private static String ADMPLoggedInUsers = "ADMPLoggedInUsers";
	private static String ADSMWorkFlowUserCreation = "ADSMWorkFlowUserCreation";
	private static String ADSMRequestFilterConditions = "ADSMRequestFilterCondition";
	private static String ADSMRequestWorkflowDetails = "ADSMRequestWorkflowDetails";
	private static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Writes one result row per GUID in a single add; on failure nothing is thrown and the error
	 * is only printed.
	 */
	private static void addGUIDResultRows(Long requestId, ArrayList result) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (Object obj : result) {
				Row r = new Row(ADSMWorkFlowResult);
				r.set("REQUEST_ID", requestId);
				r.set("OBJECT_GUID", obj);
				dataObject.addRow(r);
			}
			CommonUtil.getPersistence().add(dataObject);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty map when no request matches or the query fails.
	 */
	public static HashMap getRequestWorkflowDetails(Long requestID) {
		HashMap requestDetails = new HashMap();
		try {
			SelectQuery query = null;

			query = new SelectQueryImpl(Table.getTable(ADSMRequests));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "REQUEST_ID"));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "REQUESTER"));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "RULE_ID"));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "WORKFLOW_STATUS"));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "WORKFLOW_PROCESS_COUNT"));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "STATUS"));
			query.addSelectColumn(Column.getColumn(ADSMRequests, "NEXT_WORKFLOW_STATUS"));
			Criteria criteria = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), requestID, QueryConstants.EQUAL);

			query.setCriteria(criteria);

			DataObject dataObj = DataAccess.get(query);
			if (!dataObj.isEmpty()) {
				requestDetails.put("ruleId", dataObj.getFirstValue(ADSMRequests, "RULE_ID"));
				requestDetails.put("WFStatus", dataObj.getFirstValue(ADSMRequests, "WORKFLOW_STATUS"));
				requestDetails.put("WFCount", dataObj.getFirstValue(ADSMRequests, "WORKFLOW_PROCESS_COUNT"));
				requestDetails.put("status", dataObj.getFirstValue(ADSMRequests, "STATUS"));
				requestDetails.put("requester", dataObj.getFirstValue(ADSMRequests, "REQUESTER"));
				requestDetails.put("nextWfStatus", dataObj.getFirstValue(ADSMRequests, "NEXT_WORKFLOW_STATUS"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestDetails;
	}

	/**
	 * Resolves a monitor task id to its request through the task set and request-monitor map, then
	 * reuses the plain workflow lookup; an empty map means no link was found.
	 */
	public static HashMap getRequestMonitorWorkflowDetails(Long taskSetDetailsId) {
		HashMap requestDetails = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMReqMonitorTask"), Table.getTable("ADSMReqMonitorTaskSet"),
					new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap",
					new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),
					(Object) taskSetDetailsId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("ADSMRequestsToReqMonitorMap");
				Long requestId = (Long) row.get("REQUEST_ID");
				requestDetails = getRequestWorkflowDetails(requestId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return requestDetails;
	}

	public static HashMap getRequestDetails(Long requestId, Long loginId) {
		return getRequestDetails(requestId, loginId, null);
	}

	/**
	 * Returns an empty map when the request is absent or any step fails; callers must check keys
	 * rather than expect an exception.
	 */
	public static HashMap getRequestDetails(Long requestId, Long loginId, String archiveTime) {
		HashMap requestDetails = new HashMap();
		try {
			SelectQuery query = null;
			String adsmRequestTable = ADSMRequests;
			String adsmRequestDetailsTable = ADSMRequestDetails;
			String adsmRequestWorkflowDetailsTable = ADSMRequestWorkflowDetails;

			// An archive time switches the request, details and workflow-details tables to their
			// suffixed copies, e.g. "ADSMRequests" becomes "ADSMRequests_" plus archiveTime; the
			// status, priority and login tables are never suffixed.
			if (archiveTime != null) {
				adsmRequestTable += "_" + archiveTime;
				adsmRequestDetailsTable += "_" + archiveTime;
				adsmRequestWorkflowDetailsTable += "_" + archiveTime;
			}
			query = new SelectQueryImpl(Table.getTable(adsmRequestTable));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(adsmRequestTable, adsmRequestDetailsTable, new String[] { "REQUEST_ID" },
					new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(adsmRequestTable, adsmRequestWorkflowDetailsTable, new String[] { "REQUEST_ID" },
					new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(adsmRequestTable, ADSMRequestStatus, new String[] { "STATUS" },
					new String[] { "STATUS" }, Join.LEFT_JOIN));
			query.addJoin(new Join(adsmRequestTable, ADSMWorkFlowStatus, new String[] { "WORKFLOW_STATUS" },
					new String[] { "WORKFLOW_STATUS" }, Join.LEFT_JOIN));
			query.addJoin(new Join(adsmRequestTable, ADSMRequestPriority, new String[] { "PRIORITY" },
					new String[] { "PRIORITY" }, Join.LEFT_JOIN));
			query.addJoin(new Join(adsmRequestTable, "AaaLogin", new String[] { "REQUESTER" },
					new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
			query.addJoin(
					new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" },
							Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(adsmRequestTable, "REQUEST_ID"), requestId,
					QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject requestObject = DataAccess.get(query);
			if (!requestObject.isEmpty()) {
				// Unboxing to boolean throws if IS_REQ_MONITOR_FOLLOWED is null; the catch below
				// then returns whatever was put into the map so far.
				boolean isReqMonitorFollow = (boolean) requestObject.getFirstValue(adsmRequestTable,
						"IS_REQ_MONITOR_FOLLOWED");
				requestDetails.put("requestId", requestObject.getFirstValue(adsmRequestTable, "REQUEST_ID"));
				requestDetails.put("isReqMonitorFlow", isReqMonitorFollow);

				Long creationTime = (Long) requestObject.getFirstValue(adsmRequestTable, "CREATION_TIME");

				String createdTime = DateTimeUtil.formatDate(creationTime, loginId);
				requestDetails.put("creationTime", createdTime);

				// REQUEST_MODE equal to 1 marks an automation-created request; its requestor name
				// and id come from the automation details instead of the login tables. The value
				// must be a Long for equals(1l) to match, and a null REQUEST_MODE throws and
				// leaves the map partly filled.
				if (!requestObject.getFirstValue(adsmRequestTable, "REQUEST_MODE").equals(1l)) {
					// With no AaaUser row the requester login is gone, so the name falls back to
					// the modifier recorded on the REQUESTED workflow step, and to the i18n
					// "unknown" key when no such step exists.
					if (!requestObject.containsTable("AaaUser")) {
						String requestorName = "admp.workflow.viewrequest.common.text.unknown";/* No I18N */
						Iterator it = requestObject.getRows(adsmRequestWorkflowDetailsTable,
								new Criteria(Column.getColumn(adsmRequestWorkflowDetailsTable, "WORKFLOW_STATUS"),
										(Object) WorkFlowUtil.WORKFLOW_STATUS_REQUESTED, QueryConstants.EQUAL));
						if (it.hasNext()) {
							Row r = (Row) it.next();
							requestorName = (String) r.get("MODIFIER_NAME");
						}
						requestDetails.put("requestor", requestorName);
					} else {
						Object obj = requestObject.getFirstValue("AaaUser", "FULL_NAME");
						requestDetails.put("requestor", obj.toString());
					}
					requestDetails.put("requestor_id", requestObject.getFirstValue(adsmRequestTable, "REQUESTER"));
				} else {
					HashMap automationDetails = AutomationUtil.getAutomationDetails(requestId, isReqMonitorFollow,
							archiveTime);
					requestDetails.put("requestor", automationDetails.get("automationName"));
					requestDetails.put("requestor_id", requestObject.getFirstValue(adsmRequestTable, "REQUESTER"));
				}
				requestDetails.put("IS_POLICYBASED_REQUEST",
						requestObject.getFirstValue(adsmRequestTable, "IS_POLICYBASED_REQUEST"));
				requestDetails.put("IS_REQ_MONITOR_FOLLOWED",
						requestObject.getFirstValue(adsmRequestTable, "IS_REQ_MONITOR_FOLLOWED"));
				requestDetails.put("subject", requestObject.getFirstValue(adsmRequestDetailsTable, "SUBJECT"));
				requestDetails.put("description", requestObject.getFirstValue(adsmRequestDetailsTable, "DESCRIPTION"));
				requestDetails.put("priority", requestObject.getFirstValue(ADSMRequestPriority, "PRIORITY_NAME"));
				requestDetails.put("status", requestObject.getFirstValue(ADSMRequestStatus, "STATUS_NAME"));
				requestDetails.put("workflowStatus", requestObject.getFirstValue(ADSMWorkFlowStatus,
						"WORKFLOW_STATUS_NAME"));
				requestDetails.put("ruleId", requestObject.getFirstValue(adsmRequestTable, "RULE_ID"));
				requestDetails.put("WFStatus", requestObject.getFirstValue(adsmRequestTable, "WORKFLOW_STATUS"));
				requestDetails.put("requestStatus", requestObject.getFirstValue(adsmRequestTable, "STATUS"));
				requestDetails.put("WFCount", requestObject.getFirstValue(adsmRequestTable, "WORKFLOW_PROCESS_COUNT"));
				requestDetails.put("SUB_CATEGORY", requestObject.getFirstValue(adsmRequestDetailsTable, "SUB_CATEGORY"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestDetails;
	}

	/**
	 * A missing request leaves status 0 and requester 0, and the authorization check decides on
	 * those values; a missing requester alone also counts as 0.
	 */
	public static boolean isRequesterEdit(long requestId, long loginId) {
		HashMap requestDetails = getRequestWorkflowDetails(requestId);
		int status = 0;
		long requester = 0;
		if (requestDetails.get("WFStatus") != null) {
			status = Integer.parseInt(requestDetails.get("WFStatus").toString());
			requester = Long.parseLong(requestDetails.get("requester") != null ? requestDetails.get("requester")
					.toString() : "0");
		}
		return WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, requester, status);
	}

	/**
	 * Falls back to the "normal" priority key when no cached priority matches; a null priority
	 * throws.
	 */
	public static String getPriorityText(Integer priority) {
		String priorityText = "admp.workflow.view_request.priority.normal";/* No I18N */
		ArrayList<Properties> priorityList = WorkflowConfigDataCacheUtil.getRequestPriorityList();
		for (Properties prop : priorityList) {
			Integer priorityId = (Integer) prop.get("PRIORITY");
			if (priority.compareTo(priorityId) == 0) {
				priorityText = (String) prop.get("PRIORITY_NAME");
				break;
			}
		}
		return priorityText;
	}

	/**
	 * Falls back to the "open" status key when the cached list has no match.
	 */
	public static String getWFRequestStatusText(Integer reqStatus) {
		String priorityText = "admp.workflow.view_request.status.open";/* No I18N */
		ArrayList<Properties> priorityList = WorkflowConfigDataCacheUtil.getWFReqStatusList();
		for (Properties prop : priorityList) {
			Integer statusId = (Integer) prop.get("STATUS");
			if (statusId.compareTo(reqStatus) == 0) {
				priorityText = (String) prop.get("STATUS_NAME");
				break;
			}
		}
		return priorityText;
	}

	/**
	 * Falls back to the "created" workflow status key when the cached list has no match.
	 */
	public static String getWFStatusText(Integer reqStatus) {
		String priorityText = "admp.workflow.view_request.workflow_status.created";/* No I18N */
		ArrayList<Properties> priorityList = WorkflowConfigDataCacheUtil.getWFStatusList();
		for (Properties prop : priorityList) {
			Integer statusId = (Integer) prop.get("WORKFLOW_STATUS");
			if (statusId.compareTo(reqStatus) == 0) {
				priorityText = (String) prop.get("WORKFLOW_STATUS_NAME");
				break;
			}
		}
		return priorityText;
	}

	/**
	 * Returns null when the name is unknown or the lookup fails.
	 */
	public static Integer getPriorityId(String priorityName) {
		Integer priorityId = null;
		try {
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMRequestPriority", new Criteria(
					Column.getColumn("ADSMRequestPriority", "PRIORITY_NAME"), (Object) priorityName,
					QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				priorityId = (int) (Integer) dataObj.getFirstValue("ADSMRequestPriority", "PRIORITY");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priorityId;

	}

	/**
	 * Reads the stored result objects of a request joined with their details rows; returns an
	 * empty or partial list on error.
	 */
	public static ArrayList getRequestResult(Long requestId, int startIndex, int range, Integer count,
			ArrayList<HashMap> columnList, Integer attributeId, String ascending, String detailsTableName,
			Hashtable multipleValuesSids) {
		ArrayList result = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMWorkFlowResult));
			for (HashMap column : columnList) {
				String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
				Integer mapid = (Integer) column.get("ATTRIB_ID");
				// MESSAGE lives in ADSMWorkFlowResult itself, every other attribute in
				// detailsTableName, so both the select and the sort column must name the matching
				// table.
				if (!columnName.equals("MESSAGE")) {
					query.addSelectColumn(Column.getColumn(detailsTableName,
							(String) column.get("ATTRIB_COLUMN_NAME")));
					// ATTRIB_ID must be non-null for non-MESSAGE columns; only the column whose id
					// equals attributeId becomes the sort key, and "true" in ascending sorts
					// ascending, anything else descending.
					if (mapid.equals(attributeId)) {
						SortColumn sortcolumn = new SortColumn(Column.getColumn(detailsTableName,
								(String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue());
						query.addSortColumn(sortcolumn);
					}
				} else {
					query.addSelectColumn(Column.getColumn(ADSMWorkFlowResult,
							(String) column.get("ATTRIB_COLUMN_NAME")));
					if ((mapid != null) && mapid.equals(attributeId)) {
						SortColumn sortcolumn = new SortColumn(Column.getColumn(ADSMWorkFlowResult,
								(String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue());
						query.addSortColumn(sortcolumn);
					}
				}
			}
			// OBJECT_GUID is always selected so each row can be tied back to its object even when
			// no listed column names it.
			Column guidColumn = Column.getColumn(detailsTableName, "OBJECT_GUID");
			if (!query.getSelectColumns().contains(guidColumn)) {
				query.addSelectColumn(guidColumn);
			}
			query.addJoin(new Join(ADSMWorkFlowResult, detailsTableName, new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn(ADSMWorkFlowResult, "REQUEST_ID"), requestId,
					QueryConstants.EQUAL);
			query.setCriteria(criteria);

			// startIndex -1 means no paging; otherwise range rows are read from startIndex.
			if (startIndex != -1) {
				query.setRange(new Range(startIndex, range));
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			boolean relationalTypePresent = false;
			HashMap resultMap = new HashMap();

			dataSet = relAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				resultMap = new HashMap();
				for (int i = 0; (columnList != null) && (i < columnList.size()); i++) {
					HashMap attibuteMap = columnList.get(i);
					Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
					// Relational-type attributes (RELATIONAL_TYPE 1) have no column in the details
					// table and are skipped here; once any row meets one, every later row gets an
					// empty entry in multipleValuesSids keyed by its GUID for the caller to fill.
					// RELATIONAL_TYPE must be non-null or this throws.
					if (relationalType.equals(1)) {
						relationalTypePresent = true;
						continue;
					}
					String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
					Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
					if (dataSet.getValue(columnName) != null) {
						Object obj = dataSet.getValue(columnName);
						// MESSAGE text is sanitized for HTML before it goes into the result, since
						// it is shown back in the view.
						if (columnName.equalsIgnoreCase("MESSAGE")) {
							obj = CommonUtil.checkAndSanitizeHTML(obj.toString());
						}
						// Result maps are keyed by ATTRIB_ID, not column name, plus the
						// "OBJECT_GUID" key; columns with a null value are left out of the map.
						resultMap.put(attributeIdd, obj.toString());
					}
				}
				String guid = (String) dataSet.getValue("OBJECT_GUID");
				if (guid != null) {
					resultMap.put("OBJECT_GUID", guid);
				}
				if (relationalTypePresent) {
					multipleValuesSids.put(guid, new Hashtable());
				}
				result.add(resultMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even on failure, so the data set and connection are released and the partial
			// result is returned.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return result;
	}

	/**
	 * Rewrites password values in place in resultList, keyed by ATTRIB_ID. When savePassword is
	 * false, and for null, empty or "-" values, the shown value is "-". When hidePassword is set a
	 * non-random password becomes asterisks; a random one is masked only with hideRndPwd, and the
	 * column map is flagged for the view.
	 */
	public static void updateHidePasswordDetials(ArrayList resultList, ArrayList columnList, Boolean hidePassword,
			Boolean savePassword, Boolean isRndPwd, Boolean hideRndPwd) {
		try {
			for (int i = 0; i < resultList.size(); i++) {
				HashMap prop = (HashMap) resultList.get(i);
				String guidValue = (String) prop.get("OBJECT_GUID");

				for (int j = 0; j < columnList.size(); j++) {
					HashMap attributeProp = (HashMap) columnList.get(j);

					String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
					String tableName = (String) attributeProp.get("TABLE_NAME");
					Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
					if (column.equalsIgnoreCase("Password")) {
						String pwdValue = (String) prop.get(attId);

						// Unboxes the Boolean flags, so passing null for any of them throws and
						// stops the masking at that point.
						if (!savePassword) {
							pwdValue = "-";/* No I18N */
						}
						if ((pwdValue != null) && (!pwdValue.equals(""))
								&& (!pwdValue.equals("-"))) {/* No I18N */
							if (hidePassword) {
								if (!isRndPwd) {
									pwdValue = "********";/* No I18N */
								} else {
									if (hideRndPwd) {
										pwdValue = "********";/* No I18N */
										attributeProp.put("hideRndPwd", true);/* No I18N */
									}
									attributeProp.put("isRndPwd", true);/* No I18N */
								}
							}

						} else {
							pwdValue = "-";/* No I18N */
						}
						prop.put(attId, pwdValue);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only builds the query, with left joins so task sets without tasks or inputs still appear;
	 * the caller runs it and must add select columns.
	 */
	public static SelectQuery getPersonlity(Long reqMonitorId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",
				new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails",
				new String[] { "REQ_MONITOR_TASK_ID" }, new String[] { "REQ_MONITOR_TASK_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput",
				new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" }, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"),
				(Object) reqMonitorId, QueryConstants.EQUAL));
		return query;
	}
}
