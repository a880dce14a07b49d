package com.calvodex.o365.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The automations (O365Automations) and their runs (O365AutomationHistory, one row per
 * AUTOMATION_EXECUTION_ID).
 */
public class AutomationUtil {

	/** The history row of the automation run; null when there is none. */
	public static Row getAutomationHistoryRow(Long automationExecutionId) throws DataAccessException {
		DataObject history = CommonUtil.getPersistenceLite().get("O365AutomationHistory", new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecutionId, 0));
		return history.isEmpty() ? null : history.getFirstRow("O365AutomationHistory");
	}

	/** Turns every automation off (ENABLED false), so scheduled runs skip them. */
	public static void disableAutomations() throws DataAccessException {
		com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl("O365Automations");
		updateQuery.setUpdateColumn("ENABLED", Boolean.FALSE);
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/** The automation with its task or policy, flow and data source, as one JSON (see getAutomationTask). */
	public static JSONObject getAutomationTaskById(Long automationId) throws Exception {
		return getAutomationTask(new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, 0));
	}

	/** The automation run by the scheduler schedule scheduleId. */
	public static JSONObject getAutomationTaskByScheduleId(Long scheduleId) throws Exception {
		return getAutomationTask(new Criteria(Column.getColumn("O365Automations", "SCHEDULE_ID"), scheduleId, 0));
	}

	/** The automation whose run (O365AutomationHistory) started the flow execution. */
	public static JSONObject getAutomationTaskByFlowExecutionId(Long flowExecutionId) throws Exception {
		DataObject history = CommonUtil.getPersistenceLite().get("O365AutomationHistory", new Criteria(Column.getColumn("O365AutomationHistory", "FLOW_EXECUTION_ID"), flowExecutionId, 0));
		return getAutomationTaskById((Long) history.getFirstRow("O365AutomationHistory").get("AUTOMATION_ID"));
	}

	/**
	 * The columns of the automation row, of its single task (O365AutomationVsTasks) or its policy
	 * (O365AutomationVsPolicy, O365AutomationPolicies with the policy's ENABLED as POLICY_ENABLED,
	 * ADSFlowDetails), and of its data source link (O365AutomationVsDatasource).
	 */
	private static JSONObject getAutomationTask(Criteria criteria) throws Exception {
		DataObject automation = CommonUtil.getPersistenceLite().get("O365Automations", criteria);
		Row automationRow = automation.getFirstRow("O365Automations");
		Long automationId = (Long) automationRow.get("AUTOMATION_ID");
		JSONObject task = new JSONObject();
		Criteria byAutomation = new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_ID"), automationId, 0);
		DataObject policy = CommonUtil.getPersistenceLite().get("O365AutomationVsPolicy", byAutomation);
		if (!policy.isEmpty()) {
			Long policyId = (Long) policy.getFirstRow("O365AutomationVsPolicy").get("AUTOMATION_POLICY_ID");
			DataObject policyDetails = CommonUtil.getPersistenceLite().get("O365AutomationPolicies", new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), policyId, 0));
			if (!policyDetails.isEmpty()) {
				Row policyRow = policyDetails.getFirstRow("O365AutomationPolicies");
				putColumns(policyRow, task);
				if (policyRow.get("ENABLED") != null) {
					task.put("POLICY_ENABLED", policyRow.get("ENABLED"));
				}
				DataObject flow = CommonUtil.getPersistenceLite().get("ADSFlowDetails", new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), policyRow.get("FLOW_ID"), 0));
				if (!flow.isEmpty()) {
					putColumns(flow.getFirstRow("ADSFlowDetails"), task);
				}
			}
			putColumns(policy.getFirstRow("O365AutomationVsPolicy"), task);
		}
		DataObject single = CommonUtil.getPersistenceLite().get("O365AutomationVsTasks", new Criteria(Column.getColumn("O365AutomationVsTasks", "AUTOMATION_ID"), automationId, 0));
		if (!single.isEmpty()) {
			putColumns(single.getFirstRow("O365AutomationVsTasks"), task);
		}
		DataObject dataSource = CommonUtil.getPersistenceLite().get("O365AutomationVsDatasource", new Criteria(Column.getColumn("O365AutomationVsDatasource", "AUTOMATION_ID"), automationId, 0));
		if (!dataSource.isEmpty()) {
			putColumns(dataSource.getFirstRow("O365AutomationVsDatasource"), task);
		}
		// the automation's own columns (ENABLED, CREATED_BY, ...) win over those of the linked rows
		return putColumns(automationRow, task);
	}

	/** Puts the row's non-null columns into json (callers test optional keys with has()). */
	private static JSONObject putColumns(Row row, JSONObject json) {
		for (Object column : row.getColumns()) {
			Object value = row.get((String) column);
			if (value != null) {
				json.put((String) column, value);
			}
		}
		return json;
	}

	/** The task ids of the flow's task objects (O365FlowObjectTaskMap), in flow object order. */
	public static ArrayList<Long> getTasks(Long flowId) throws DataAccessException {
		ArrayList<Long> tasks = new ArrayList<>();
		DataObject objects = CommonUtil.getPersistenceLite().get("ADSFlowObjects", new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), flowId, 0));
		Iterator<?> rows = objects.getRows("ADSFlowObjects");
		ArrayList<Long> objectIds = new ArrayList<>();
		while (rows.hasNext()) {
			objectIds.add((Long) ((Row) rows.next()).get("UNIQUE_FLOW_OBJECT_ID"));
		}
		java.util.Collections.sort(objectIds);
		for (Long objectId : objectIds) {
			DataObject map = CommonUtil.getPersistenceLite().get("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), objectId, 0));
			if (!map.isEmpty()) {
				tasks.add((Long) map.getFirstRow("O365FlowObjectTaskMap").get("TASK_ID"));
			}
		}
		return tasks;
	}
}
