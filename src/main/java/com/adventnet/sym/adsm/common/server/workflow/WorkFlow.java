/*
 * Builds and runs database queries for workflow requests and their request-monitor task results,
 * and updates a request's workflow state when a technician acts on it. Most readers take a column
 * list of attribute maps (ATTRIB_ID, ATTRIB_COLUMN_NAME, TABLE_NAME, RELATIONAL_TYPE,
 * SHOW_SEARCH). From it they pick select columns, joins, sort and search criteria, then fill one
 * map per row keyed by attribute id, and mark objects with multi-valued attributes in a
 * caller-supplied Hashtable. The write path, modifyRequestWorkflowWithCount, reads the rule's next
 * workflow element, updates the ADSMRequests row, appends an ADSMRequestWorkflowDetails history
 * row, and then adjusts macro-assigned technician tasks, the SLA mapping and rule execution. The
 * class keeps no state of its own besides static table-name strings and a logger; everything else
 * is read from and written to the database. Most methods print exceptions and return whatever they
 * had built, so an empty or partial result can mean a failure.
 */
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
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import org.json.JSONException;
import java.util.Arrays;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import java.util.List;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import java.util.logging.Level;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import java.util.Optional;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;

/**
 * Workflow request lookups, request detail queries, and result and password
 * handling for requests.
 */
public class WorkFlow {
	/**
	 * Table names used to build queries. getRequestDetails appends an archive suffix to local
	 * copies of three of them, so these static values themselves never change.
	 */
	private static String ADSMRequests = "ADSMRequests";
	private static String ADSMWorkFlowResult = "ADSMWorkFlowResult";
	private static String ADSMRequestDetails = "ADSMRequestDetails";
	private static String ADSMRequestStatus = "ADSMRequestStatus";
	private static String ADSMWorkFlowStatus = "ADSMWorkFlowStatus";
	/**
	 * These two table names are public, unlike the others, so code outside this class can refer to
	 * the same strings.
	 */
	public static String ADSMRequestActionDetails = "ADSMRequestActionDetails";
	public static String ADSMRequestActionInputs = "ADSMRequestActionInputs";
	private static String ADSMWorkFlowActions = "ADSMWorkFlowActions";
	private static String ADSMRequestPriority = "ADSMRequestPriority";
	private static String ADSMRequestLevel = "ADSMRequestLevel";
	private static String ADMPLoggedInUsers = "ADMPLoggedInUsers";
	private static String ADSMWorkFlowUserCreation = "ADSMWorkFlowUserCreation";
	private static String ADSMRequestFilterConditions = "ADSMRequestFilterCondition";
	private static String ADSMRequestWorkflowDetails = "ADSMRequestWorkflowDetails";
	/**
	 * Logger.getLogger returns the same named logger for every caller that asks for "WFLogger", so
	 * log settings for that name apply here too.
	 */
	private static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Writes one ADSMWorkFlowResult row for each element of result, pairing the request id with
	 * the element as OBJECT_GUID. All rows go into one data object and are added in a single
	 * persistence call, so they are stored together or not at all. An empty list adds an empty
	 * data object. A DataAccessException is printed and not passed to the caller.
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
	 * Reads the single ADSMRequests row for requestID and copies six columns into a map under
	 * short keys (ruleId, WFStatus, WFCount, status, requester, nextWfStatus). Other methods here,
	 * such as isRequesterEdit and getRequestMonitorWorkflowDetails, read these keys.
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
			// An unknown request id, or any exception, leaves the map empty rather than null, so
			// callers get null from every key and must check for it.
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
	 * Resolves a request-monitor task id to its request and returns that request's workflow
	 * details. The path is task, then task set through REQ_MONITOR_TASKSET_ID, then the request
	 * mapping through REQ_MONITOR_ID. The parameter is compared with REQ_MONITOR_TASK_ID.
	 */
	public static HashMap getRequestMonitorWorkflowDetails(Long taskSetDetailsId) {
		HashMap requestDetails = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			// Both joins are inner joins, so a task with no task set or no request mapping gives
			// no rows, and the method returns an empty map.
			query.addJoin(new Join(Table.getTable("ADSMReqMonitorTask"), Table.getTable("ADSMReqMonitorTaskSet"),
					new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap",
					new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),
					(Object) taskSetDetailsId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				// Only the first mapping row is used. If several requests mapped to the same
				// monitor, the first one returned decides the result.
				Row row = dataObject.getRow("ADSMRequestsToReqMonitorMap");
				Long requestId = (Long) row.get("REQUEST_ID");
				requestDetails = getRequestWorkflowDetails(requestId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return requestDetails;
	}

	/**
	 * Passing a null archive time makes the three-argument version read the live tables instead of
	 * archived copies.
	 */
	public static HashMap getRequestDetails(Long requestId, Long loginId) {
		return getRequestDetails(requestId, loginId, null);
	}

	/**
	 * Builds a display map for one request: creator, creation time, subject, description,
	 * priority, status and workflow names, plus the raw ids used by the workflow screens. All
	 * joins are left joins, so a request with no detail, history, lookup or user row still returns
	 * its own columns, with nulls for the missing parts.
	 */
	public static HashMap getRequestDetails(Long requestId, Long loginId, String archiveTime) {
		HashMap requestDetails = new HashMap();
		try {
			SelectQuery query = null;
			String adsmRequestTable = ADSMRequests;
			String adsmRequestDetailsTable = ADSMRequestDetails;
			String adsmRequestWorkflowDetailsTable = ADSMRequestWorkflowDetails;

			// Only the request, request-details and workflow-details tables are suffixed. For
			// archive time "arc1" they become ADSMRequests_arc1, ADSMRequestDetails_arc1 and
			// ADSMRequestWorkflowDetails_arc1. The status, priority and login tables are read
			// unsuffixed.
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
			// The requester id is joined to AaaLogin and then to AaaUser to get the requester's
			// full name. A requester whose login row is gone produces no AaaUser rows.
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
				// The flag is unboxed into a primitive, so a null column value throws before
				// anything is put in the map. The catch then returns the empty map.
				boolean isReqMonitorFollow = (boolean) requestObject.getFirstValue(adsmRequestTable,
						"IS_REQ_MONITOR_FOLLOWED");
				requestDetails.put("requestId", requestObject.getFirstValue(adsmRequestTable, "REQUEST_ID"));
				requestDetails.put("isReqMonitorFlow", isReqMonitorFollow);

				Long creationTime = (Long) requestObject.getFirstValue(adsmRequestTable, "CREATION_TIME");

				// The creation time is formatted by DateTimeUtil for the given login, so two
				// viewers can see the same instant in different formats.
				String createdTime = DateTimeUtil.formatDate(creationTime, loginId);
				requestDetails.put("creationTime", createdTime);

				// When REQUEST_MODE is not 1, the requester name comes from the user tables. When
				// it is 1, the name comes from AutomationUtil's automation details. Both branches
				// still store the raw REQUESTER value as requestor_id.
				if (!requestObject.getFirstValue(adsmRequestTable, "REQUEST_MODE").equals(1l)) {
					// If no AaaUser row came back, the name falls back to the MODIFIER_NAME on the
					// history row whose status is WORKFLOW_STATUS_REQUESTED. With no such row it
					// falls back to the unknown resource key. The default is a resource key, not
					// display text.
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
					// The archive time is passed on, so an archived request reads its automation
					// details from the matching archived tables.
					HashMap automationDetails = AutomationUtil.getAutomationDetails(requestId, isReqMonitorFollow,
							archiveTime);
					requestDetails.put("requestor", automationDetails.get("automationName"));
					requestDetails.put("requestor_id", requestObject.getFirstValue(adsmRequestTable, "REQUESTER"));
				}
				requestDetails.put("IS_POLICYBASED_REQUEST",
						requestObject.getFirstValue(adsmRequestTable, "IS_POLICYBASED_REQUEST"));
				requestDetails.put("IS_REQ_MONITOR_FOLLOWED",
						requestObject.getFirstValue(adsmRequestTable, "IS_REQ_MONITOR_FOLLOWED"));
				// The lookup-name columns come from left-joined tables and can be null. HashMap
				// stores null values as they are, so the key exists with a null value.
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
	 * Decides whether loginId may edit the request. It reads the stored workflow status and
	 * requester and hands both, with the login, to
	 * WorkFlowUserHandler.isRequesterAuthorizedToEdit.
	 */
	public static boolean isRequesterEdit(long requestId, long loginId) {
		HashMap requestDetails = getRequestWorkflowDetails(requestId);
		int status = 0;
		long requester = 0;
		// When the request is not found, WFStatus is null and both status and requester stay 0.
		// The handler then decides using zeros. A present status with a null requester also gives
		// requester 0.
		if (requestDetails.get("WFStatus") != null) {
			status = Integer.parseInt(requestDetails.get("WFStatus").toString());
			requester = Long.parseLong(requestDetails.get("requester") != null ? requestDetails.get("requester")
					.toString() : "0");
		}
		return WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, requester, status);
	}

	/**
	 * Scans the cached priority list and returns the PRIORITY_NAME of the entry whose PRIORITY
	 * equals the argument. With no match it returns the default "normal" key. The result is a
	 * resource key for translation, not display text.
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
	 * Same linear scan as getPriorityText, over the cached request-status list, matching STATUS.
	 * It returns STATUS_NAME, or the "open" key when nothing matches.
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
	 * Same scan over the cached workflow-status list, matching WORKFLOW_STATUS. It returns
	 * WORKFLOW_STATUS_NAME, or the "created" key when nothing matches.
	 * modifyRequestWorkflowWithCount uses it to keep the view object's status text in step with
	 * the stored status.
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
	 * Reverse lookup of priority id by PRIORITY_NAME through the cached persistence. It returns
	 * null when no row matches or when an exception is printed. If several rows share a name, the
	 * first value is returned.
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
	 * Reads ADSMWorkFlowResult rows of one request, inner-joined to detailsTableName on
	 * OBJECT_GUID, and returns one map per row keyed by ATTRIB_ID. The MESSAGE column is read from
	 * the result table. Every other column is read from detailsTableName, whatever TABLE_NAME the
	 * column map holds. A startIndex of -1 returns all rows.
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
				// Only the column whose ATTRIB_ID equals attributeId becomes a sort column,
				// ascending when the string parses to true. The MESSAGE branch checks mapid for
				// null, while the other branch calls equals on it directly, so non-MESSAGE columns
				// need an ATTRIB_ID.
				if (!columnName.equals("MESSAGE")) {
					query.addSelectColumn(Column.getColumn(detailsTableName,
							(String) column.get("ATTRIB_COLUMN_NAME")));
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
			// The details GUID is selected even when no column asked for it, because each row map
			// is tagged with OBJECT_GUID after the loop. Column equality is used to avoid
			// selecting it twice.
			Column guidColumn = Column.getColumn(detailsTableName, "OBJECT_GUID");
			if (!query.getSelectColumns().contains(guidColumn)) {
				query.addSelectColumn(guidColumn);
			}
			// The inner join drops result rows that have no matching row in the details table, so
			// the returned count can be lower than the number of stored results.
			query.addJoin(new Join(ADSMWorkFlowResult, detailsTableName, new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn(ADSMWorkFlowResult, "REQUEST_ID"), requestId,
					QueryConstants.EQUAL);
			query.setCriteria(criteria);

			// Any other startIndex is passed to Range unchanged along with range. Paging here
			// depends on how Range reads its start value.
			if (startIndex != -1) {
				query.setRange(new Range(startIndex, range));
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			boolean relationalTypePresent = false;
			HashMap resultMap = new HashMap();

			dataSet = relAPI.executeQuery(query, connection);

			// A new map is made for each row. relationalTypePresent is declared outside the loop,
			// so once a RELATIONAL_TYPE 1 column is met it stays true for every later row.
			while (dataSet.next()) {
				resultMap = new HashMap();
				for (int i = 0; (columnList != null) && (i < columnList.size()); i++) {
					HashMap attibuteMap = columnList.get(i);
					Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
					// Columns with RELATIONAL_TYPE 1 are not read from the data set here. They
					// only cause the GUID to be registered in multipleValuesSids.
					if (relationalType.equals(1)) {
						relationalTypePresent = true;
						continue;
					}
					String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
					Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
					// Null values are left out rather than stored, so a missing attribute shows as
					// an absent key, not an empty string.
					if (dataSet.getValue(columnName) != null) {
						Object obj = dataSet.getValue(columnName);
						// MESSAGE text goes through CommonUtil.checkAndSanitizeHTML before it is
						// stored, because it comes from the stored result rather than from the
						// directory attributes.
						if (columnName.equalsIgnoreCase("MESSAGE")) {
							obj = CommonUtil.checkAndSanitizeHTML(obj.toString());
						}
						resultMap.put(attributeIdd, obj.toString());
					}
				}
				String guid = (String) dataSet.getValue("OBJECT_GUID");
				if (guid != null) {
					resultMap.put("OBJECT_GUID", guid);
				}
				// The caller's table gets an empty Hashtable for this GUID, marking it as an
				// object with multi-valued attributes still to be filled.
				if (relationalTypePresent) {
					multipleValuesSids.put(guid, new Hashtable());
				}
				result.add(resultMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The data set and connection are closed whether the query succeeded or threw.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return result;
	}

	/**
	 * Rewrites password cells in place in resultList for every column whose ATTRIB_COLUMN_NAME is
	 * Password, ignoring case. It also writes isRndPwd and hideRndPwd flags into the shared column
	 * maps, so those flags describe the whole column, not one row.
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

						// When passwords are not saved, every value becomes "-" before the checks,
						// so the masking branch below is never reached.
						if (!savePassword) {
							pwdValue = "-";/* No I18N */
						}
						// Decision trace: null, "" or "-" gives "-". Otherwise, with hidePassword
						// set, a non-random password becomes eight asterisks. A random one is
						// masked only when hideRndPwd is set. For example savePassword true,
						// hidePassword true, isRndPwd true and hideRndPwd false keep the clear
						// value and mark the column isRndPwd.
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
						// The result is written back under the same attribute id, so the caller's
						// list holds the masked value afterwards.
						prop.put(attId, pwdValue);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds, but does not run, a query from a request monitor's task sets through their tasks,
	 * task inputs and multi-valued inputs. All joins are left joins, so task sets without tasks or
	 * inputs are kept. No select columns are added here.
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

    /**
     * Looks up USER_CREATION_ID for a request-monitor task in ReqMonitorTaskCSVImportResult, using
     * the first matching row. It returns null when the lookup throws, including when no row
     * exists.
     */
    public static Long getUserCreationId(Long reqMonitorTaskID)
    {
        Long user_creation_id=null;

        try
        {
            Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"),reqMonitorTaskID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
            Row r = dataObject.getFirstRow("ReqMonitorTaskCSVImportResult");

           user_creation_id = (Long)r.get("USER_CREATION_ID");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return user_creation_id;
    }

    /**
     * Maps each column's ATTRIB_COLUMN_NAME to its ATTRIB_ID. If two columns share a name, the
     * later one's id wins.
     */
    public static HashMap getAttributeNameVsIdMap(ArrayList<HashMap> columnList)
    {
        HashMap attributeNameVsIdMap = new HashMap();
        try{
                for(HashMap column:columnList)
                {
                    String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer)column.get("ATTRIB_ID");

                    attributeNameVsIdMap.put(columnName, attributeIdd);
                }
        }
        catch(Exception e)
        {
             e.printStackTrace();
        }
        return attributeNameVsIdMap;
    }

    /**
     * Builds result rows for a CSV permission task. Each row describes one user index: its folder
     * paths, permissions and trustees, each joined with ";", plus applies-to, type and creation
     * message. Naming rows decide the page and the order. A second, unpaged query loads all
     * folder, permission and trustee rows of the same creation id, which are then matched in
     * memory by USER_INDEX.
     */
    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, int startIndex, int range,  ArrayList<HashMap> columnList, Long loginId)
    {
        ArrayList result = new ArrayList();
        ResourceBundleMgr.getInstance().getBundle(loginId);

        try
        {
            // Maps column names to attribute ids so the fixed names used below can be turned into
            // the attribute ids the caller's table expects.
            HashMap attributeIdMap = getAttributeNameVsIdMap(columnList);

            // ADSMAUNamingAttributes and the other ADSMAU tables are keyed by the creation id
            // found for this task. A failed lookup gives null here.
            Long user_creation_id = getUserCreationId(reqMonitorTaskID);
            Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),user_creation_id, 0);
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query1.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
            query1.setCriteria(crit);
            // The false flag sorts by USER_INDEX in the opposite order to the ascending flag used
            // elsewhere in this class.
            query1.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", false));
            // Paging applies only when both values are set. For example startIndex 1 and range 25
            // give Range(0, 25), the first 25 naming rows.
            if(range!=-1 && startIndex!=-1)
            {
                // startIndex is 1-based
                query1.setRange(new Range(startIndex-1,range));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query1);

            Iterator namingTableIterator = dataObj.getRows("ADSMAUNamingAttributes");

            // The joins match on both USER_CREATION_ID and USER_INDEX. The criterion filters only
            // on the creation id, so every user index of the import is loaded, even when the
            // naming query above is paged.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUFolderPath"));

            query.addSelectColumn(Column.getColumn("ADSMAUFolderPath", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUPermissionDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUSamaccountName", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUDistinguishedName", "*"));  
            query.addJoin(new Join("ADSMAUFolderPath", "ADSMAUPermissionDetails",new String[]{"USER_CREATION_ID","USER_INDEX"}, new String[]{"USER_CREATION_ID","USER_INDEX"}, 1));
            query.addJoin(new Join("ADSMAUFolderPath", "ADSMAUSamaccountName",new String[]{"USER_CREATION_ID","USER_INDEX"}, new String[]{"USER_CREATION_ID","USER_INDEX"}, 1));
            query.addJoin(new Join("ADSMAUFolderPath", "ADSMAUDistinguishedName",new String[]{"USER_CREATION_ID","USER_INDEX"}, new String[]{"USER_CREATION_ID","USER_INDEX"}, 1));
            Criteria crit1 = new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_CREATION_ID"),user_creation_id, 0);
            query.setCriteria(crit1);
            DataObject joinDataObj = CommonUtil.getPersistence().get(query);
            HashMap resultMap = new HashMap();


            while(namingTableIterator.hasNext())
            {
                resultMap = new HashMap();
                Row namingRow = (Row) namingTableIterator.next();
                String appliesTo = (String) namingRow.get("APPLIES_TO");
                String type = (String) namingRow.get("TYPE");
                String statusMessage = (String) namingRow.get("CREATION_MESSAGE");
                // A missing creation message is shown as "-", so the status column is never empty.
                if(statusMessage == null)
                {
                   statusMessage = "-";
                }
                Long user_index = (Long)namingRow.get("USER_INDEX");

                // The join data object already holds only this creation id, so filtering on
                // USER_INDEX alone picks this user's rows.
                Criteria permissionCrit = new Criteria(Column.getColumn("ADSMAUPermissionDetails","USER_INDEX"),user_index, 0);
                Iterator permissionIterator = joinDataObj.getRows("ADSMAUPermissionDetails",permissionCrit);
                String permission = "";
                // Values are joined with ";". Permission rows "Read" and "Write" give
                // "Read;Write". The first value is taken directly, so the text has no leading
                // separator.
                while(permissionIterator.hasNext())
                {
                    Row permRow = (Row)permissionIterator.next();
                    if(permission.equalsIgnoreCase(""))
                    {
                        permission = (String) permRow.get("BULK_PERMISSION");
                    }
                    else
                    {
                        permission = permission + ";" + (String) permRow.get("BULK_PERMISSION");

                    }
                }

                Criteria folderCrit = new Criteria(Column.getColumn("ADSMAUFolderPath","USER_INDEX"),user_index, 0);
                Iterator folderIterator = joinDataObj.getRows("ADSMAUFolderPath",folderCrit);
                String folderPath = "" ;
                while(folderIterator.hasNext())
                {
                    Row folderRow = (Row)folderIterator.next();
                    if(folderPath.equalsIgnoreCase(""))
                    {
                         folderPath = (String) folderRow.get("BULK_FOLDER_PATH");

                    }
                    else
                    {
                        folderPath = folderPath + ";" + (String) folderRow.get("BULK_FOLDER_PATH");

                    }
                }

                // Trustees are named by sAMAccountName, or by distinguished name when none is stored
                String namingTable = "ADSMAUSamaccountName";
                String namingColumn = "BULK_SAM_ACCOUNT_NAME";
                Criteria sidCrit = new Criteria(Column.getColumn(namingTable,"USER_INDEX"),user_index, 0);
                Iterator sidIterator = joinDataObj.getRows(namingTable,sidCrit);

                // When the user index has no sAMAccountName rows, the distinguished-name table and
                // column are used in their place, and the same join loop runs over them.
                if(!sidIterator.hasNext())
                {
                    namingTable = "ADSMAUDistinguishedName";
                    namingColumn = "BULK_DISTINGUISHED_NAME";
                    sidCrit = new Criteria(Column.getColumn(namingTable,"USER_INDEX"),user_index, 0);
                    sidIterator = joinDataObj.getRows(namingTable,sidCrit);
                }
                String trusteeName = "";
                while(sidIterator.hasNext())
                {
                    Row trusteeRow = (Row)sidIterator.next();
                    if(trusteeName.equalsIgnoreCase(""))
                    {
                         trusteeName = (String) trusteeRow.get(namingColumn);

                    }
                    else
                    {
                        trusteeName = trusteeName + ";" + (String) trusteeRow.get(namingColumn);

                    }
                }
                
                // Keys come from the column-name map. A fixed name that is not in columnList maps
                // to a null key, and HashMap keeps such values under that single null key.
                resultMap.put(attributeIdMap.get("BULK_FOLDER_PATH"), folderPath);
                resultMap.put(attributeIdMap.get("USER"), trusteeName);
                resultMap.put(attributeIdMap.get("BULK_PERMISSION"), permission);
                resultMap.put(attributeIdMap.get("APPLIES_TO"), appliesTo);
                resultMap.put(attributeIdMap.get("TYPE"), type);
                resultMap.put(attributeIdMap.get("CREATION_MESSAGE"), statusMessage);
                // OBJECT_GUID holds the Long user index here, not a GUID string, so a caller
                // treating it as a string would need to convert it.
                resultMap.put("OBJECT_GUID", user_index);
                result.add(resultMap);
                }   
   	}
   	catch(Exception e)
   	{
   		e.printStackTrace();
        }
       return result;

    }

     /**
      * Convenience overload with no search text, self-certification exclusion off and a null
      * status filter.
      */
     public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, int startIndex, int range,  Integer attributeId,  ArrayList<HashMap> columnList, String ascending, String detailsTableName,Hashtable multipleValuesSids, Long loginId)
    {
        return getReqMonitorTaskIdResult(reqMonitorTaskID, requestId, startIndex, range, attributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, null, false, null);
    }

    /**
     * Builds one display row per object in a request-monitor task. ReqMonitorTaskResultDetails is
     * joined to the object details table and any other attribute tables. It applies search, status
     * filter, macro-technician and self-certification criteria and optional paging, and turns
     * stored codes into text through the viewer's resource bundle. It also attaches recommendation
     * data and validation status. As a side effect it may append a SUGGESTION column to the
     * caller's columnList.
     */
    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, int startIndex, int range,Integer attributeId,ArrayList<HashMap> columnList,String ascending,String detailsTableName,Hashtable multipleValuesSids,Long loginId,String searchText,boolean preventSelfCertification,String statusFilter) { //NO OUTPUTDATA NEEDED
        ArrayList result = new ArrayList();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        // Recommendation data is loaded once before the query and then matched per row by
        // UNIQUE_ID.
        Map<Long, Map<String, Object>> idVsRecommendData = getRecommendationDataForRequestData(reqMonitorTaskID, rb);
        Column guidColumn = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String key = null;
            String joinKey = null;
            Criteria columnSearchCriteria = null;
            Criteria statusFilterCriteria = null;
            boolean isSearch = false;
            String boolSearchText = null;
            // The search text is wrapped in wildcards for text columns: "adm" becomes "*adm*".
            // boolSearchText keeps the original only when it is "true" or "false" in any case, so
            // boolean columns take part in a search only for those two words.
            if (searchText != null && !searchText.equals("")) {
                boolSearchText = searchText.equalsIgnoreCase("true") ? searchText : (searchText.equalsIgnoreCase("false") ? searchText : null);
                searchText = new StringBuilder("*").append(searchText).append("*").toString();
                isSearch = true;
            }
            Hashtable<String, String> usageLocationVsCountryName = new Hashtable<>();
            // The key choice decides both joins. O365Users uses OBJECT_ID and O365Groups uses
            // GROUP_ID for both the result join and the extra-table joins. Any other table matches
            // the result's OBJECT_GUID on its own OBJECT_GUID and joins extra tables on UNIQUE_ID.
            if (detailsTableName.equalsIgnoreCase("O365Users")) {
                usageLocationVsCountryName = O365MgmtHandlerUtil.getUsageLocationVsCountryName();
                key = "OBJECT_ID";
                joinKey = key;
            } else if (detailsTableName.equalsIgnoreCase("O365Groups")) {
                key = "GROUP_ID";
                joinKey = key;
            } else if (detailsTableName.equalsIgnoreCase("O365Groups")) {
                key = "GROUP_ID";
                joinKey = key;
            } else {
                key = "OBJECT_GUID";
                joinKey = "UNIQUE_ID";
            }
            // UNIQUE_ID of the result row is always selected, because recommendation data is keyed
            // by it.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));
            ArrayList<String> tableNameList = new ArrayList<>();
            boolean relationalTypePresent = false;
            ArrayList<Column> managerColumns = new ArrayList<>();
            boolean isActionNeeded = false;
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                Integer mapid = (Integer) column.get("ATTRIB_ID");
                // relational attributes are resolved separately, except attributes 17348 and 17349
                if ((relationalType.equals(1)) && (!mapid.equals(17348)) && (!mapid.equals(17349))) { //NO i18N
                    relationalTypePresent = true;
                    continue;
                } else if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                    query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"));
                    continue;
                } else if (columnName.equals("SUGGESTION")) {
                    continue;
                } else if (columnName.equals("MESSAGE") || columnName.equals("CERTIFICATION_STATUS")) {

                    // CERTIFICATION_STATUS is read from the ACC request-status table, and
                    // isActionNeeded makes sure that table is joined later. A statusFilter of "-1"
                    // means no status filter.
                    if (columnName.equals("CERTIFICATION_STATUS")) {
                        query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")));
                        isActionNeeded = true;
                        if (!statusFilter.equals("-1")) {
                            statusFilterCriteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")), statusFilter, 0);    //NO OUTPUTDATA
                        }

                    } else {
                        // MESSAGE comes from the result-details table itself. It can be the sort
                        // column when its ATTRIB_ID equals attributeId.
                        query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")));
                        if (mapid != null && mapid.equals(attributeId)) {
                            SortColumn sortcolumn = new SortColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                            query.addSortColumn(sortcolumn);
                        }
                    }

                } else if (columnName.equalsIgnoreCase("MANAGER_EMAIL")) {
                    managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
                    continue;
                } else {
                    // The table definition is looked up for the column's data type, which the
                    // search decides on. Each table other than the details table is recorded once
                    // so it is joined exactly once.
                    String tableName = (String) column.get("TABLE_NAME");
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                    if ((!tableNameList.contains(tableName)) && (!tableName.equalsIgnoreCase(detailsTableName))) {
                        tableNameList.add(tableName);
                    }
                    query.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
                    if (mapid.equals(attributeId)) {
                        SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                        query.addSortColumn(sortcolumn);
                    }
                    // SHOW_SEARCH is stored as a string. Only "true", in any case, makes the
                    // column searchable.
                    Boolean showSearch = Boolean.parseBoolean((String) column.get("SHOW_SEARCH"));
                    if (isSearch && showSearch) {
                        // Searchable columns are combined with OR. For the text "true", a string
                        // column gets the pattern "*true*" and a boolean column gets the exact
                        // value "true". For the text "adm", boolean columns add nothing.
                        if (columnSearchCriteria == null) {
                            if (!colDef.getDataType().equals("BOOLEAN")) {
                                columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2);    //NO OUTPUTDATA
                            } else if (colDef.getDataType().equals("BOOLEAN") && boolSearchText != null) {                                          //NO OUTPUTDATA
                                columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0);
                            }
                        } else {
                            if (!colDef.getDataType().equals("BOOLEAN")) {
                                columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2));    //NO OUTPUTDATA
                            } else if (colDef.getDataType().equals("BOOLEAN") && boolSearchText != null) {                                          //NO OUTPUTDATA
                                columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0));
                            }
                        }
                    }
                }
            }
            // When the key column was not already selected, it is added and also used as a sort
            // column in the requested direction. It follows any attribute sort added earlier and
            // so acts as a tie-breaker.
            guidColumn = Column.getColumn(detailsTableName, key);
            if (!query.getSelectColumns().contains(guidColumn)) {
                query.addSelectColumn(guidColumn);
                SortColumn sortcolumn = new SortColumn(Column.getColumn(detailsTableName, key), Boolean.valueOf(ascending));
                query.addSortColumn(sortcolumn);
            }
            // The result row's OBJECT_GUID is matched to the details table's key column.
            query.addJoin(new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{key}, 2));        //NO OUTPUTDATA
            // Mailbox attribute tables hang off O365Mailboxes, which is joined to the details
            // table on GUID. O365Mailboxes is then dropped from the list so it is not joined a
            // second time in the loop below.
            if (tableNameList.contains("O365ArchiveMailboxes") || tableNameList.contains("O365MailboxSecurityDetails") || tableNameList.contains("O365Mailboxes")) {
                query.addJoin(new Join(Table.getTable(detailsTableName), Table.getTable("O365Mailboxes"), new String[]{"GUID"}, new String[]{"GUID"}, 1));
                if (tableNameList.contains("O365Mailboxes")) {
                    tableNameList.remove("O365Mailboxes");
                }
            }
            for (String table : tableNameList) {
                // The mailbox-security and archive tables are joined from O365Mailboxes. Every
                // other extra table is joined from the details table on joinKey.
                if (!table.equalsIgnoreCase("O365MailboxSecurityDetails") && !table.equalsIgnoreCase("O365ArchiveMailboxes")) {
                    Join join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                    query.addJoin(join);
                } else {
                    query.addJoin(new Join(Table.getTable("O365Mailboxes"), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1));
                }

            }
            // The ACC status table is linked through the result row's UNIQUE_ID, stored there as
            // TASK_RESULT_DETAILS_ID.
            if (isActionNeeded) {
                query.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"TASK_RESULT_DETAILS_ID"}, 1));
            }
            // The manager columns are added only together with their aliased join, so ManagerTable
            // is referenced only when it exists in the query.
            if (managerColumns.size() != 0) {
                Join join = new Join(Table.getTable(detailsTableName), new Table("ADSMUserGeneralDetails", "ManagerTable"), new String[]{"MANAGER_DN"}, //No i18n
                        new String[]{"DISTINGUISHED_NAME"}, //No i18n
                        1);
                query.addJoin(join);
                query.addSelectColumns(managerColumns);
            }
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);    //NO OUTPUTDATA
            // The request row supplies the rule, current workflow status and processed count used
            // to find the current macro. If the request row is missing, the method ends in the
            // catch with whatever rows were built.
            DataObject adsmRequestDataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            Row adsmRequestRow = adsmRequestDataObj.getRow("ADSMRequests");
            Long ruleId = (Long) adsmRequestRow.get("RULE_ID");
            Integer status = (Integer) adsmRequestRow.get("WORKFLOW_STATUS");
            Long processedCount = (Long) adsmRequestRow.get("WORKFLOW_PROCESS_COUNT");
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            String macro = null;
            // A macro-assigned request takes its macro label from the technician hash. Otherwise
            // the macro is the one the rule attaches to the next workflow element for the current
            // status and count.
            Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            Boolean isMacroBasedTechnician = (Boolean) hash.get("IS_ASSIGNED_BY_MACRO");
            if (isMacroBasedTechnician) {
                macro = (String) hash.get("MACRO");
            } else {
                Integer currentWorkFlow = businessWorkflowRule.getNextElement(status, processedCount);
                macro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, currentWorkFlow.longValue());
            }
            Boolean isObjectStatusAvailable = Boolean.FALSE;
            Hashtable macroCountHash = new Hashtable();
            Hashtable<String, Integer> macroACCStatus = new Hashtable<>();
            // Per-object status is used only when there is a macro and
            // WorkFlowUtil.isAllowToRejectRequest allows rejection for this request.
            if (macro != null && WorkFlowUtil.isAllowToRejectRequest(requestId)) {
                isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
                if (isObjectStatusAvailable) {
                    // For a macro-assigned technician, rows are narrowed to that technician's
                    // objects, and each object's ACC status is loaded for display.
                    if (isMacroBasedTechnician) {
                        boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);
                        Criteria macroCrit = WFAssigneeMacroHandler.getCriteriaForTechnician(macro, requestId, reqMonitorTaskID, loginId, isTaskBasedMgmt);
                        if (macroCrit != null) {
                            criteria = criteria.and(macroCrit);
                        }
                        macroACCStatus = WFAssigneeMacroHandler.getInduvidualACCStatus(macro, requestId, reqMonitorTaskID, loginId);
                    }
                    // The object statuses are fetched with the admin login id, so every object's
                    // status is available, keyed by GUID, for the VALIDATION_STATUS lookup below.
                    macroCountHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, CommonUtil.ADMIN_LOGIN_ID); //No OutputData
                }
            }
            criteria = criteria.and(columnSearchCriteria);//No OutputData
            criteria = criteria.and(statusFilterCriteria);
            // When self-certification is prevented, WFRequestUtil adds a criterion built from the
            // viewer's login. A null result adds nothing.
            if (preventSelfCertification) {
                Criteria preventSelfCrit = WFRequestUtil.getPreventSelfCertifyCriteria(detailsTableName, loginId, false); //No OutputData
                if (preventSelfCrit != null) {
                    criteria = criteria.and(preventSelfCrit);
                }
            }
            query.setCriteria(criteria);
            // With startIndex -1 every matching row is returned.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            HashMap resultMap = new HashMap();
            dataSet = relAPI.executeQuery(query, connection);
            // licenseVal is rebuilt for each row and collects license lists keyed by attribute id
            // for this object.
            while (dataSet.next()) {
                Hashtable licenseVal = new Hashtable();
                resultMap = new HashMap();
                for (int i = 0; (columnList != null) && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    // The same relational test as the select phase. Attribute ids 17348 and 17349
                    // are not skipped: their values are converted below, but then kept only in
                    // licenseVal, not in the row map.
                    if ((relationalType.equals(1)) && (!attributeIdd.equals(17348)) && (!attributeIdd.equals(17349))) { //NO i18N
                        relationalTypePresent = true;
                        continue;
                    } else {
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        // Lockout is worked out from the selected columns and shown as translated
                        // "locked" or "not locked" text.
                        if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");
                            if (isLocked) {
                                lockoutStatus = rb.getString("report.user.account_status.locked");
                            }
                            resultMap.put(attributeIdd, lockoutStatus);
                        } else if (!columnName.equals("SUGGESTION") && dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            // A usage-location code becomes its country name when the lookup map
                            // knows it. Otherwise the raw code is kept.
                            if (columnName.equals("USAGE_LOCATION")) {
                                String countryName = usageLocationVsCountryName.get(obj.toString());
                                if (countryName != null) {
                                    obj = countryName;
                                }
                            } else if (columnName.equals("LCS_ENABLED")) {
                                // These columns hold resource keys, which are translated with the
                                // viewer's bundle before display.
                                obj = rb.getString(obj.toString());
                            } else if (columnName.equals("COMPUTER_STATUS")) {
                                obj = rb.getString(obj.toString());
                            } else if (columnName.equals("MESSAGE")) {
                                // The message is translated first and then sanitized, so the
                                // stored key becomes display text before the HTML check runs.
                                obj = CommonUtil.checkAndSanitizeHTML(rb.getString(obj.toString()));
                            } else if (columnName.equals("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("GROUP_SCOPE") || columnName.equalsIgnoreCase("GROUP_TYPE")) {
                                obj = rb.getString(obj.toString());
                            } else if (columnName.equals("ACCOUNT_EXPIRY_DATE") || columnName.equals("LOCK_OUT_TIME") || columnName.equals("BAD_PASSWORD_TIME")) {
                                String val = obj.toString();
                                if (val == null) {
                                    obj = "-";
                                }
                                if (val.equals("0") || val.equals("-")) {
                                    if (val.equals("0")) {
                                        obj = (columnName.equals("LOCK_OUT_TIME") || columnName.equals("BAD_PASSWORD_TIME")) ? "0" : rb.getString("admp.reports.user.account_exp_date.never_expires");
                                    }
                                } else {
                                    Long fileTime = Long.parseLong(val);
                                    obj = DateTimeUtil.getAccountExpiresDateFromFileTime(fileTime, rb, loginId);
                                }
                            } else if (columnName.equals("LICENSE_DETAILS")) {
                                String val = obj.toString();
                                if (val == null || val.isEmpty() || val.equals("-")) {
                                    obj = '-';
                                } else {
                                    ArrayList licenseNames = new ArrayList();
                                    JSONObject licenseDetails = new JSONObject(val);
                                    Iterator LicenseKeys = licenseDetails.keys();
                                    while (LicenseKeys.hasNext()) {
                                        String licenseName = (String) LicenseKeys.next();
                                        if (!licenseName.isEmpty()) {
                                            licenseNames.add(licenseName);
                                        }
                                    }
                                    if (!licenseNames.isEmpty()) {
                                        licenseVal.put(attributeIdd, licenseNames);
                                    }
                                }
                            } else if (columnName.equals("LICENSE_SERVICE_DETAILS")) {
                                String val = obj.toString();
                                if (val == null || val.isEmpty() || val.equals("-") || val.equals("]")) {
                                    obj = '-';
                                } else {
                                    ArrayList serviceNames = new ArrayList();
                                    JSONArray serviceDetails = new JSONArray(val);
                                    for (int j = 0; j < serviceDetails.length(); j++) {
                                        JSONObject planDetails = (JSONObject) serviceDetails.get(j);
                                        String planName = (String) planDetails.get("ServicePlanName");
                                        String capabilityStatus = (String) planDetails.get("CapabilityStatus");
                                        if (!planName.isEmpty() && capabilityStatus.equals("Enabled")) {
                                            serviceNames.add(planName);
                                        }
                                    }
                                    if (!serviceNames.isEmpty()) {
                                        licenseVal.put(attributeIdd, serviceNames);
                                    }
                                }
                            }
                            // The two special attribute ids are kept only through licenseVal, so
                            // they are skipped here after conversion.
                            if (attributeIdd.equals(17348) || attributeIdd.equals(17349)) {
                                continue;
                            }
                            resultMap.put(attributeIdd, obj.toString());
                        }
                    }
                }
                // The key column's value tags the row, and UNIQUE_ID links it to any
                // recommendation entry.
                String guid = (String) dataSet.getValue(key);
                Long taskResultId = dataSet.getAsLong("UNIQUE_ID");
                if (guid != null) {
                    resultMap.put("OBJECT_GUID", guid);
                }
                if (idVsRecommendData.containsKey(taskResultId)) {
                    resultMap.put("RECOMMENDED_DATA", idVsRecommendData.get(taskResultId));
                }
                // VALIDATION_STATUS is the per-object status fetched for the macro, looked up by
                // GUID.
                if (isObjectStatusAvailable && guid != null) {
                    resultMap.put("VALIDATION_STATUS", macroCountHash.get(guid));
                }
                // A relational column seen anywhere so far registers an empty placeholder for this
                // GUID. A non-empty licenseVal then replaces the placeholder with the license
                // lists.
                if (relationalTypePresent) {
                    multipleValuesSids.put(guid, new Hashtable());
                }
                if (!licenseVal.isEmpty()) {
                    multipleValuesSids.put(guid, licenseVal);
                }
                // For macro-assigned technicians, the object's individual ACC status is stored
                // under attribute id 1101455.
                if (isMacroBasedTechnician && macroACCStatus != null && macroACCStatus.get(guid) != null) {
                    resultMap.put(1101455, macroACCStatus.get(guid));
                }
                result.add(resultMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection are released before the column list is changed.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // When any recommendation exists, a SUGGESTION column with ATTRIB_ID 1101457 is appended
        // to the caller's column list so its values appear in the view. Each call that finds
        // recommendations appends one more such entry.
        if (!idVsRecommendData.isEmpty()) {
            HashMap attribDetails = new HashMap<>();
            attribDetails.put("ATTRIB_ID", Integer.valueOf("1101457"));
            attribDetails.put("ATTRIB_DISP_NAME", rb.getString("admp.ml.peer.group.suggestion"));
            attribDetails.put("ATTRIB_COLUMN_NAME", "SUGGESTION");
            attribDetails.put("ATTRIB_LDAP_NAME", "Suggestion");
            attribDetails.put("RELATIONAL_TYPE", 0);
            attribDetails.put("IS_SORT", false);
            columnList.add(attribDetails);
        }
        return result;
    }

    /**
     * Counts the task's result rows using the same details-table and extra-table joins, search
     * criteria and macro-technician criteria as the list method, by selecting count(*). The status
     * filter, manager join and macro rejection check are not applied. cvcSpecificCheckRequired
     * adds a criterion on the technician's own GUID.
     */
    public static Long getReqMonitorTaskIdResultCount(final Long reqMonitorTaskID, final Long requestId, final Integer requestWFStatus, final ArrayList<HashMap> showList, final String request_monitor_table_name, final String displayNAuthTable, final Hashtable controlValues, final Long loginId, String searchTextLike, final boolean cvcSpecificCheckRequired) {
        Long count = 0L;
        ResourceBundleMgr.getInstance().getBundle(loginId);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String getDetailsTableColumnName = null;
            String detailsTableColumnName = null;
            Criteria searchCriteria = null;
            boolean doSearchCriteria = false;
            String searchTextBool = null;
            // Same search preparation as the list method: the text is wrapped in "*", and boolean
            // columns take part only for "true" or "false".
            if (searchTextLike != null && !searchTextLike.equals("")) {
                searchTextBool = (searchTextLike.equalsIgnoreCase("true")) ? searchTextLike : (searchTextLike.equalsIgnoreCase("false")) ? searchTextLike : null;
                searchTextLike = "*" + searchTextLike + "*";
                doSearchCriteria = true;
            }
            // The key column names follow the same table rules as getReqMonitorTaskIdResult, so
            // counts and listed rows are joined alike.
            if (displayNAuthTable.equalsIgnoreCase("O365Users")) {
                getDetailsTableColumnName = "OBJECT_ID";
                detailsTableColumnName = "OBJECT_ID";
            }
            else if (displayNAuthTable.equalsIgnoreCase("O365Groups")) {
                getDetailsTableColumnName = "GROUP_ID";
                detailsTableColumnName = "GROUP_ID";
            }
            else {
                getDetailsTableColumnName = "OBJECT_GUID";
                detailsTableColumnName = "UNIQUE_ID";
            }
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            final ArrayList<String> tableList = new ArrayList<String>();
            boolean isRelationType = false;
            boolean isActionNeededPresent = false;
            for (final HashMap map : showList) {
                final String columnName = (String)map.get("ATTRIB_COLUMN_NAME");
                final Integer relationalType = (Integer)map.get("RELATIONAL_TYPE");
                // Relational columns set a flag and add no join, because the count only needs
                // single-valued tables.
                if (relationalType.equals(1)) {
                    isRelationType = true;
                }
                else {
                    final Integer getAttributeId = (Integer)map.get("ATTRIB_ID");
                    // MESSAGE and CERTIFICATION_STATUS need no attribute-table join. Only
                    // CERTIFICATION_STATUS triggers the ACC status-table join.
                    if (!columnName.equals("MESSAGE") && !columnName.equals("CERTIFICATION_STATUS")) {
                        final String tableName = (String)map.get("TABLE_NAME");
                        // Columns with no TABLE_NAME are skipped, so they neither join a table nor
                        // take part in the search.
                        if (tableName == null || tableName.isEmpty()) {
                            continue;
                        }
                        final TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                        final ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                        // Each extra table is recorded once, and the details table is excluded
                        // because it is joined separately.
                        if (!tableList.contains(tableName) && !tableName.equalsIgnoreCase(displayNAuthTable)) {
                            tableList.add(tableName);
                        }
                        final boolean isSearchable = Boolean.parseBoolean((String)map.get("SHOW_SEARCH"));
                        if (!doSearchCriteria || !isSearchable) {
                            continue;
                        }
                        // Text columns match with a wildcard pattern, boolean columns only on an exact true/false
                        if (searchCriteria == null) {
                            if (!colDef.getDataType().equals("BOOLEAN")) {
                                searchCriteria = new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextLike, 2);
                            }
                            else {
                                if (!colDef.getDataType().equals("BOOLEAN") || searchTextBool == null) {
                                    continue;
                                }
                                searchCriteria = new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextBool, 0);
                            }
                        }
                        else if (!colDef.getDataType().equals("BOOLEAN")) {
                            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextLike, 2));
                        }
                        else {
                            if (!colDef.getDataType().equals("BOOLEAN") || searchTextBool == null) {
                                continue;
                            }
                            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextBool, 0));
                        }
                    }
                    else {
                        if (!columnName.equals("CERTIFICATION_STATUS")) {
                            continue;
                        }
                        isActionNeededPresent = true;
                    }
                }
            }
            selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", displayNAuthTable, new String[] { "OBJECT_GUID" }, new String[] { getDetailsTableColumnName }, 2));
            // Mailbox tables are reached through O365Mailboxes exactly as in the list method,
            // which keeps the count in step with the listed rows.
            if (tableList.contains("O365ArchiveMailboxes") || tableList.contains("O365MailboxSecurityDetails") || tableList.contains("O365Mailboxes")) {
                selectQuery.addJoin(new Join((Table)Table.getTable(displayNAuthTable), (Table)Table.getTable("O365Mailboxes"), new String[] { "GUID" }, new String[] { "GUID" }, 1));
                if (tableList.contains("O365Mailboxes")) {
                    tableList.remove("O365Mailboxes");
                }
            }
            for (final String tablename : tableList) {
                if (!tablename.equalsIgnoreCase("O365MailboxSecurityDetails") && !tablename.equalsIgnoreCase("O365ArchiveMailboxes")) {
                    final Join join = new Join((Table)Table.getTable(displayNAuthTable), (Table)Table.getTable(tablename), new String[] { detailsTableColumnName }, new String[] { detailsTableColumnName }, 1);
                    selectQuery.addJoin(join);
                }
                else {
                    selectQuery.addJoin(new Join((Table)Table.getTable("O365Mailboxes"), (Table)Table.getTable(tablename), new String[] { detailsTableColumnName }, new String[] { detailsTableColumnName }, 1));
                }
            }
            if (isActionNeededPresent) {
                selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[] { "UNIQUE_ID" }, new String[] { "TASK_RESULT_DETAILS_ID" }, 1));
            }
            // The count starts from the task id and is then narrowed by the macro and search
            // criteria below.
            Criteria criteriaReqTaskId = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), (Object)reqMonitorTaskID, 0);
            final DataObject adsmRequestDataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), (Object)requestId, 0));
            final Row adsmRequestRow = adsmRequestDataObj.getRow("ADSMRequests");
            final Long ruleId = (Long)adsmRequestRow.get("RULE_ID");
            final Integer status = (Integer)adsmRequestRow.get("WORKFLOW_STATUS");
            final Long processedCount = (Long)adsmRequestRow.get("WORKFLOW_PROCESS_COUNT");
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            String macro = null;
            // The macro is chosen the same way as in the list method: from the technician hash
            // when macro-assigned, otherwise from the rule's current workflow element.
            final Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            final Boolean isMacroBasedTechnician = (Boolean)hash.get("IS_ASSIGNED_BY_MACRO");
            if (isMacroBasedTechnician) {
                macro = (String)hash.get("MACRO");
            }
            else {
                final Integer currentWorkFlow = businessWorkflowRule.getNextElement(status, processedCount);
                macro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long)currentWorkFlow.intValue());
            }
            Boolean isObjectStatusAvailable = false;
            // Here the technician narrowing needs only a macro with available object status. The
            // isAllowToRejectRequest check used by the list method is not made.
            if (macro != null) {
                isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
                if (isObjectStatusAvailable && isMacroBasedTechnician) {
                    final boolean isTaskbasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);
                    final Criteria macroCriteria = WFAssigneeMacroHandler.getCriteriaForTechnician(macro, requestId, reqMonitorTaskID, loginId, isTaskbasedMgmt);
                    if (macroCriteria != null) {
                        criteriaReqTaskId = criteriaReqTaskId.and(macroCriteria);
                    }
                }
            }
            criteriaReqTaskId = criteriaReqTaskId.and(searchCriteria);
            // When the CVC check is on and the technician has a GUID, a criterion compares
            // ReqMonitorTaskResultDetails.OBJECT_GUID with it. An empty GUID adds nothing.
            if (cvcSpecificCheckRequired) {
                final String currentUserGuid = HelpdeskUtil.getGuidForTechnician(loginId);
                if (!"".equals(currentUserGuid)) {
                    criteriaReqTaskId = criteriaReqTaskId.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), (Object)currentUserGuid, 1));
                }
            }
            selectQuery.setCriteria(criteriaReqTaskId);
            final Column selectColumn = Column.getColumn(null, "*");
            // Only count(*) is selected, so the data set has one row whose first column is the
            // count.
            selectQuery.addSelectColumn(selectColumn.count());
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            final HashMap<Object, String> desctableMap = new HashMap<Object, String>();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            // The count is read as an Integer and widened to long. With no row, the initial 0 is
            // returned.
            while (dataSet.next()) {
                count = (long)((Integer)dataSet.getValue(1)).intValue();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            // Returning from the catch still runs the finally block, so the connection is released
            // on failure too.
            return count;
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * Pages an in-memory CVC result list from WorkFlowUtil.getCVCPropList into display rows keyed
     * by attribute id, along with the request fields needed for row actions. The page start is
     * 1-based: offSet 0 or 1 both start at the first element. offSet 26 with range 25 covers list
     * indices 25 to 49 and stops early at the end of the list.
     */
    public static ArrayList getCVCReqMonitorTaskIdResult(final Long reqMonitorTaskId, final Long cvcDataId, final Integer requestStatus, final int offSet, final int range, final ArrayList<HashMap> showList, final Hashtable multiValueResult, final AdventNetResourceBundle rb) {
        final ArrayList result = new ArrayList();
        final ArrayList<Properties> arrayList = WorkFlowUtil.getCVCPropList(cvcDataId, reqMonitorTaskId, requestStatus, rb);
        int i;
        int maxLimt;
        for (i = ((offSet == 0) ? 0 : (offSet - 1)), maxLimt = i + range; i < arrayList.size() && i < maxLimt; ++i) {
            final Properties prop = arrayList.get(i);
            Boolean isRelationType = false;
            final HashMap resultHash = new HashMap();
            for (final HashMap attibuteMap : showList) {
                final Integer relationalType = (Integer)attibuteMap.get("RELATIONAL_TYPE");
                if (relationalType.equals(1)) {
                    isRelationType = true;
                }
                else {
                    final String attributeName = (String)attibuteMap.get("ATTRIB_COLUMN_NAME");
                    final String displayName = (String)attibuteMap.get("ATTRIB_DISP_NAME");
                    // For a folder-permission removal done through group removal, the "applied by"
                    // header is changed to "reverted by". The change is written into the shared
                    // column map, so the caller and all later rows see the new header.
                    if (attributeName.equals("WF_EDIT_ACTION_NAME") && prop.get("WF_EDIT_ACTION_ID").equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP) && displayName.equals("admp.workflow.view_request.fsm.applied_by")) {
                        attibuteMap.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.reverted_by");
                    }
                    final Integer attributeIdd = (Integer)attibuteMap.get("ATTRIB_ID");
                    if (prop.get(attributeName) != null) {
                        Object obj = prop.get(attributeName);
                        if (attributeName.equalsIgnoreCase("MESSAGE")) {
                            obj = CommonUtil.checkAndSanitizeHTML(obj.toString());
                        }
                        resultHash.put(attributeIdd, obj.toString());
                    }
                    // isRelationType is not reset per column. Once a relational column is met in a
                    // row, each later column puts the same placeholder again, which changes
                    // nothing after the first time.
                    if (isRelationType) {
                        multiValueResult.put(prop.get("ROW_ID"), new Hashtable());
                    }
                }
            }
            // ROW_ID is the row identifier and is stored as OBJECT_GUID, so it must be present.
            // The other fields are copied for row actions, and HashMap keeps any null among them.
            resultHash.put("OBJECT_GUID", prop.get("ROW_ID").toString());
            resultHash.put("REQUEST_TABLE_NAME", prop.get("REQUEST_TABLE_NAME"));
            resultHash.put("REQUEST_OBJECT_COLUMN", prop.get("REQUEST_OBJECT_COLUMN"));
            resultHash.put("SUB_CATEGORY", prop.get("SUB_CATEGORY"));
            resultHash.put("ACCOUNT_DOMAIN", prop.get("ACCOUNT_DOMAIN"));
            resultHash.put("IS_EXECUTED", prop.get("IS_EXECUTED"));
            resultHash.put("HAS_MULTIPLE_EDIT_ACTIONS", prop.get("HAS_MULTIPLE_EDIT_ACTIONS"));
            result.add(resultHash);
        }
        return result;
    }

    /**
     * Non-paged variant of the CVC reader over Properties columns. Rows are Hashtables and no
     * MESSAGE sanitizing is applied. Otherwise the header relabelling, placeholders and copied
     * request fields work as in the paged version.
     */
    public static ArrayList getCVCReqMonitorTaskIdResult(final Long reqMonitorTaskId, final Long cvcDataId, final Integer requestStatus, final ArrayList<Properties> showList, final Hashtable multiValueResult, final AdventNetResourceBundle rb) {
        final ArrayList result = new ArrayList();
        final ArrayList<Properties> arrayList = WorkFlowUtil.getCVCPropList(cvcDataId, reqMonitorTaskId, requestStatus, rb);
        for (int i = 0; i < arrayList.size(); ++i) {
            final Properties prop = arrayList.get(i);
            Boolean isRelationType = false;
            final Hashtable resultHash = new Hashtable();
            for (final Properties attibuteMap : showList) {
                final Integer relationalType = (Integer)attibuteMap.get("RELATIONAL_TYPE");
                if (relationalType.equals(1)) {
                    isRelationType = true;
                }
                else {
                    final String attributeName = (String)attibuteMap.get("ATTRIB_COLUMN_NAME");
                    final String displayName = (String)attibuteMap.get("ATTRIB_DISP_NAME");
                    if (attributeName.equals("WF_EDIT_ACTION_NAME") && prop.get("WF_EDIT_ACTION_ID").equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP) && displayName.equals("admp.workflow.view_request.fsm.applied_by")) {
                        attibuteMap.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.reverted_by");
                    }
                    final Integer attributeIdd = (Integer)attibuteMap.get("ATTRIB_ID");
                    if (prop.get(attributeName) != null) {
                        final Object obj = prop.get(attributeName);
                        resultHash.put(attributeIdd, obj.toString());
                    }
                    if (isRelationType) {
                        multiValueResult.put(prop.get("ROW_ID"), new Hashtable());
                    }
                }
            }
            resultHash.put("OBJECT_GUID", prop.get("ROW_ID").toString());
            resultHash.put("REQUEST_TABLE_NAME", prop.get("REQUEST_TABLE_NAME"));
            resultHash.put("REQUEST_OBJECT_COLUMN", prop.get("REQUEST_OBJECT_COLUMN"));
            resultHash.put("SUB_CATEGORY", prop.get("SUB_CATEGORY"));
            resultHash.put("ACCOUNT_DOMAIN", prop.get("ACCOUNT_DOMAIN"));
            resultHash.put("IS_EXECUTED", prop.get("IS_EXECUTED"));
            resultHash.put("HAS_MULTIPLE_EDIT_ACTIONS", prop.get("HAS_MULTIPLE_EDIT_ACTIONS"));
            result.add(resultHash);
        }
        return result;
    }

    /**
     * Convenience overload with no sort column, loginId 1, an empty search and status filter -1.
     */
    public static ArrayList getReqMonitorTaskIdResult(final Long reqMonitorTaskID, final Long requestId, final ArrayList<Properties> showList, final String displayNAuthTable, final Hashtable multiValueResult) {
        return getReqMonitorTaskIdResult(reqMonitorTaskID, requestId, showList, displayNAuthTable, multiValueResult, null, null, 1L, "", -1);
    }

    /**
     * Reads every row of a task, unpaged, into Hashtable rows over Properties columns. Compared
     * with the paged reader it doubles backslashes in the search text, masks attribute 1047 as a
     * password, turns certification codes into text and stores "" for null values. Lockout is
     * stored as an untranslated resource key.
     */
    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids, Integer attributeId, String ascending, Long loginId, String searchText, Integer statusFilter) {
        ArrayList result = new ArrayList();
        AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(loginId);
        // Recommendation data is loaded once before the query, so each row only does a map lookup
        // by its UNIQUE_ID.
        Map<Long,Map<String,Object>>idVsRecommendData=getRecommendationDataForRequestData(reqMonitorTaskID,rb);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String key = null;
            String joinKey = null;
            Hashtable<String,String>usageLocationVsCountryName=new Hashtable<>();
            // Key columns follow the same rules as the paged reader: OBJECT_ID or GROUP_ID for the
            // two named tables, otherwise OBJECT_GUID to the result and UNIQUE_ID to the extra
            // tables.
            if(detailsTableName.equalsIgnoreCase("O365Users")){
            	usageLocationVsCountryName=O365MgmtHandlerUtil.getUsageLocationVsCountryName();            
                key = "OBJECT_ID";
                joinKey = "OBJECT_ID";
            }else if(detailsTableName.equalsIgnoreCase("O365Groups")){
                key = "GROUP_ID";
                joinKey = "GROUP_ID";
            }else if(detailsTableName.equalsIgnoreCase("O365Groups")){
                key = "GROUP_ID";
                joinKey = "GROUP_ID";
            } else {
                key = "OBJECT_GUID";
                joinKey = "UNIQUE_ID";
            }
            Criteria columnSearchCriteria=null;
            Criteria statusFilterCriteria=null;
            boolean isSearch=false;
            String boolSearchText=null;
                if(searchText!=null && !searchText.equals("")){
                	boolSearchText=searchText.equalsIgnoreCase("true")?searchText:searchText.equalsIgnoreCase("false")?searchText:null;
            		// The regular expression matches one backslash and the replacement writes two.
            		// The text a\b becomes a\\b and then *a\\b*, so the backslash is read
            		// literally by the pattern match.
            		searchText=searchText.replaceAll("\\\\","\\\\\\\\");
                	searchText=new StringBuilder("*").append(searchText).append("*").toString();
                    isSearch=true;
                }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "*"));
            ArrayList<String> tableNameList = new ArrayList();
            boolean relationalTypePresent = false;
            boolean isActionNeeded = false;
             for (Properties column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                Integer mapid = (Integer) column.get("ATTRIB_ID");
                // The relational test uses the same two exempt ids as the paged reader, but only
                // sets the flag. The else-if chain keeps it from adding a select column.
                if (relationalType.equals(1) && !mapid.equals(17348)
                && !mapid.equals(17349)) {
                    relationalTypePresent = true;
                }else if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")){
                    query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT")); 
                }else  if (columnName.equals("MESSAGE")||columnName.equals("CERTIFICATION_STATUS")) {
                    if(columnName.equals("CERTIFICATION_STATUS")){
                       query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")));
                       isActionNeeded=true;
                       if(!statusFilter.equals(-1)){
                        statusFilterCriteria=new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")),statusFilter,0);
                       }
                    }else{
                        query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")));
                        if (attributeId != null && mapid != null && mapid.equals(attributeId)) {
                            SortColumn sortcolumn = new SortColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                            query.addSortColumn(sortcolumn);
                        }
                    }
                } else {
                    String tableName = (String) column.get("TABLE_NAME");
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                    ColumnDefinition colDef=tableDef.getColumnDefinitionByName(columnName);
                    if(!tableNameList.contains(tableName) && !tableName.equalsIgnoreCase(detailsTableName)){
                        tableNameList.add(tableName);
                    }
                    query.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
                    if (attributeId != null  && mapid.equals(attributeId)) {
                        SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                        query.addSortColumn(sortcolumn);
                    }
                    Boolean showSearch=Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
                    if(isSearch && showSearch){
                        if(columnSearchCriteria==null){
                            if(!colDef.getDataType().equals("BOOLEAN")){
                                columnSearchCriteria=new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),searchText,2);
                            }else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText != null){
                                columnSearchCriteria=new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),boolSearchText,0);
                            }
                        }else{
                            if(!colDef.getDataType().equals("BOOLEAN")){
                                columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),searchText,2));
                            }else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText != null){
                                columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),boolSearchText,0));
                            }
                        }
                    }
                }
            }
            // The key column is always selected, with no default sort added, unlike the paged
            // reader.
            query.addSelectColumn(Column.getColumn(detailsTableName, key));
                query.addJoin(new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{key}, 2));
            // The mailbox tables are joined through O365Mailboxes on GUID, the same as in the
            // paged reader.
            if(tableNameList.contains("O365ArchiveMailboxes") || tableNameList.contains("O365MailboxSecurityDetails") || tableNameList.contains("O365Mailboxes")){
                    query.addJoin(new Join(Table.getTable(detailsTableName), Table.getTable("O365Mailboxes"), new String[]{"GUID"}, new String[]{"GUID"}, 1));
                    if(tableNameList.contains("O365Mailboxes")){
                        tableNameList.remove("O365Mailboxes");
                      }
                }
            for (String table : tableNameList) {
                Join join = null;     
                if(!table.equalsIgnoreCase("O365MailboxSecurityDetails") && !table.equalsIgnoreCase("O365ArchiveMailboxes")){
                     join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                    query.addJoin(join);
                }else{
                    join = new Join(Table.getTable("O365Mailboxes"), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                    query.addJoin(join);
                }
            }
            if (isActionNeeded) {
                query.addJoin(new Join("ReqMonitorTaskResultDetails",ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"TASK_RESULT_DETAILS_ID"}, 1));
            }
            // Rows start limited to the task, then macro, search and status-filter criteria are
            // added when present.
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
            String macro = null;
            Hashtable hash=WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
            Boolean isMacroBasedTechnician=(Boolean)hash.get("IS_ASSIGNED_BY_MACRO");
            if(isMacroBasedTechnician){
                 macro = (String)hash.get("MACRO");
            }
            // The technician criterion is added only for a macro-assigned technician whose macro
            // has object status. Task-based matching is passed as true here.
            if(macro != null && WFAssigneeMacroHandler.isObjectStatusAvailable(macro,requestId) && isMacroBasedTechnician ){
                Criteria macroCrit=WFAssigneeMacroHandler.getCriteriaForTechnician(macro, requestId, reqMonitorTaskID, loginId, true);
                if(macroCrit != null){
                    criteria=criteria.and(macroCrit);
                }
            }
            if(columnSearchCriteria!=null){
                criteria=criteria.and(columnSearchCriteria);
            }
            if(statusFilter != null){
                criteria=criteria.and(statusFilterCriteria);
            }
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            // The password settings are read once per call and applied to every row.
            boolean hidePassword = PasswordUtil.getHidePasswordValue();
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            while (dataSet.next()) {
                Hashtable licenseVal = new Hashtable();
                Hashtable resultMap = new Hashtable();
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    Properties attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    // Relational attributes only set the flag. Their values are filled later from
                    // multipleValuesSids.
                    if (relationalType.equals(1) && !attributeIdd.equals(17348) && !attributeIdd.equals(17349)) {
                        relationalTypePresent = true;
                    } else
                    {
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        // Lockout is stored as the resource key itself, not translated text.
                        if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")){
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                            if (isLocked) {
                                lockoutStatus = "report.user.account_status.locked";
                            }
                            
                            resultMap.put(attributeIdd, lockoutStatus);
                        }else{
                        if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            // Attribute 1047 is treated as a password. When passwords are not
                            // saved it shows "-". When they are saved and hidden it shows
                            // CommonUtil.getMaskValue(). Otherwise it shows the stored text.
                            if(attributeIdd.intValue() == 1047)
                            {
                                if(savePassword)
                                {
                                    if(hidePassword)
                                    {
                                        resultMap.put(attributeIdd, CommonUtil.getMaskValue());
                                    }
                                    else
                                    {
                                        resultMap.put(attributeIdd, obj.toString());
                                    }
                                }
                                else
                                {
                                    resultMap.put(attributeIdd, "-");
                                }
                            }
                            else{
                                // The country name replaces the location code only when known. In
                                // both cases the value is stored.
                                if(columnName.equals("USAGE_LOCATION")){
                                    String countryName=usageLocationVsCountryName.get(obj.toString());
                                    if(countryName != null){
                                        obj=countryName;
                                    }
                                    resultMap.put(attributeIdd, obj.toString());
                                } 
                                else if(columnName.equals("LICENSE_DETAILS")) {
                                    String val = obj.toString();
                                    // The two license branches never write the row map. License
                                    // names reach the caller only through licenseVal in
                                    // multipleValuesSids. A JSON parse error is printed, and that
                                    // cell is skipped without ending the row.
                                    if(val != null && !val.isEmpty() && !val.equals("-")) {
                                        JSONObject licenseDetails;
                                        ArrayList licenseNames = new ArrayList();
                                        try {
                                            licenseDetails = new JSONObject(val);
                                            Iterator LicenseKeys = licenseDetails.keys();
                                            while (LicenseKeys.hasNext()) {
                                                String licenseName = (String) LicenseKeys.next();
                                                if (!licenseName.isEmpty()) {
                                                    licenseNames.add(licenseName);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if(!licenseNames.isEmpty()) {
                                            licenseVal.put(attributeIdd, licenseNames);
                                        }
                                    } else {
                                        obj = '-';
                                    }
                                } else if(columnName.equals("LICENSE_SERVICE_DETAILS")) {
                                    String val = obj.toString();
                                    // Only enabled service plans with a name are listed, as in the
                                    // paged reader. Empty, "-" or "]" count as no data.
                                    if(val != null && !val.isEmpty() && !val.equals("-") && !val.equals("]")) {
                                        JSONObject planDetails;
                                        ArrayList serviceNames = new ArrayList();
                                        try {
                                            JSONArray serviceDetails = new JSONArray(val);
                                            for (int index = 0; index < serviceDetails.length(); index++) {
                                                planDetails = (JSONObject) serviceDetails.get(index);
                                                String planName = (String) planDetails.get("ServicePlanName");
                                                String capabilityStatus = (String) planDetails.get("CapabilityStatus");
                                                if(!planName.isEmpty() && capabilityStatus.equals("Enabled")) {
                                                    serviceNames.add(planName);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if(!serviceNames.isEmpty()) {
                                            licenseVal.put(attributeIdd, serviceNames);
                                        }
                                    } else {
                                        obj = '-';
                                    }
                                } else if(columnName.equals("CERTIFICATION_STATUS")) {
                                    // The stored code is an index into CERTIFICATION_STATUS_TEXT,
                                    // so code "2" shows element 2 of that array.
                                    resultMap.put(attributeIdd, ACCConstants.CERTIFICATION_STATUS_TEXT[Integer.parseInt(obj.toString())]);
                                } else {
                                    resultMap.put(attributeIdd, obj.toString());
                                }
                            }
                        } else {
                            // Hashtable rejects null values, so a missing value is stored as an
                            // empty string.
                            resultMap.put(attributeIdd, "");
                        }
                        // GUID, recommendation and multi-value bookkeeping run inside the column
                        // loop, once per non-relational column, so they repeat with the same
                        // values for every column.
                        String guid = (String) dataSet.getValue(key);
                        if (guid != null) {
                            resultMap.put("OBJECT_GUID", guid);
                        }
                        Long taskResultId = dataSet.getAsLong("UNIQUE_ID");
                        if(idVsRecommendData.containsKey(taskResultId)){
                            resultMap.put("RECOMMENDED_DATA", idVsRecommendData.get(taskResultId));
                        }
                        if(relationalTypePresent)
                        {
                            multipleValuesSids.put(guid, new Hashtable());
                        }
                        if(!licenseVal.isEmpty()) {
                            multipleValuesSids.put(guid, licenseVal);
                        }
                    }
                    }
                }
               // The row is added even when every column was relational and no GUID was stored.
               result.add(resultMap);            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

     /**
      * Lists objects recorded as removed from a task by REMOVED_GUID_MAP_ID, joined to their
      * details table, keyed by attribute id. Group inputs use ADSMGroupGeneralDetails. Listed
      * cloud-management actions use O365Users, keyed by OBJECT_ID. Other requests use
      * WorkFlowUtil.getDetailsTableName. After reading, multi-valued attributes are filled for the
      * GUIDs collected.
      */
     public static ArrayList getReqMonitorTaskRemovedGuidList(Long removedGuidMappingId, Long requestId,Long requestActionId,int startIndex,int range, Integer attributeId, ArrayList<HashMap> columnList, String ascending, Hashtable multipleValuesSids,boolean isInputGroup) {
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        
        try {
            String tableName=null;   
            String detailsTableName =null;
            if(isInputGroup){
                detailsTableName ="ADSMGroupGeneralDetails";
            }
            else{
                if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(requestActionId)){
                    detailsTableName="O365Users";
                }else{
                    detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
                }
            }
            String detailsTableKey =  "OBJECT_GUID";
            if(detailsTableName.equalsIgnoreCase("O365Users")){
                detailsTableKey =  "OBJECT_ID";
            }
            boolean relationalTypePresent=false;
            ArrayList<String> tableNameList = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUID"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskRemovedGUID", "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, detailsTableKey));
            // Relational and MESSAGE columns are skipped when selecting. MESSAGE is not selected
            // at all, so removed objects never show a message.
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer mapid = (Integer) column.get("ATTRIB_ID");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                if(relationalType.equals(1) ){
                     relationalTypePresent=true;
                    continue;
                }
                if (columnName.equals("MESSAGE")) {
                    continue;
                }
                tableName = (String) column.get("TABLE_NAME");                
                query.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
                if(!tableNameList.contains(tableName) && !tableName.equalsIgnoreCase(detailsTableName)){
                    tableNameList.add(tableName);
                }
            }
            // Removed entries store their object id as OBJECT_GUID, which is matched to the
            // details table's key column. Extra tables are joined from the details table on the
            // same key.
            query.addJoin(new Join("ReqMonitorTaskRemovedGUID", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{detailsTableKey}, 2));
            for (String table : tableNameList) {
                Join join =new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{detailsTableKey}, new String[]{detailsTableKey}, 1);                
                query.addJoin(join);                
            }
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUID", "REMOVED_GUID_MAP_ID"), removedGuidMappingId, 0);            
            query.setCriteria(criteria);
            // startIndex -1 disables paging. Any other value goes to Range together with range.
            if(startIndex != -1){
                 Range range1 = new Range(startIndex, range);
                 query.setRange(range1);
            } 
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap resultMap = new HashMap();
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    if(relationalType.equals(1) ){
                         relationalTypePresent=true;
                    }else{
                    String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    // Only selected, non-null values are stored. GUID registration runs inside the
                    // column loop and so repeats once per column.
                    if (!columnName.equals("MESSAGE") && dataSet.getValue(columnName) != null) {
                        Object obj = dataSet.getValue(columnName);
                        resultMap.put(attributeIdd, obj.toString());
                    }
                    String guid = (String) dataSet.getValue(detailsTableKey);
                    if(guid != null){
                            resultMap.put("OBJECT_GUID", guid);
                    }
                    if(relationalTypePresent)
                    {
                        multipleValuesSids.put(guid, new Hashtable());
                    }
                }
             }
                result.add(resultMap);
            }
            // WFAttributeHandler.getMultipleValues runs after every row is read, so all
            // placeholders in multipleValuesSids exist before it fills them using detailsTableKey.
            WFAttributeHandler.getInstance();
            WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, detailsTableKey,null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    /**
     * Method to get certification task result object details.
     * If this Request Monitor task belongs to the Result flow,
     * the entitlement details are fetched from a different table.
     *
     * @param taskObjectIdMap object id.
     * @param requestId Request Id.
     * @param requestActionId Workflow Action Id.
     * @param isMessageColumnNeeded : Whether result detail table message column needed for query.
     * @param reqMonitorTaskId : Request monitor task Identifier.
     */
    public static ArrayList getReqMonitorTaskAccObjectDetails(Long taskObjectIdMap, Long requestId, Long requestActionId, int startIndex, int range, Integer attributeId,
                                                              ArrayList<HashMap> columnList, String ascending, Hashtable multipleValuesSids, boolean isInputGroup, Criteria globalObjectCriteria, Boolean isMessageColumnNeeded, Long reqMonitorTaskId) {
        // The details table and key come from isInputGroup or the request, and are overridden for
        // cloud revoke actions. Result-flow actions are handed to
        // getReqMonitorTaskAccResultFlowObjectDetails. Other actions read certification object
        // rows for the map id, joined to the details table on OBJECT_UNIQUE_ID.
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String detailsTableName = null;
          if (isInputGroup) {
                detailsTableName = "ADSMGroupGeneralDetails";
            } else {
                detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
            }
            String detailsTableKey = "OBJECT_GUID";
            // A group revoke action reads O365Groups keyed by GROUP_ID. Any other cloud revoke
            // action reads O365Users keyed by OBJECT_ID.
            if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)){
                if(ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)){
                    detailsTableName = "O365Groups";
                    detailsTableKey = "GROUP_ID";
                }else{
                    detailsTableName = "O365Users";
                    detailsTableKey = "OBJECT_ID"; //No I18N
                }
            }

            // here if this request monitor task belongs to result flow than calling different method.
            if(ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(requestActionId)){
                return getReqMonitorTaskAccResultFlowObjectDetails(detailsTableName, detailsTableKey, taskObjectIdMap, startIndex, range, columnList, multipleValuesSids, globalObjectCriteria, isMessageColumnNeeded, reqMonitorTaskId,requestActionId);
            }

            boolean relationalTypePresent = false;
            ArrayList<String> tableNameList = new ArrayList<String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, detailsTableKey));
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                    continue;
                }
                if (!columnName.equals("MESSAGE")) {
                    String tableName = (String) column.get("TABLE_NAME");
                    query.addSelectColumn((Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME"))));
                    // Columns that belong to the certification object table are selected from it
                    // directly and never added to the join list.
                    if (!ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS.equalsIgnoreCase(tableName) && (!tableNameList.contains(tableName)) && (!tableName.equalsIgnoreCase(detailsTableName))) {
                        tableNameList.add(tableName);
                    }
                } else if (columnName.equals("MESSAGE") && isMessageColumnNeeded) {
                    // The message lives in ReqMonitorTaskResultDetails, so that table is joined
                    // and the rows are limited to reqMonitorTaskId further down.
                    tableNameList.add("ReqMonitorTaskResultDetails"); //No I18N
                    query.addSelectColumn((Column.getColumn("ReqMonitorTaskResultDetails", columnName))); //No I18N
                }
            }

            // Certification object rows link to the details table through OBJECT_UNIQUE_ID, and
            // each extra table is joined from the details table on the same key.
            query.addJoin(new Join(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, detailsTableName, new String[]{"OBJECT_UNIQUE_ID"}, new String[]{detailsTableKey}, 2));
            for (String table : tableNameList) {
                Join join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{detailsTableKey}, new String[]{detailsTableKey}, 1);
                query.addJoin(join);
            }
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "TASK_OBJECT_ID_MAP"), taskObjectIdMap, 0);

            // A global search or filter criterion is combined with AND in front of the map id
            // condition.
            if(globalObjectCriteria != null){
                criteria = globalObjectCriteria.and(criteria);
            }

            if (isMessageColumnNeeded) {
                criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)); //No I18N
            }
            query.setCriteria(criteria);
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            // As elsewhere, GUID registration repeats for every non-relational column in a row.
            while (dataSet.next()) {
                HashMap resultMap = new HashMap();
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    if (relationalType.equals(1)) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                         if (!columnName.equals("MESSAGE") && dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultMap.put(attributeIdd, obj.toString());
                        } else if (columnName.equals("MESSAGE") && isMessageColumnNeeded) { //No I18N
                             // With the message column in use, its value is stored whenever the
                             // column is reached.
                             Object obj = dataSet.getValue(columnName);
                             resultMap.put(attributeIdd, obj.toString());
                         }
                        String guid = (String) dataSet.getValue(detailsTableKey);
                        if (guid != null) {
                            resultMap.put("OBJECT_GUID", guid);
                        }
                        if (relationalTypePresent) {
                            multipleValuesSids.put(guid, new Hashtable());
                        }
                    }

                }
                result.add(resultMap);
            }
            // Multi-valued attributes are filled after the loop, once every GUID placeholder is
            // present.
            WFAttributeHandler.getInstance();
            WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, detailsTableKey,null);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    /**
     * Method to get certification result flow task result object details.
     *
     * @param detailsTableName : AD details table.
     * @param detailTablekey : Which referenced to ReqMonitorAccTaskResult Object id column.
     * @param taskObjectIdMap : Object Id Map.
     * @param startIndex :The range start value.
     * @param range : Number of rows in the range.
     * @param columnList : Requested Column list.
     * @param multipleValuesSids : multi valued resourec.
     * @param globalObjectCriteria :Global search and filter column and values.
     * @param isMessageColumnNeeded : Whether result detail table message column needed for query.
     * @param reqMonitorTaskId : Request monitor task Identifier.
     * @param requestActionId : Workflow Action Id.
     * @return ArrayList : Request Monitor task result entitlement detail.
     */
    public static ArrayList getReqMonitorTaskAccResultFlowObjectDetails(String detailsTableName, String detailTablekey, Long taskObjectIdMap,
                                                                        int startIndex, int range, ArrayList<HashMap> columnList,Hashtable multipleValuesSids,Criteria globalObjectCriteria,Boolean isMessageColumnNeeded,Long reqMonitorTaskId,Long requestActionId){
        // Works in two steps. The certification object rows of the map id give the entitlement
        // unique ids. The result-flow result table is then read for this task, limited to those
        // ids and joined to the details table. Row values come either from columns or from the
        // ENTITLEMENT_DETAILS JSON, and each row ends with a changed-access value under 1101455.
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            // First we are getting entitlement unique Id.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS,"OBJECT_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS,"CERTIFIED_OBJECT_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS,"TASK_OBJECT_ID_MAP"),taskObjectIdMap,0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS);
            ArrayList<Long> uniqIds = new ArrayList<Long>();
            // Each OBJECT_UNIQUE_ID is read as text and parsed, so a value stored as "42" becomes
            // 42L in the id list.
            while(iterator.hasNext()){
                Row row = iterator.next();
                Object val = row.get("OBJECT_UNIQUE_ID");
                uniqIds.add(Long.parseLong(val.toString()));
            }

            boolean relationalTypePresent = false;
            ArrayList<String> tableNameList = new ArrayList<String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, detailTablekey));
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                // ATTRIB_DATA_TYPE defaults to 1 when absent. Type 2 attributes are read from the
                // entitlement JSON, not from a column.
                Integer attribDataType = column.containsKey("ATTRIB_DATA_TYPE") ? (Integer) column.get("ATTRIB_DATA_TYPE") : 1;
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                    continue;
                }
                // JSON typed attributes, message and comments are not read from the joined tables
                if (attribDataType.equals(2) || (columnName.equals("MESSAGE") || columnName.equals("COMMENTS"))) {
                    continue;
                }
                String tableName = (String) column.get("TABLE_NAME");
                query.addSelectColumn((Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME"))));
                if (!ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE.equalsIgnoreCase(tableName) && (!tableNameList.contains(tableName)) && (!tableName.equalsIgnoreCase(detailsTableName))) {
                    tableNameList.add(tableName);
                }
            }


            // The result table's object-id column, named by ACCConstants.OBJECT_ID, links to the
            // details table's key.
            query.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{detailTablekey}, 2));
            for (String table : tableNameList) {
                Join join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{detailTablekey}, new String[]{detailTablekey}, 1);
                query.addJoin(join);
            }
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            // UNIQUE_ID must be one of the ids collected above, and the task id condition is
            // combined with it.
            criteria= criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"),uniqIds.toArray(), 8));
            if(globalObjectCriteria != null){
                criteria = globalObjectCriteria.and(criteria);
            }
            query.setCriteria(criteria);
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()){
                HashMap resultMap = new HashMap();
                // Every row's ENTITLEMENT_DETAILS must be JSON object text. A parse error ends the
                // loop through the catch, and the rows built so far are returned.
                JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    if (relationalType.equals(1)) {
                        relationalTypePresent = true;
                    }else{
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                        Integer attribDataType = attibuteMap.containsKey("ATTRIB_DATA_TYPE") ? (Integer) attibuteMap.get("ATTRIB_DATA_TYPE") : 1;
                        if (attribDataType.equals(2)) {
                            // optString gives an empty string for a key the JSON does not have, so
                            // JSON attributes always produce a value.
                            resultMap.put(attributeIdd, entitlementDetails.optString(columnName));
                        } else if (!columnName.equals("MESSAGE") && !columnName.equalsIgnoreCase("COMMENTS") && dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultMap.put(attributeIdd, obj.toString());
                        } else if (columnName.equals("MESSAGE") && isMessageColumnNeeded) { //No I18N
                            // In this table the message is stored as STATUS_MESSAGE. A null
                            // message is left out.
                            Object obj = dataSet.getValue("STATUS_MESSAGE"); //No I18N
                            if (obj != null) {
                                resultMap.put(attributeIdd, obj.toString());
                            }
                        }
                        String guid = (String) dataSet.getValue(detailTablekey);
                        if (guid != null) {
                            resultMap.put("OBJECT_GUID", guid);
                        }
                        if (relationalTypePresent) {
                            multipleValuesSids.put(guid, new Hashtable());
                        }
                    }
                }
                // The changed access defaults to RESOURCE_ID. Role actions use ROLE_NAME from the
                // JSON, or "" when absent. Application actions use APPLICATION_NAME through
                // getString, which throws when the key is missing.
                String modifiedAccessValue = dataSet.getAsString(ACCConstants.RESOURCE_ID);
                if(requestActionId.equals(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) ){
                    modifiedAccessValue = entitlementDetails.optString("ROLE_NAME", ""); //No I18N
                }else if(requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) ){
                    modifiedAccessValue = entitlementDetails.getString("APPLICATION_NAME"); //No I18N
                }
                resultMap.put(1101455, modifiedAccessValue);
                result.add(resultMap);
            }
            WFAttributeHandler.getInstance();
            WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, detailTablekey,null);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    /**
     * Method to get the history of revoked resources of users in certification Result Flow.
     * The names of the revoked resources are collected for each object unique id.
     *
     * @return JSONObject : History of revoked resources for selected records
     */
    public static JSONObject getRevokedResourcesHistory(Long taskObjectIdMap, Criteria criteria) {
        // Groups revoked resource names by entitlement unique id. Rows (u1, A), (u1, B) and (u2,
        // C) give {"u1":["A","B"],"u2":["C"]}. An extra criteria argument further narrows the
        // rows.
        JSONObject certifiedSourceHistory = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        Criteria crit = null;

        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS));
            // Input rows link to certification object rows through CERTIFIED_OBJECT_ID, which
            // supplies the unique id each name is grouped under.
            selectQuery.addJoin(new Join(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS, ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, new String[]{"CERTIFIED_OBJECT_ID"}, new String[]{"CERTIFIED_OBJECT_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "OBJECT_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS, "NAME"));
            crit = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "TASK_OBJECT_ID_MAP"), taskObjectIdMap, 0);

            if(criteria != null){
                crit = crit.and(criteria);
            }

            selectQuery.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery,connection);
            while(dataSet.next()){
                String uniqId = dataSet.getAsString("OBJECT_UNIQUE_ID"); //No i18N
                // optJSONArray returns null for an id not seen yet, so a new array is started. For
                // a known id the same array is extended and put back.
                JSONArray resourceList = certifiedSourceHistory.optJSONArray(uniqId);
                if(resourceList == null){
                    resourceList = new JSONArray();
                }

                resourceList.put(dataSet.getAsString("NAME"));
                certifiedSourceHistory.put(uniqId ,resourceList);
            }
        }catch (Exception e){
            e.printStackTrace();

        }finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return  certifiedSourceHistory;
    }

    /**
     * Builds result rows for the removed CVC entries, keyed by the attribute ids of the given columns.
     */
    public static ArrayList getReqMonitorTaskCVCRemovedGuidList(ArrayList uniqueIdList, Long requestId, ArrayList<HashMap> columnList, AdventNetResourceBundle rb) {
        // Turns removed CVC entries into row maps keyed by attribute id. The request's
        // sub-category decides how WorkFlowUtil builds the entry properties. Only columns with
        // non-null values are stored, and no OBJECT_GUID is added.
        ArrayList result = new ArrayList();
        Integer subCategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
        ArrayList<Properties> resultProps = WorkFlowUtil.getRemovedCVCPropList(uniqueIdList, subCategoryId, rb);
        for (Properties resultProp : resultProps) {
            HashMap resultMap = new HashMap();
            for (int i = 0; columnList != null && i < columnList.size(); i++) {
                HashMap attibuteMap = columnList.get(i);
                String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                if (resultProp.get(columnName) != null) {
                    Object obj = resultProp.get(columnName);
                    resultMap.put(attributeIdd, obj.toString());
                }
            }
            result.add(resultMap);
        }
        return result;
    }

    /**
     * Method to get History of actions modified during certification.
     */
    public static ArrayList getReqMonitorTaskCVCEditActionModfiedist(Hashtable<Long,Properties> editActionModProps, Long requestId, ArrayList<HashMap> columnList, AdventNetResourceBundle rb) {
        // Builds a history row per modified CVC entry. editActionModProps maps each entry's ROW_ID
        // to its old and new actions. The column list is first rewritten to split the edit-action
        // column into old and new columns. Those two cells show the translated action text, and
        // the escaped action values go under OLD_VALUE and NEW_VALUE.
        ArrayList result = new ArrayList();
        Integer subCategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
        ArrayList<Long> uniqueIdList = new ArrayList<Long>();
        uniqueIdList.addAll(editActionModProps.keySet());
        ArrayList<Properties> resultProps = WorkFlowUtil.getEditActionModifiedCVCPropList(uniqueIdList, subCategoryId, rb);
        // This changes the caller's columnList, so the old and new columns exist before rows are
        // filled and stay in the list afterwards.
        getEditActionHistoryColumns(columnList, rb);
        for (Properties resultProp : resultProps) {
            HashMap resultMap = new HashMap();
            Long uniqueId = (Long)resultProp.get("ROW_ID");
            for (int i = 0; columnList != null && i < columnList.size(); i++) {
                HashMap attibuteMap = columnList.get(i);
                String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                // The old cell looks up OLD_ACTION among the row edit actions and shows its
                // REQUEST_ROW_TEXT through the bundle. An entry with no change record shows "".
                if(columnName.equals("WF_EDIT_ACTION_NAME_OLD")) { //No I18N
                    String value = "";
                    Properties changesProp = editActionModProps.get(uniqueId);
                    if(changesProp != null){
                        Long actionId = (Long)changesProp.get("OLD_ACTION");
                        // The old value is HTML-escaped before it is stored, because it is free
                        // text shown next to the action name.
                        String actionValue = EscapeUtil.htmlEscape((String)changesProp.get("OLD_ACTION_VALUE")); //No I18N
                        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), actionId, 0);
                        ArrayList<Hashtable> editActions = WorkFlowUtil.getResultRowEditActions(c);
                        if(editActions.get(0) != null){
                            Hashtable action = editActions.get(0);
                            String reqRowText = rb.getString((String)action.get("REQUEST_ROW_TEXT"));
                            value = value + reqRowText;
                            if(actionValue !=null){
                                resultMap.put("OLD_VALUE",actionValue); //No I18N
                            }
                        }
                    }
                    // The attribute id here is one of the ids given to the split columns, 50501
                    // for old and 50502 for new.
                    resultMap.put(attributeIdd, value);
                }else if(columnName.equals("WF_EDIT_ACTION_NAME_NEW")){ //No I18N
                    String value = "";
                    Properties changesProp = editActionModProps.get(uniqueId);
                    if(changesProp != null){
                        Long actionId = (Long)changesProp.get("NEW_ACTION");
                        // The new cell mirrors the old one, using NEW_ACTION and NEW_ACTION_VALUE.
                        String actionValue = EscapeUtil.htmlEscape((String)changesProp.get("NEW_ACTION_VALUE")); //No I18N

                        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), actionId, 0);
                        ArrayList<Hashtable> editActions = WorkFlowUtil.getResultRowEditActions(c);
                        if(editActions.get(0) != null){
                            Hashtable action = editActions.get(0);
                            String reqRowText = rb.getString((String)action.get("REQUEST_ROW_TEXT"));
                            value = value + reqRowText;
                            if(actionValue !=null){
                                resultMap.put("NEW_VALUE",actionValue); //No I18N
                            }
                        }
                    }
                    resultMap.put(attributeIdd, value);
                }else if(resultProp.get(columnName) != null){
                    Object obj = resultProp.get(columnName);
                    resultMap.put(attributeIdd, obj.toString());
                }
            }
            result.add(resultMap);
        }
        return result;
    }

	/**
	 * Replaces the first WF_EDIT_ACTION_NAME column with two shallow copies: one named
	 * WF_EDIT_ACTION_NAME_OLD with id 50501, one named _NEW with id 50502. Both are appended at
	 * the end. [A, WF_EDIT_ACTION_NAME, B] becomes [A, B, OLD, NEW].
	 */
	private static void getEditActionHistoryColumns(ArrayList<HashMap> columnList, AdventNetResourceBundle rb) {
		// The loop runs over a clone, so removing from and adding to the real list does not
		// disturb the iteration.
		for (HashMap columnMap : (ArrayList<HashMap>) columnList.clone()) {
			String columnName = (String) columnMap.get("ATTRIB_COLUMN_NAME");
			if (!columnName.equals("WF_EDIT_ACTION_NAME")) {
				continue;
			}

			HashMap oldValueColumn = (HashMap) columnMap.clone();
			HashMap newValueColumn = (HashMap) columnMap.clone();

			oldValueColumn.put("ATTRIB_ID", 50501);
			newValueColumn.put("ATTRIB_ID", 50502);

			String columnDispName = (String) columnMap.get("ATTRIB_DISP_NAME");

			// An "applied by" header gets matching old and new "applied by" keys. Any other header
			// gets the generic old-value and new-value keys.
			if (columnDispName.equals("admp.workflow.view_request.fsm.applied_by")) {
				oldValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.applied_by_old");
				newValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.applied_by_new");
			} else {
				oldValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.workflow_result.text.old_val");
				newValueColumn.put("ATTRIB_DISP_NAME", "admp.workflow.workflow_result.text.new_val");
			}

			oldValueColumn.put("ATTRIB_COLUMN_NAME", "WF_EDIT_ACTION_NAME_OLD");
			newValueColumn.put("ATTRIB_COLUMN_NAME", "WF_EDIT_ACTION_NAME_NEW");

			columnList.remove(columnMap);
			columnList.add(oldValueColumn);
			columnList.add(newValueColumn);
			// Only the first matching column is split. Any later WF_EDIT_ACTION_NAME column stays
			// as it was.
			break;
		}
	}

    /**
     * Counts all ADSMWorkFlowResult rows of a request with count(*) through DBUtil.getCount.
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
    	// Counts every row of the task, with no extra criterion.
    	return getViewReqMonitorTaskCount(reqMonitorTaskId, null);
	}

    public static Integer getViewReqMonitorTaskCount(Long reqMonitorTaskId, Criteria crit) {
    	// The task's action picks the table to count. Result-flow certification actions count the
    	// ACC result table. The CSV NTFS-permission action counts naming rows of the task's user
    	// creation id. Everything else counts ReqMonitorTaskResultDetails. The extra criterion is
    	// applied only in the first and last cases.
    	Long requestActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
    	Integer count = 0;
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
    		// For the CSV action the count comes from ADSMAUNamingAttributes, the same table that
    		// decides the rows listed for that task.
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
     * Counts a task's failed results: rows whose IS_SUCCESS is false, counted over UNIQUE_ID.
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
     * Counts what a given viewer may see of a task. The admin login sees the whole count. Others
     * may have their own object excluded. For a macro-assigned technician with object status, the
     * count is the size of that technician's object set instead. On an exception it returns null.
     */
    public static Integer getViewReqMonitorTaskCount(Long requestId, Long reqMonitorTaskId, Long loginId, boolean preventSelfCert) {
    	if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
    		return getViewReqMonitorTaskCount(reqMonitorTaskId);
    	}
    	try {
	    	Criteria criteria = null;
	    	// With self-certification prevented, rows whose OBJECT_GUID equals the viewer's GUID
	    	// are excluded. An empty GUID adds no criterion.
	    	if(preventSelfCert) {
				String guid = HelpdeskUtil.getGUIDFromLoginId(loginId);
				if(!guid.isEmpty()) {
					criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, QueryConstants.NOT_EQUAL);
				}
	    	}
			// A zero count returns at once, without loading the macro assignment.
			int count = getViewReqMonitorTaskCount(reqMonitorTaskId, criteria);
			if(count == 0) {
				return count;
			}
			
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			if (isMacroBasedTechnician) {
				String macro = (String) macroHash.get("MACRO");
				// The technician's object hash replaces the database count, and a null hash gives
				// 0.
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
     * Counts distinct requests matching the list view's filter. The list criteria may refer to the
     * detail, technician-mapping and workflow-history tables, so those are joined. The left joins
     * can repeat a request once per mapping or history row, and distinct keeps each request
     * counted once.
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
			
			// A null criteria from the controller leaves the query unfiltered, so every request is
			// counted.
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

    /**
     * Paged overload that keeps the defaults of the short form and passes the page bounds through
     * in the order the full version expects.
     */
    public static List listRequests(int startIndex, int toIndex, String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb) {
    	return listRequests(startIndex, toIndex, selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, false, null, false, false, null);
    }

    public static List listRequests(int startIndex, int toIndex, String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long [] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode){
    	return listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, startIndex, toIndex);
    }

    /**
     * Unpaged overload: no exact match, no action ids, no column names, no request join and no
     * request mode.
     */
    public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb){
    	return listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, false, null, false, false, null);
    }

    /**
     * Passing -1 and 0 as the page bounds asks the controller for every row.
     */
    public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long [] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode){
    	return listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, -1, 0);
    }

    public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long [] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode, int startIndex, int toIndex){
    	// The work is done by WFRequestListViewController.listRequests. A new empty Properties
    	// object is passed as its last argument.
    	ArrayList result = WFRequestListViewController.listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, startIndex, toIndex, new Properties());
    	return result;
    }

	/**
	 * Builds dashboard counts for a login. "MyRequest" holds distinct request counts under list
	 * filters 1, 4, 5 and 6 for admins, requesters and self-requesters. "AssignedRequest" holds
	 * counts under filters 13, 14 and 15, each only for the matching board the user has enabled.
	 * Users without those roles get zeros for the first set.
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
		
			// Non-admin users with board 3 or 4 need workflow history joined for their filters.
			// The join is added once, and the same query is reused for all four counts.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (boardIds.contains(3L) || boardIds.contains(4L))) {
				query.addJoin(new Join(ADSMRequests, ADSMRequestWorkflowDetails, new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
			}
			
			// setCriteria replaces the previous filter, so each count reuses the query with only
			// its own criteria. A null criteria leaves that count at 0.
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
		// Each assigned count is computed only when the matching board is enabled for the user.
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
		// Assigned counts need the technician mapping table. Workflow history is joined too for
		// non-admins on the approver or executor board, or when failed-request editing is enabled.
		assignedReqQuery.addJoin(new Join(ADSMRequests, "WFRequestVsTechnicianMapping", new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, Join.LEFT_JOIN));
		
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
		
		// The assigned total is the sum of the three counts, not a separate query: 2, 3 and 1 give
		// 6.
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
     * Reports whether loginId appears as "loginId" in any Properties entry of the list. Login id 1
     * is accepted before the list is looked at, and a null list gives false.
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
     * Returns FULL_NAME for a login by joining AaaUser to AaaLogin. When nothing is found or the
     * lookup fails, it returns the unknown resource key.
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

    /**
     * Returns the VARIABLE and VALUE pairs stored for one request-action details row, one map per
     * input row. It returns an empty list when there are none.
     */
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

    /**
     * To get Input Details of Request.
     *
     * @param requestId
     *
     * @return
     */
    public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
        // Lists a request's actions from the details table inner-joined with action details. For
        // each action row it runs a separate ADSMWorkFlowActions query for the action's name and
        // class, and loads that action's inputs. A request with many actions therefore costs one
        // extra query per action.
        ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
        Connection connection = null;
        RelationalAPI relAPI = null;
        DataSet dataSet = null;
        try {
            // relational Access
            relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            // Selecting all Request Details from Request Table
            SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMRequestDetails));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(ADSMRequestDetails, ADSMRequestActionDetails, new String[] { "REQUEST_ID" },
                    new String[] { "REQUEST_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn(ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap singleAction = new HashMap();
                Long requestActionId = (Long) dataSet.getValue("REQUEST_ACTION");
                singleAction.put("REQUEST_ACTION", requestActionId);
                SelectQuery q = new SelectQueryImpl(Table.getTable(ADSMWorkFlowActions));
                q.addSelectColumn(Column.getColumn(null, "*"));
                Criteria c = new Criteria(Column.getColumn(ADSMWorkFlowActions, "WF_ACTION_ID"), requestActionId, QueryConstants.EQUAL);
                q.setCriteria(c);
                DataObject dObj = DataAccess.get(q);
                if (!dObj.isEmpty()) {
                    singleAction.put("WF_ACTION_NAME", dObj.getFirstValue(ADSMWorkFlowActions, "WF_ACTION_NAME"));
                    singleAction.put("CLASS_NAME", dObj.getFirstValue(ADSMWorkFlowActions, "CLASS_NAME"));
                }

                // RADetails_ID ties the action row to its input rows in ADSMRequestActionInputs.
                Long RADetailsId = (Long) dataSet.getValue("RADetails_ID");
                ArrayList<HashMap> multipleInputs = getMultipleInputs(RADetailsId);
                singleAction.put("MultipleInputs", multipleInputs);
                multipleActions.add(singleAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // The whole action list, inputs included, is logged at INFO.
        out.log(Level.INFO, " Request Id :"+requestId+" Input details :"+multipleActions);

        return multipleActions;
    }

    /**
     * To modify Request Workflow.
     *
     * @param requestId
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static boolean modifyRequestWorkflow(Long requestId, Long loginId, String comment, Integer wFStatusId, Integer statusId) {
        // Loads the request's basic details into a new WFViewRequest built with the login's
        // bundle, then runs the shared update path.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        WFViewRequest wfViewRequest = new WFViewRequest(rb);
        wfViewRequest.setRequestId(requestId);
        wfViewRequest.updateWFViewRequestBasicDetails();
        return modifyRequestWorkflow(wfViewRequest, loginId, comment, wFStatusId, statusId);
    }

     /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static boolean modifyRequestWorkflow(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId) {
        // A missing isModified entry counts as not modified.
        Hashtable hash = modifyRequestWorkflowWithCount( wfViewRequest,  loginId, comment,  wFStatusId,  statusId);
        return (hash.get("isModified") != null ? (Boolean)hash.get("isModified"): false);
    }

    /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId) {
    	// Delegates with resend turned off.
    	return modifyRequestWorkflowWithCount( wfViewRequest,  loginId, comment,  wFStatusId,  statusId,Boolean.FALSE);
    }

    /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId, boolean isResendRequest) {
    	// Delegates with the SLA-change flag off, so the history row names the login as the
    	// modifier.
    	return modifyRequestWorkflowWithCount( wfViewRequest,  loginId, comment,  wFStatusId,  statusId,isResendRequest,Boolean.FALSE);
    }

    /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId, boolean isResendRequest, boolean isChangedBySla) {
        // Moves a request's workflow forward. It finds the rule element being acted on, works out
        // the new process count and status (through the macro handler for macro-assigned
        // technicians), updates ADSMRequests, and appends a history row. It then tidies macro
        // tasks and the SLA mapping, and reruns rules after a rejection is undone. The returned
        // hash carries isModified, isWFStatusChanged and ruleId.
        Hashtable hash = new Hashtable();
        try {
            Long ruleId = wfViewRequest.getWfRuleId();
            Long wFProcessedCount = wfViewRequest.getwFProcessedCount();
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            Integer status = wfViewRequest.getWorkflowStatus();
            // Task-based management applies when the request mode is the access-certification
            // mode. It is passed to every macro handler call below.
            boolean isTaskBasedMgmt = wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
            boolean gotAllMacroCount = false;
            Boolean isRejected = Boolean.FALSE;
            // The caller's status is kept because wFStatusId can be replaced on the macro reject
            // path. The history row and the rule rerun check need the original value.
            Integer initialWFStatus = wFStatusId;

            // this is for create request.
            if(wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED)){
                // A create action starts the rule lookup from the created status, not from the
                // request's stored status.
                status  = WorkFlowUtil.WORKFLOW_STATUS_CREATED;
            }

            // currentWorkFlow is the rule element after the current status at the current process
            // count, that is, the step this action completes.
            Integer currentWorkFlow = businessWorkflowRule.getNextElement(status, wFProcessedCount);

            // Resending a created request keeps it on the created element, so the rule starts from
            // the beginning.
            if(isResendRequest && status.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED)){
                currentWorkFlow = WorkFlowUtil.WORKFLOW_STATUS_CREATED ;
            }

            // The element count is how many actions the current step needs. Missing means 0.
            Long actualWFPrcessCount = businessWorkflowRule.getWFElementCount(currentWorkFlow);

            if(actualWFPrcessCount == null){
                actualWFPrcessCount= 0L;
            }

            // return the hash of macro label and flag for macro based assignment of tech
            Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(wfViewRequest.getRequestId(), loginId);
            Boolean isMacroBasedTechnician = (Boolean)macroHash.get("IS_ASSIGNED_BY_MACRO");
            String macro =null;
            // Without macro assignment, one more action is counted locally and the macro comes
            // from the rule's current step. With it, the macro label comes from the hash and the
            // count comes from the handler below.
            if(!isMacroBasedTechnician){
                wFProcessedCount=  wFProcessedCount + 1L;
                macro  = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long)currentWorkFlow);
            }
            else{ // this is for macro assignment of Approval Groups
                macro =  (String)macroHash.get("MACRO");
            }

            Long modifiedTime = System.currentTimeMillis();
            Persistence per = CommonUtil.getPersistence();
            // All column changes build up in one update on the request row, run once by per.update
            // further down.
            UpdateQuery s = new UpdateQueryImpl(ADSMRequests);
            Criteria c = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), wfViewRequest.getRequestId(), QueryConstants.EQUAL);
            s.setCriteria(c);

            // Read as written, the branch is taken for a rejection when the request is not
            // macro-assigned, or for a cancel, close or expiry whatever the assignment. These end
            // the step, so the process count is reset to 0.
            if(!isMacroBasedTechnician && (wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_REJECTED) ==0 ) ||
                    wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CANCELED) ==0 ||
                    wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CLOSED)==0  ||
                            // for expired request, so that it will update the process count to 0
                    wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_EXPIRED)==0 ){
                // Closing is not written as a workflow status here. Only the process count is
                // reset. For access-certification requests, each task's individual statuses are
                // deleted.
                if(wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_REJECTED) ==0 || wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CANCELED) ==0
                        || wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_EXPIRED)==0){
                    s.setUpdateColumn("WORKFLOW_STATUS", wFStatusId);
                    wfViewRequest.setWorkflowStatus(wFStatusId);
                    wfViewRequest.setWfStatusText(getWFStatusText(wFStatusId));
                    if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                     for (WFTaskSet wfTaskSet : wfViewRequest.instantTaskSetList ) {
                       for(WFTask wfTask:wfTaskSet.admpTaskList){
                     WFAccessCertificationHandler.deleteIndividualStatus(wfTask.reqMonitorTaskId,new ArrayList<String>());
                       }
                     }
                   }
                }
                // Every terminal case resets the count and reports the workflow status as changed.
                wFProcessedCount = 0L;
                s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                hash.put("isWFStatusChanged",true);
            }
            else{ // This is to update workflow
                Boolean isUpdateStatus = Boolean.TRUE;
                // A macro rejection asks the handler for the completed count. -1 means the request
                // is rejected outright. A count equal to the current one leaves the status alone.
                // Any other count is adopted, and the status is recomputed from the rule at that
                // count.
                if(isMacroBasedTechnician && (wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_REJECTED)==0) ){
                    Integer completedCount =  WFAssigneeMacroHandler.reject(wfViewRequest.getRequestId(), macro, loginId,isTaskBasedMgmt);
                    // gotAllMacroCount is true only when the handler returns 1, and it is used
                    // below to choose the next status.
                    gotAllMacroCount =   completedCount.intValue() ==1;
                    if(!completedCount.equals(-1)){
                        if(wFProcessedCount.equals((long)completedCount)){
                            isUpdateStatus = Boolean.FALSE;
                        }
                        else{
                            wFProcessedCount = (long)completedCount;
                            wFStatusId= businessWorkflowRule.getNextElement(wfViewRequest.getWorkflowStatus(), wFProcessedCount);
                        }

                    }
                    else{
                        // An outright rejection resets the count and marks the status as changed.
                        // isRejected then keeps the count rules below from running.
                        isRejected=Boolean.TRUE;
                        wFProcessedCount = 0L;
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                        hash.put("isWFStatusChanged",true);

                    }
                    //It is not rejected
                }
                else if(isMacroBasedTechnician  && !wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)){
                    // A macro approval, for any status but committed, works the same way: an
                    // unchanged completed count leaves the status alone, and a new count is
                    // adopted.
                    Integer completedCount =  WFAssigneeMacroHandler.approve(wfViewRequest.getRequestId(), macro, loginId,isTaskBasedMgmt);
                    gotAllMacroCount =   completedCount.intValue() ==1;
                    // to check whether the completed count has changed
                    if(wFProcessedCount.equals((long)completedCount)){
                        isUpdateStatus=Boolean.FALSE;
                    }
                    else{
                        wFProcessedCount= (long)completedCount.intValue();
                    }
                }

                // The view request object gets the same status as the row, so callers see the
                // stored state without reloading.
                if(isUpdateStatus){
                    s.setUpdateColumn("WORKFLOW_STATUS", wFStatusId);
                    wfViewRequest.setWorkflowStatus(wFStatusId);
                    wfViewRequest.setWfStatusText(getWFStatusText(wFStatusId));
                }

                if(!isRejected){
                    // Count rules: with 3 actions needed and 2 done, 2 is stored and the status
                    // counts as unchanged. Once the count reaches the needed number, it is reset
                    // to 0 and the status counts as changed, so the next step starts fresh.
                    if(actualWFPrcessCount > wFProcessedCount){
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                        hash.put("isWFStatusChanged", false);
                    }
                    // WF_PROCESS COUNT cannot exceed actual Process Count.
                    else if(actualWFPrcessCount.compareTo(wFProcessedCount) != 0 && actualWFPrcessCount >= wFProcessedCount && (wfViewRequest.getWorkflowStatus().compareTo(wFStatusId) ==0 || wfViewRequest.getWorkflowStatus().compareTo((Integer)WFRuleConstants.WORKFLOW_STATUS_CREATED)==0)){
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                        hash.put("isWFStatusChanged", false);
                    }
                    else {
                        // Resetting both the local value and the column keeps the view object and
                        // the row in step.
                        wFProcessedCount = 0L;
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", 0L);
                        hash.put("isWFStatusChanged", true);
                    }
                }
            }
            // The view object takes the final count, which may have been reset above.
            wfViewRequest.setwFProcessedCount(wFProcessedCount);

            // Request status is changed only when the caller passes one. null leaves it as it is.
            if(statusId != null){
                s.setUpdateColumn("STATUS", statusId);
                wfViewRequest.setRequestStatus(statusId);
            }
            s.setUpdateColumn("MODIFIED_TIME", modifiedTime);
            Integer nextWFStatusID;
            // A macro-assigned request whose count is back at 0 without the full completion flag
            // stays on the current step. Otherwise the next status comes from the rule after
            // wFStatusId at the new count.
            if(isMacroBasedTechnician && wFProcessedCount.equals(0L) && !gotAllMacroCount){
                nextWFStatusID = currentWorkFlow ;
            }
            else{
                nextWFStatusID = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId()).getNextElement(wFStatusId, wFProcessedCount);
            }

            // to retain old NEXT_WORKFLOW_STATUS
            if(nextWFStatusID.equals(0) && wfViewRequest.getNextWorkflowStatus() != null){
                // When the rule has no next step, a positive stored next status is kept as its
                // negative, so 5 becomes -5. A zero or negative stored value leaves the column
                // untouched.
                if(wfViewRequest.getNextWorkflowStatus() > 0){
                    s.setUpdateColumn("NEXT_WORKFLOW_STATUS", (-1 * wfViewRequest.getNextWorkflowStatus()));
                }
            }
            else{
               s.setUpdateColumn("NEXT_WORKFLOW_STATUS", nextWFStatusID);
            }

            // A committed request also records when it finished.
            if(wFStatusId.compareTo((Integer)WFRuleConstants.WORKFLOW_STATUS_COMMITED)==0){
                s.setUpdateColumn("COMPLETED_TIME", modifiedTime);
            }

            // The request row is updated before the history row is added. A failure adding history
            // leaves the request already updated.
            per.update(s);
            // SLA-driven changes record the SLA resource key as the modifier name instead of a
            // person's name.
            String loginName = isChangedBySla ? "admp.workflow.view_request.wf_status.status_changed_by_sla" : WorkFlowUtil.getFullName(loginId);
            DataObject dataObj = per.constructDataObject();
            Row newRow = new Row("ADSMRequestWorkflowDetails");
            newRow.set("REQUEST_ID", wfViewRequest.getRequestId());
            newRow.set("MODIFIER", loginId);
            newRow.set("MODIFIER_NAME", loginName);
            // History keeps the status the caller asked for, and MODIFIED_STATUS keeps the rule
            // element the action completed.
            newRow.set("WORKFLOW_STATUS", initialWFStatus);
            newRow.set("MODIFIED_STATUS", currentWorkFlow);
            newRow.set("MODIFIED_TIME",modifiedTime);
            newRow.set("COMMENTS",comment);
            // The retry count is copied from the request. A create action, meaning a resubmission,
            // increments it, so 2 becomes 3.
            Integer retryCount = WorkFlowUtil.getRequestRetryCount(wfViewRequest.getRequestId());
            if(wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CREATED)==0){
            	retryCount++;
            }
            newRow.set("RETRY_COUNT", retryCount);
            dataObj.addRow(newRow);
            per.add(dataObj);

            hash.put("ruleId", ruleId);
            // Macro tidy-up runs only when the step changed and a macro applies.
            if((Boolean)hash.get("isWFStatusChanged") && macro != null){
                // For task-based certification that is not a rejection, tasks whose macro
                // validated count is -1 are deleted from the request.
                if(isTaskBasedMgmt && !wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED)){
                    ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(wfViewRequest.getRequestId());
                    for(Long reqMonitorTaskId : reqMonitorTaskIds){
                        WFAssigneeMacro wfAssigneeMacro = WFAssigneeMacroHandler.getWFTaskAssigneeMacro(macro, wfViewRequest.getRequestId(), reqMonitorTaskId);
                        if(wfAssigneeMacro != null){
                            Integer count = wfAssigneeMacro.getMacroValidatedCount();
                            if(count.equals(-1)){
                                // to delete the task of the request
                                WFAssigneeMacroUtil.deleteWFTask(reqMonitorTaskId, wfViewRequest.getRequestId());
                            }
                        }
                    }
                }
                // A rejection clears the macro's tasks and marks the request as rejected by all
                // technicians.
                if(wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED)){
                    WFAssigneeMacroHandler.clearTask(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    wfViewRequest.setIsRejectedByAllTech(true);
                }
                else{
                    // Otherwise rejected objects are removed, and the macro of the following step
                    // is compared. If it is the same macro, only the statuses are cleared, so the
                    // same technicians act again. If it differs and a next step exists, the tasks
                    // are cleared.
                    WFAssigneeMacroHandler.removeRejectedObjects(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    Integer nextWorkFlow = businessWorkflowRule.getNextElement(currentWorkFlow);
                    String nextStatusmacro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long)nextWorkFlow);
                    // to update the task to current task Approved tech if task(Workflow)is not changing.
                    if(nextStatusmacro !=null && macro.equals(nextStatusmacro)){
                        WFAssigneeMacroHandler.clearStatus(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    }
                    // otherwise, if there is a next Workflow, removing all the task for request .
                    else if(!nextWorkFlow.equals(0)){
                        WFAssigneeMacroHandler.clearTask(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    }
                }
            }
            // to update request mapping in case of workflow change based on approval group.
            else if(macro != null){
                // we need to make older technician as to approve the task.
                WFAssigneeMacroHandler.updateRequestVsTechnicianMapping(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
            }
            else if((Boolean)hash.get("isWFStatusChanged") && wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED)){
                wfViewRequest.setIsRejectedByAllTech(true);
            }

            // The SLA mapping is dropped when the request was rejected, or when its status was set
            // to anything other than open.
            if(isRejected || (statusId != null &&  !statusId.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN))){
                WFSlaHandler.removeExistingRequestSlaMapping(wfViewRequest.getRequestId());
            }

            // If wFStatus is changed and initialWFStatus is reject and current Status is not rejected
            if((Boolean)hash.get("isWFStatusChanged") && initialWFStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) && !isRejected){
               // Undoing a rejection reruns the assigning rules on a separate thread. The loop
               // polls every 100 ms until the thread ends, so the caller sees the rules' results
               // when this method returns.
               WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, wfViewRequest.getRequestId(), wfViewRequest.rb, loginId,wfViewRequest.getWfRuleId());
               ruleExecutor.start();
               while(ruleExecutor.isAlive()){
                   Thread.sleep(100);
               }
            }
        } catch (Exception e) {
            // Any exception reports isModified false. Updates made before the failure are not
            // undone here.
            e.printStackTrace();
            hash.put("isModified", false);
            return hash;
        }
        hash.put("isModified", true);
        return hash;
    }

    /**
     * Stamps the request's MODIFIED_TIME with the current time. A DataAccessException is printed
     * and not passed on.
     */
    public static void updateWFModifiedTime(Long requestId){
        try {
            UpdateQuery s = new UpdateQueryImpl(ADSMRequests);
            Criteria c = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            s.setCriteria(c);
            s.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(s);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the request STATUS and stamps COMPLETED_TIME with the current time. It returns false
     * only when the update throws a DataAccessException.
     */
    public static boolean updateWFStatus(Long requestId, Integer statusId){
        boolean isSuccess = true;
        try {
            UpdateQuery s = new UpdateQueryImpl(ADSMRequests);
            Criteria c = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            s.setCriteria(c);
            s.setUpdateColumn("STATUS", statusId);
            s.setUpdateColumn("COMPLETED_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(s);
        } catch (DataAccessException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Unsorted export of a request's results.
     */
    public static ArrayList getRequestResultToExport(Long requestId, ArrayList<Properties> attributeList, Hashtable multipleValuesSids) {
        return getRequestResultToExport(requestId, attributeList, multipleValuesSids, null, null);
    }

    /**
     * Exports a request's ADSMWorkFlowResult rows with each attribute's table joined on
     * OBJECT_GUID. Each row is a Hashtable keyed by attribute id, with OBJECT_GUID and MESSAGE
     * added. Missing values become "-". The result is null if the method fails before the list is
     * made.
     */
    public static ArrayList getRequestResultToExport(Long requestId, ArrayList<Properties> attributeList, Hashtable multipleValuesSids, Integer attributeId, String ascending) {
        String baseTableName = "ADSMWorkFlowResult";
        Connection connection = null;
        ArrayList resultList = null;
        DataSet dataSet = null;

        try {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);

            ArrayList tableNames = new ArrayList();
            Properties attributeProperties = null;
            boolean relationalTypePresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                attributeProperties = attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                Integer mapid = (Integer) attributeProperties.get("ATTRIB_ID");
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                } else {
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                    selectColumnList.add(column);

                    // Only the attribute whose ATTRIB_ID equals attributeId sorts the export. A
                    // null attributeId leaves it unsorted.
                    if (attributeId != null && (mapid != null && mapid.equals(attributeId))) {
                        SortColumn sortcolumn = new SortColumn(Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue());
                        query.addSortColumn(sortcolumn);
                    }
                    if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        tableNames.add(table);
                    }
                }
            }
            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                Join join = new Join(baseTable, Table.getTable(table), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                query.addJoin(join);
            }
            // The attribute columns are added first, followed by OBJECT_GUID and MESSAGE. The
            // positional reads below depend on this order.
            query.addSelectColumns(selectColumnList);
            query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(baseTableName, "MESSAGE"));
            Criteria generationCriteria = new Criteria(Column.getColumn(baseTableName, "REQUEST_ID"), requestId, 0);
            query.setCriteria(generationCriteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            resultList = new ArrayList();
            while (dataSet.next()) {
                Hashtable resultTable = new Hashtable();
                for (int i = 0; i < attributeList.size(); i++) {
                    attributeProperties = attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.equals(1)) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeIdd = (Integer) attributeProperties.get("ATTRIB_ID");
                        if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultTable.put(attributeIdd, obj != null ? obj.toString() : "");
                        } else {
                            resultTable.put(attributeIdd, "-");
                        }
                    }
                }
                // GUID and message follow the attribute columns in the select list
                String guid = (String) dataSet.getValue(selectColumnList.size() + 1);
                // With three attribute columns, the GUID is read at position 4 and the message at
                // position 5.
                String message = (String) dataSet.getValue(selectColumnList.size() + 2);
                if (guid != null) {
                    resultTable.put("OBJECT_GUID", guid);
                }
                if (message != null) {
                    resultTable.put("MESSAGE", message);
                }
                resultList.add(resultTable);
            }
            // The whole export list is logged at INFO.
            out.log(Level.INFO, "LIST : " + resultList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * Describes the tasks of a policy-raised request. The automation behind the request leads to
     * its policy through ADSMAutomationPolicyMapping. Each task of the request's task set then
     * gets the policy's text and title and its own inputs. The loop uses the policy, so it needs
     * that mapping to exist.
     */
    public static ArrayList<HashMap> getPolicyDetailsFromRequest(Long requestId, AdventNetResourceBundle rb) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            AutomationPolicy policy = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToRequestMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAutoRequests");
                Long automationId = (Long) row.get("AUTOMATION_ID");
                DataObject policyDO = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0));
                if (!policyDO.isEmpty()) {
                    Row policyRow = policyDO.getRow("ADSMAutomationPolicyMapping");
                    Long autoPolicyId = (Long) policyRow.get("AUTO_POLICY_ID");
                    policy = new AutomationPolicy(autoPolicyId, rb);
                }
            }
            HashMap singleAction = null;
            List<HashMap> multipleInputs = new ArrayList<HashMap>();
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            // AutomationUtil loads the request's task sets and tasks in one data object. Only the
            // first task set row's tasks are listed.
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Row taskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet");
            Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
            Iterator it = dataObject.getRows("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0));
            while (it.hasNext()) {
                singleAction = new HashMap<String, Object>();
                Row reqMonitorTaskRow = (Row) it.next();
                singleAction.put("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                singleAction.put("WF_ACTION_NAME", policy.toString(rb));
                singleAction.put("WF_ACTION_TITLE", rb.getString(policy.getPolicyName()));
                // TaskInputsUtil reads each task's inputs from the same data object, so no further
                // queries run.
                multipleInputs = TaskInputsUtil.getMultipleInputs(((Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID")), dataObject);
                singleAction.put("MultipleInputs", multipleInputs);
                requestInputActions.add(singleAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Appends the action details of every task set of the request to one list.
     * TaskInputsUtil.getRequestActionDetails adds to the list passed to it.
     */
    public static ArrayList<HashMap> getTaskAndInputDetails(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Same as getTaskAndInputDetails, limited to task sets whose execution status is yet-to-commit
     * or committed.
     */
    public static ArrayList<HashMap> getExecutedTaskDetails(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Integer[]{WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, WorkFlowUtil.TASKSET_SCHEDULER_COMMITED}, 8));
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Lists the task sets that are still started, each with a time summary from its schedule so
     * the pending run time can be shown.
     */
    public static ArrayList<HashMap> getYetExecutedTaskDetails(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0));
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            String timeSummary = null;
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                Long scheduleId = (Long) taskSetRow.get("SCHEDULE_ID");
                timeSummary = AutomationUtil.getTimeSummaryForTimeBasedTask(scheduleId);
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, timeSummary);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Same query and assembly as getYetExecutedTaskDetails, for the CVC view.
     */
    public static ArrayList<HashMap> getYetExecutedTaskDetailsForCVC(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0));
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            String timeSummary = null;
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                Long scheduleId = (Long) taskSetRow.get("SCHEDULE_ID");
                timeSummary = AutomationUtil.getTimeSummaryForTimeBasedTask(scheduleId);
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, timeSummary);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Keeps only those GUIDs from guidList that lie in the domains and OUs loginId may act on. For
     * each domain it builds a domain criterion combined with an OU criterion, and joins the
     * domains with OR. Domains d1 and d2 give (DOMAIN d1 and OU scope 1) or (DOMAIN d2 and OU
     * scope 2). An empty domain array leaves only the GUID membership condition.
     */
    public static ArrayList getAuthorizedGUIDsList(Long loginId, ArrayList guidList, String tableName, Object[] domainList) {
        ArrayList authorizedGUIDsList = new ArrayList();
        try {
            Object[] guidListArray = guidList.toArray();
            String objectGuid = "OBJECT_GUID";

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            // ADSMAUNamingAttributes is queried without UNIQUE_ID, which is added only for other
            // tables.
            if (!tableName.equalsIgnoreCase("ADSMAUNamingAttributes")) {
                query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            }
            Criteria finalCriteria = null;
            Criteria ouCrit = null;
            for (int indx = 0; indx < domainList.length; indx++) {
                ArrayList authorizedOUList = new ArrayList();
                Criteria criteria1 = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (String) domainList[indx], 0);
                authorizedOUList.addAll(WFRequesterUtil.getOUListDN((String) domainList[indx], loginId));
                Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu((String) domainList[indx], loginId);
                // When child OUs are excluded the object's OU must equal one in the list.
                // Otherwise an ends-with match on the OU's DN also lets in objects in child OUs.
                if (isExcludeChildOu) {
                    ouCrit = OUUtil.getOUCriteriaWithEquals(tableName, authorizedOUList, false);
                } else {
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName, authorizedOUList, true);
                }
                if (ouCrit != null) {
                    criteria1 = criteria1.and(ouCrit);
                }
                if (finalCriteria != null) {
                    finalCriteria = (finalCriteria.or(criteria1));
                } else {
                    finalCriteria = criteria1;
                }
            }

            // The OU scope is combined with the GUID condition, so only listed GUIDs can come
            // back.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guidListArray, 8);
            if (finalCriteria != null) {
                criteria = criteria.and(finalCriteria);
            }
            query.setCriteria(criteria);

            DataObject dataObject = DataAccess.get(query);
            Iterator itr = dataObject.getRows(tableName);
            while (itr.hasNext()) {
                Row guidRow = (Row) itr.next();
                authorizedGUIDsList.add((String) guidRow.get("OBJECT_GUID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return authorizedGUIDsList;
    }

    /**
     * Loads the whole filtered request list and cuts out one page in memory. REQUEST_COUNT holds
     * the total, not the page size.
     */
    public static JSONObject getAllRequests(int startIndex, int toIndex, String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long[] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode) {
        JSONObject result = new JSONObject();
        try {
            List requestsList = null;
            ArrayList totalRequestList = listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode);
            result.put("REQUEST_COUNT", totalRequestList.size());
            // A start index of -1 or a page start past the total returns everything; a page end
            // past the total is cut at the last row, so the short last page is returned.
            if (startIndex == -1 || (totalRequestList.size() < startIndex)) {
                requestsList = totalRequestList;
            } else {
                // startIndex is 1-based and toIndex inclusive. Start 11 and end 20 over 15 rows
                // give subList(10, 15), the last five.
                requestsList = totalRequestList.subList(startIndex - 1, Math.min(toIndex, totalRequestList.size()));
            }
            result.put("REQUEST_LIST", JSONUtil.convertToJSONArray(requestsList));
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Keeps one audit row per assignee for a request's workflow status. A missing row is inserted
     * with the current time as ASSIGNED_TIME, and an existing row keeps its time. Rows for logins
     * no longer listed are then deleted. Only DataAccessException is caught, so a LOGIN_ID that
     * does not parse is passed to the caller.
     */
    public static void updateAssigneeAudit(ArrayList<Properties> assignTolist, Long requestId, Integer statusId) {
        try {
            Long loginId = null;
            Long[] assignToIds = new Long[assignTolist.size()];
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestAssigneeAudit"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            for (int i = 0; i < assignTolist.size(); i++) {
                Properties props = assignTolist.get(i);
                // LOGIN_ID is stored as a string in each Properties entry and is parsed here.
                loginId = Long.parseLong((String) props.get("LOGIN_ID"));
                assignToIds[i] = loginId;
                Criteria crit = new Criteria(Column.getColumn("WFRequestAssigneeAudit", "REQUEST_ID"), requestId, 0);
                crit = crit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "WORKFLOW_STATUS"), statusId, 0));
                crit = crit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "LOGIN_ID"), loginId, 0));
                query.setCriteria(crit);

                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Row row = null;
                HashMap<String, Object> sidList = new HashMap<>();
                if (dataObj.isEmpty()) {
                    row = new Row("WFRequestAssigneeAudit");
                    row.set("REQUEST_ID", requestId);
                    row.set("WORKFLOW_STATUS", statusId);
                    row.set("LOGIN_ID", loginId);
                    row.set("ASSIGNED_TIME", System.currentTimeMillis());
                    dataObj.addRow(row);
                }
                // update on the data object stores a newly added row and leaves an existing one as
                // it was.
                CommonUtil.getPersistence().update(dataObj);

            }
            // Remove audit rows of assignees that are no longer in the list
            Criteria deleteCrit = new Criteria(Column.getColumn("WFRequestAssigneeAudit", "REQUEST_ID"), requestId, 0);
            deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "WORKFLOW_STATUS"), statusId, 0));
            // The delete matches request and status together with LOGIN_ID against the list of
            // current assignees.
            deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "LOGIN_ID"), assignToIds, 9));
            DataAccess.delete(deleteCrit);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Lists a page of certification results for a task from the ACC result table, joined to the
	 * object details table and to each resource table. It applies search, status filter,
	 * self-certification exclusion for non-admins, the macro technician criterion and a domain
	 * filter for role details. JSON-typed attributes come from ENTITLEMENT_DETAILS. Exceptions
	 * print only their message to standard output.
	 */
	public static ArrayList getACCReqMonitorTaskIdResult(Long reqMonitorTaskID,Long requestId,int startIndex,int range,Integer sortAttribId,ArrayList<HashMap> columnList,String ascending,String detailsTableName,Hashtable multipleValuesSids,Long loginId,String searchText, boolean preventSelfCertification, String statusFilter, String domainName) 
	{

		ArrayList<HashMap<Object, String>> result = new ArrayList<HashMap<Object, String>>();
		DataSet dataSet = null;
		Connection connection = null;
		try{

			String key = "OBJECT_GUID";
			if(detailsTableName.equalsIgnoreCase("O365Users")) {
				key = "OBJECT_ID";
			}
			else if(detailsTableName.equalsIgnoreCase("O365Groups")) {
				key = "GROUP_ID";
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
			boolean isSearch = false;
			if(searchText != null && !searchText.equals(""))
			{	
				// Backslashes are doubled before the text is wrapped in "*", so a\b is searched as
				// *a\\b*.
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				isSearch = true;
			}
			Criteria columnSearchCriteria = null;
			ArrayList<String> tableLists = new ArrayList<String>();
			ArrayList<String> columnNames = new ArrayList<String>();
			for(int index=0 ; index < columnList.size() ; index++){
				HashMap column = columnList.get(index);
				String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
				Integer relationalType =(Integer) column.get("RELATIONAL_TYPE");
				// ATTRIB_DATA_TYPE defaults to 1. Type 2 attributes, certification status and
				// message are not selected as columns.
				Integer attribDataType = (Integer) (column.containsKey("ATTRIB_DATA_TYPE") ? column.get("ATTRIB_DATA_TYPE") : 1);
				Integer mapid = (Integer)column.get("ATTRIB_ID");
				String tableName = (String)column.get("TABLE_NAME");

				if(!attribDataType.equals(2) && !"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) { 				
					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					tableDef.getColumnDefinitionByName(columnName);

					if(!tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE))    // only details table's column is selected(except Unique id)
					{
						// A column name already selected from another table is aliased as table,
						// underscore, name, so "NAME" from table T becomes "T_NAME". The alias is
						// stored in the column map so the row loop reads the right value.
						if(columnNames.contains(columnName)) {
							String columnAlias = tableName.concat("_").concat(columnName);
							selectQuery.addSelectColumn(Column.getColumn(tableName, columnName,columnAlias));
							column.put("ATTRIB_COLUMN_ALIAS", columnAlias);
						}
						else {
							selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
							columnNames.add(columnName);
						}

						if(!tableName.equalsIgnoreCase(detailsTableName) && !tableLists.contains(tableName)) {
							tableLists.add(tableName);
						}
					}
					// The chosen sort column is followed by the result table's UNIQUE_ID in the
					// same direction, which keeps paging stable when sort values repeat.
					if(sortAttribId!=null && mapid.equals(sortAttribId)){

						List sortColumns = new ArrayList();						
						sortColumns.add(new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue()));
						sortColumns.add(new SortColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), Boolean.valueOf(ascending).booleanValue()));
						selectQuery.addSortColumns(sortColumns);
					}

					Boolean showSearch = Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
					if(isSearch && showSearch){
						if(columnSearchCriteria == null){
							columnSearchCriteria =new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2);				
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2));
						}
					}
				}
			}
			
			// Each resource table is linked from the result row's RESOURCE_ID to the table's
			// OBJECT_ID.
			for(String tableName : tableLists) {
				selectQuery.addJoin(new Join(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE), Table.getTable(tableName), new String[]{"RESOURCE_ID"}, new String[]{"OBJECT_ID"}, 2));
			}

			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);

			selectQuery.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{key}, 2));

			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));	

			// Rows start limited to the task. Search, status, self-certification, macro and domain
			// conditions are then added where they apply.
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskID,0);
			if(columnSearchCriteria != null){
				criteria = criteria.and(columnSearchCriteria);
			}
			if(statusFilter != null && !statusFilter.equals("-1")){
				criteria=criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), statusFilter,  0));
			}
			// Self-certification is not applied to the admin login.
			if(preventSelfCertification && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){  
				Criteria preventSelfCrit = WFRequestUtil.getPreventSelfCertifyCriteria(detailsTableName ,loginId ,true);
				if(preventSelfCrit != null)
				{
					criteria = criteria.and(preventSelfCrit);				
				}
			}
			if(isMacroBasedTechnician){
				criteria = criteria.and(WFAssigneeMacroHandler.getCriteriaForTechnician((String) macroHash.get("MACRO"), requestId, reqMonitorTaskID, loginId, isTaskBasedMgmt));
			}
			// When role details are joined and a domain is given, rows are limited to that
			// domain's WAAD_DOMAIN_ID from DomainInfoCache. domainName must not be null here.
			if(tableLists.contains("ADSMWAADO365RoleDetails") && !domainName.isEmpty()) {
				Long o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "WAAD_DOMAIN_ID"), o365AccountId, 0));
			}
			selectQuery.setCriteria(criteria);
			// A range is always set, so the caller must pass real paging values.
			selectQuery.setRange(new Range(startIndex, range));				

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			while(dataSet.next()){
				HashMap<Object,String> resultRow = new HashMap<Object,String>(); 
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
				for(HashMap columns : columnList)
				{		
					// The alias stored during column selection takes priority, so duplicate column
					// names are read from the right table.
					String columnName  = columns.containsKey("ATTRIB_COLUMN_ALIAS") ? (String)columns.get("ATTRIB_COLUMN_ALIAS") :(String) columns.get("ATTRIB_COLUMN_NAME");

					if(!"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) {

						Integer attributeId = (Integer) columns.get("ATTRIB_ID");
						Integer attribDataType = (Integer) (columns.containsKey("ATTRIB_DATA_TYPE") ? columns.get("ATTRIB_DATA_TYPE") : 1);
						if(attribDataType.equals(2)) {              // Column details in Json
							resultRow.put(attributeId, entitlementDetails.optString(columnName));
						}
						else {
							resultRow.put(attributeId, dataSet.getAsString(columnName));
						}
					}
				}
				// Certification status and status message go under attribute ids 1101455 and
				// 1101454. The result row's UNIQUE_ID becomes OBJECT_GUID and the object id
				// becomes uniqId.
				resultRow.put(1101455, dataSet.getAsString(ACCConstants.CERTIFICATION_STATUS));
				resultRow.put(1101454, dataSet.getAsString("STATUS_MESSAGE"));

				resultRow.put("OBJECT_GUID", dataSet.getAsString("UNIQUE_ID"));
				resultRow.put("uniqId", dataSet.getAsString(ACCConstants.OBJECT_ID));

				result.add(resultRow);
			}

		}
		catch(Exception e) {
			System.out.println("Exception occurs : "+ e.getMessage());

		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);			
		}
		return result;		
	}

	/**
	 * Export form of getACCReqMonitorTaskIdResult. It is unpaged, with no column aliases and no
	 * self-certification exclusion, and takes the status filter as an Integer where -1 means none.
	 * Rows are Hashtables, so missing values become "" and the certification code becomes its
	 * text.
	 */
	public static ArrayList getACCReqMonitorTaskIdExportResult( Long reqMonitorTaskID, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids,Integer attributeId,String ascending,Long loginId,String searchText, Integer statusFilter) {


		ArrayList result = new ArrayList();
		DataSet dataSet = null;
		Connection connection = null;
		try{

			String key = "OBJECT_GUID";
			if(detailsTableName.equalsIgnoreCase("O365Users")) {
				key = "OBJECT_ID";
			}
			else if(detailsTableName.equalsIgnoreCase("O365Groups")) {
				key = "GROUP_ID";
			}
			
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE)) ;
			boolean isSearch = false;
			if(searchText != null && !searchText.equals(""))
			{	
				// The same backslash doubling and wildcard wrapping as the paged ACC reader.
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				isSearch = true;
			}
			Criteria columnSearchCriteria = null;
			ArrayList<String> tableLists = new ArrayList<String>();

			for(int index=0 ; index < columnList.size() ; index++){
				Properties column = columnList.get(index);
				String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
				Integer relationalType =(Integer) column.get("RELATIONAL_TYPE");
				Integer mapid = (Integer)column.get("ATTRIB_ID");
				String tableName = (String)column.get("TABLE_NAME");
				Integer attribDataType = (Integer) (column.containsKey("ATTRIB_DATA_TYPE") ? column.get("ATTRIB_DATA_TYPE") : 1);

				
				if(!attribDataType.equals(2) && !"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) { 				

					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					tableDef.getColumnDefinitionByName(columnName);

					if(!tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE))    // only details table's column is selected(except Unique id)
					{
						selectQuery.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
						if(!tableName.equalsIgnoreCase(detailsTableName) && !tableLists.contains(tableName)) {
							tableLists.add(tableName);
						}
					}
					if(attributeId!=null && mapid.equals(attributeId)){
						SortColumn sortcolumn=new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue());
						selectQuery.addSortColumn(sortcolumn);
					}

					Boolean showSearch = Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
					if(isSearch && showSearch){
						if(columnSearchCriteria == null){
							columnSearchCriteria =new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2);				
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2));
						}
					}
				}
			}
			
			// Resource tables are joined on RESOURCE_ID to OBJECT_ID, then the details table on
			// the configured key.
			for(String tableName : tableLists) {
				selectQuery.addJoin(new Join(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE), Table.getTable(tableName), new String[]{"RESOURCE_ID"}, new String[]{"OBJECT_ID"}, 2));
			}
			selectQuery.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{key}, 2));

			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));

			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
			if(columnSearchCriteria != null){
				criteria = criteria.and(columnSearchCriteria);
			}
			// statusFilter must not be null here, and -1 skips the filter.
			if(!statusFilter.equals(-1)){
				criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), statusFilter,  0));
			}
			if(isMacroBasedTechnician){
				criteria = criteria.and(WFAssigneeMacroHandler.getCriteriaForTechnician((String) macroHash.get("MACRO"), requestId, reqMonitorTaskID, loginId, isTaskBasedMgmt));
			}
			selectQuery.setCriteria(criteria);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			while(dataSet.next())
			{
				Hashtable resultMap = new Hashtable();
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
				for(Properties columns : columnList)
				{
					String columnName  = (String) columns.get("ATTRIB_COLUMN_NAME");

					if(!"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) {

						Integer attribId = (Integer)columns.get("ATTRIB_ID");
						Integer attribDataType = (Integer) (columns.containsKey("ATTRIB_DATA_TYPE") ? columns.get("ATTRIB_DATA_TYPE") : 1);
						if(attribDataType.equals(2)) {              // Column details in Json
							resultMap.put(attribId, entitlementDetails.optString(columnName));
						}
						else{
							resultMap.put(attribId,Optional.ofNullable(dataSet.getAsString(columnName)).orElse("")); // Hashtable does not accept null values
						}							
					}

				}

				// The integer code indexes CERTIFICATION_STATUS_TEXT, so code 2 is stored as
				// element 2 of that array.
				resultMap.put(1101455, ACCConstants.CERTIFICATION_STATUS_TEXT[dataSet.getInt(ACCConstants.CERTIFICATION_STATUS)]);
				resultMap.put(1101454, Optional.ofNullable(dataSet.getAsString("STATUS_MESSAGE")).orElse(""));

				resultMap.put("OBJECT_GUID", dataSet.getAsString("UNIQUE_ID"));
				resultMap.put("uniqId", dataSet.getAsString(ACCConstants.OBJECT_ID));

				result.add(resultMap);
			}

		}
		catch(Exception e){
			System.out.println("Exception occurs : "+ e.getMessage());

		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);			
		}
		return result;		
	}

	/**
	 * Groups access suggestions of a task by TASK_RESULT_DETAILS_ID into one entry each, holding a
	 * header resource name, a subline, the recommended action and a summary per resource. Later
	 * rows for the same id merge by action: the same action adds its resource to the summary, a
	 * revoke replaces a non-revoke entry, and an existing revoke entry is kept against other
	 * actions.
	 */
	public static Map<Long, Map<String, Object>> getRecommendationDataForRequestData(Long reqMonitorTaskId, AdventNetResourceBundle rb) {
		Map<Long, Map<String, Object>> recommendedData = new HashMap();

		try {
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorAccessSuggestion", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorAccessSuggestion", criteria);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorAccessSuggestion");

			while(iterator.hasNext()) {
				Row row = iterator.next();
				Long taskResultDetailsId = (Long) row.getLong("TASK_RESULT_DETAILS_ID");
				// getOrDefault returns a fresh map for an unseen id without storing it, so an
				// empty map means this is the id's first row.
				Map<String, Object> detailData = recommendedData.getOrDefault(taskResultDetailsId,new HashMap());

				JSONObject summary = new JSONObject(row.getString("RECOMMENDED_SUMMARY"));
				// Each RECOMMENDED_SUMMARY holds one object keyed by the resource name, and its
				// first key is taken as the resource.
				String resName = summary.keys().next();

				if(detailData.isEmpty()) {
					// The summary keys come from ClusterHandler, and the first one becomes the
					// subline text shown under the header.
					JSONArray suggestionSummaryData = ClusterHandler.getSuggestionSummaryKeys(summary.getJSONObject(resName), rb);
					summary = new JSONObject().put(resName, suggestionSummaryData);

					detailData.put("HEADER_TEXT_RESOURCE_NAME", resName);
					detailData.put("SUBLINE_TEXT", suggestionSummaryData.get(0));
					detailData.put("RECOMMENDED_ACTION", row.get("RECOMMENDED_ACTION"));
					detailData.put("RECOMMENDED_SUMMARY", summary);

					recommendedData.put(taskResultDetailsId, detailData);
				}else {
					// The new row's action decides whether it is ignored, merged into the existing
					// summary or replaces the entry.
					Integer recommendedAction = (Integer) row.getInt("RECOMMENDED_ACTION");
					Integer existingRecommendedAction = (Integer) detailData.get("RECOMMENDED_ACTION");
					if(existingRecommendedAction != recommendedAction && existingRecommendedAction.equals(ACCConstants.REVOKED_STATUS)) {
						//Do nothing here
					}else if(existingRecommendedAction.equals(recommendedAction)) {
						//Need to add Summary data to RECOMMENDED_SUMMARY JSONObject
						JSONObject recommendedSummary = (JSONObject) detailData.get("RECOMMENDED_SUMMARY");
						// Rows for id 7 with the same action on resources R1 and R2 give one
						// summary holding both R1 and R2.
						JSONArray suggestionSummaryData = ClusterHandler.getSuggestionSummaryKeys(summary.getJSONObject(resName), rb);
						recommendedSummary.put(resName, suggestionSummaryData);
						detailData.put("RECOMMENDED_SUMMARY", recommendedSummary);

						recommendedData.put(taskResultDetailsId, detailData);
					}else if(recommendedAction.equals(ACCConstants.REVOKED_STATUS)) {
						// A revoke row replaces the entry with its own header, action and a
						// one-resource summary.
						JSONArray suggestionSummaryData = ClusterHandler.getSuggestionSummaryKeys(summary.getJSONObject(resName), rb);
						summary = new JSONObject().put(resName, suggestionSummaryData);

						detailData.put("HEADER_TEXT_RESOURCE_NAME", resName);
						detailData.put("SUBLINE_TEXT", suggestionSummaryData.get(0));
						detailData.put("RECOMMENDED_ACTION", recommendedAction);
						detailData.put("RECOMMENDED_SUMMARY", summary);

						recommendedData.put(taskResultDetailsId, detailData);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recommendedData;
	}
}
