/*
 * Saves SLA definitions to the persistence tables, reads them back as JSON, and schedules their
 * escalation levels against individual requests. Each definition has a header row, ordered match
 * conditions with their input values, and escalation levels that each carry up to four actions.
 * addOrUpdateSlaDetails collects every row in one DataObject through setSlaConditionDetails and
 * setSlaActionDetails, then writes it with a single update; the getters rebuild the same JSON
 * shapes from the tables. For a request, addOrUpdateSLaForRequest removes its old WFRequestSLA
 * rows, tests enabled SLAs with isSlaSatisfied, and for the first match writes one row per enabled
 * level at a cumulative time. scheduleNextNotification and getNotificationTime work out when a
 * repeat notification for a level is due.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.ViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFSlaHandler {

	/**
	 * Shared workflow logger, used only for the request-scheduling success and failure messages.
	 */
	private static Logger logger = Logger.getLogger("WFLogger");

	/**
	 * Returns null rather than empty Properties when no ADSMWorkflowSLA row has this id, so
	 * callers must check for null.
	 */
	public static Properties getSlaDetails(Long slaID) throws Exception {
		Properties properties = null;

		Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"), slaID, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkflowSLA", criteria);

		if (!dataObj.isEmpty()) {
			properties = CommonUtil.getProperties(dataObj, "ADSMWorkflowSLA");
		}

		return properties;
	}

	/**
	 * Builds one JSON object per condition, sorted by PROCESSING_ORDER ascending, so the list
	 * comes back in the order setSlaConditionDetails numbered it. Each entry also runs its own
	 * query to load fieldValue.
	 */
	public static JSONArray getCriteriaList(Long slaID, AdventNetResourceBundle rb) throws Exception {
		JSONArray criteriaList = new JSONArray();

		Table baseTable = Table.getTable("WFSLAConditionDetails");
		Table joinTable = Table.getTable("WFSLAConditionFields");

		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("WFSLAConditionDetails", "SLA_ID"), slaID, 0);
		query.setCriteria(criteria);

		// The join places the matching WFSLAConditionFields rows in the same DataObject, which
		// lets the loop find each field's default component without another query. It relies on
		// every condition having a matching field row.
		query.addJoin(new Join(baseTable, joinTable, new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		query.addSortColumn(new SortColumn(Column.getColumn("WFSLAConditionDetails", "PROCESSING_ORDER"), true));
		DataObject dataObj = CommonUtil.getPersistence().get(query);

		Iterator<?> it = dataObj.getRows("WFSLAConditionDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();

			Long fieldId = (Long) row.get("FIELD_ID");

			Criteria fieldCriteria = new Criteria(Column.getColumn("WFSLAConditionFields", "FIELD_ID"), fieldId, 0);
			Row fieldRow = dataObj.getRow("WFSLAConditionFields", fieldCriteria);

			Long defaultComponentId = (Long) fieldRow.get("DEFAULT_COMPONENT_ID");

			JSONObject prop = new JSONObject();

			prop.put("defaultComponentId", defaultComponentId);
			prop.put("fieldId", fieldId);
			prop.put("matchCriteriaId", row.get("MATCH_CRITERIA_ID"));
			prop.put("fieldValue", getFieldValueForCriteria((Long) row.get("SLA_FIELD_ID"), rb));
			prop.put("processMatchCriteria", row.get("PROCESS_MATCH_CRITERIA"));
			prop.put("processingOrder", row.get("PROCESSING_ORDER"));
			prop.put("slaFieldId", row.get("SLA_FIELD_ID"));

			criteriaList.put(prop);
		}

		return criteriaList;
	}

	/**
	 * Returns an empty JSONObject when the condition has no input row. isSlaSatisfied treats an
	 * empty fieldValue as a condition that is not satisfied.
	 */
	public static JSONObject getFieldValueForCriteria(Long slaFieldId, AdventNetResourceBundle rb) throws Exception {
		JSONObject multipleInput = new JSONObject();

		Criteria criteria = new Criteria(Column.getColumn("WFSLAConditionInputDetails", "SLA_FIELD_ID"), slaFieldId, 0);

		DataObject dataObj = CommonUtil.getPersistence().get("WFSLAConditionInputDetails", criteria);
		if (!dataObj.isEmpty()) {
			Row row = dataObj.getRow("WFSLAConditionInputDetails");

			AdmpInput admpInput = new AdmpInput();
			// Passes the child table and its key column so that the option rows written by
			// setSlaConditionDetails are read back into the same AdmpInput.
			admpInput.init(row, dataObj, "WFSLAConditionMultipleInputs", "SLA_FIELD_SINGLE_INPUT_ID", rb);
			multipleInput = admpInput.serializeToJsonObject();
		}

		return multipleInput;
	}

	/**
	 * Builds one JSON object per escalation level, ordered by LEVEL ascending. Each level costs
	 * four action-detail queries plus one notify-time query.
	 */
	public static JSONArray getEscalationActionList(Long slaID, AdventNetResourceBundle rb) throws Exception {
		JSONArray escalationActionList = new JSONArray();

		SelectQuery query = new SelectQueryImpl(Table.getTable("WFSLAEscalation"));
		query.addSelectColumn(Column.getColumn(null, "*"));

		query.addSortColumn(new SortColumn(Column.getColumn("WFSLAEscalation", "LEVEL"), true));

		Criteria criteria = new Criteria(Column.getColumn("WFSLAEscalation", "SLA_ID"), slaID, 0);
		query.setCriteria(criteria);

		DataObject dataObj = CommonUtil.getPersistence().get(query);

		Iterator<?> it = dataObj.getRows("WFSLAEscalation");
		while (it.hasNext()) {
			JSONObject escalationAction = new JSONObject();
			Row slaActionRow = (Row) it.next();
			Object escalationId = slaActionRow.get("ESCALATION_ID");

			escalationAction.put("level", slaActionRow.get("LEVEL"));
			escalationAction.put("isEnabled", slaActionRow.get("IS_ENABLED"));
			// ESCALATION_TIME holds the JSON text written by setSlaActionDetails, so it is parsed
			// back into an object here.
			escalationAction.put("escalationTime", new JSONObject(slaActionRow.get("ESCALATION_TIME").toString()));

			// putOpt skips null values, so an action that has no stored details leaves its key out
			// entirely. The has() checks below and in setSlaActionDetails depend on that absence.
			escalationAction.putOpt("assignee", getSlaActionDetails(escalationId, 1, rb));
			escalationAction.putOpt("notification", getSlaActionDetails(escalationId, 4, rb));
			escalationAction.putOpt("priority", getSlaActionDetails(escalationId, 2, rb));
			escalationAction.putOpt("requestStatus", getSlaActionDetails(escalationId, 3, rb));
			// notifyTime is always present, even for levels without a notification action, because
			// getNotificationTime fills every missing field with a default.
			escalationAction.put("notifyTime", getNotificationTime(slaID, (Integer) slaActionRow.get("LEVEL")));

			// EXCLUDE_REQUESTER is stored on the escalation row rather than with the assignee
			// details, so it is attached to the assignee object here. This mirrors how
			// setSlaActionDetails reads it.
			if (escalationAction.has("assignee")) {
				escalationAction.getJSONObject("assignee").put("excludeRequester", slaActionRow.get("EXCLUDE_REQUESTER"));
			}

			escalationActionList.put(escalationAction);
		}

		return escalationActionList;
	}

	/**
	 * Returns null when the escalation has no details row for this action id. Action 4 yields a
	 * templates map of id to name, action 1 yields a technicians map keyed Group_ or User_, and
	 * any other id yields its single actionValue string.
	 */
	public static JSONObject getSlaActionDetails(Object escalationId, int actionId, AdventNetResourceBundle rb) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFSLAEscalationActionDetails"));
		query.addSelectColumn(Column.getColumn(null, "*"));

		// Both joins pull the notification and assignee child rows into this DataObject, so the
		// branches below iterate them without further queries.
		query.addJoin(new Join(Table.getTable("WFSLAEscalationActionDetails"), Table.getTable("WFSLANotification"), new String[] { "ACTION_DETAILS_ID" }, new String[] { "ACTION_DETAILS_ID" }, 1));
		query.addJoin(new Join(Table.getTable("WFSLAEscalationActionDetails"), Table.getTable("WFSLAAssignee"), new String[] { "ACTION_DETAILS_ID" }, new String[] { "ACTION_DETAILS_ID" }, 1));

		// Criteria
		Criteria criteria = new Criteria(Column.getColumn("WFSLAEscalationActionDetails", "ESCALATION_ID"), escalationId, 0);
		criteria = criteria.and(Column.getColumn("WFSLAEscalationActionDetails", "ACTION_ID"), (Integer) actionId, 0);
		query.setCriteria(criteria);

		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if (!dataObj.isEmpty()) {
			JSONObject actionDetails = new JSONObject();

			if (actionId == 4) {
				Iterator<?> it = dataObj.getRows("WFSLANotification");
				JSONArray templateIds = new JSONArray();
				while (it.hasNext()) {
					templateIds.put(((Row) it.next()).get("MGMT_NOTIFICATION_TEMPLATE_ID"));
				}

				actionDetails.put("templates", getTemplateObject(templateIds, rb));
			} else if (actionId == 1) {
				Iterator<?> it = dataObj.getRows("WFSLAAssignee");
				JSONArray technicians = new JSONArray();
				while (it.hasNext()) {
					Row row = (Row) it.next();

					JSONObject technician = new JSONObject();
					technician.put("IS_GROUP", row.get("IS_GROUP"));
					technician.put("LOGIN_ID", row.get("LOGIN_ID"));

					technicians.put(technician);
				}

				actionDetails.put("technicians", getTechnicianObject(technicians));
			} else {
				// Reads ACTION_VALUE from the first details row only.
				actionDetails.put("actionValue", dataObj.getFirstValue("WFSLAEscalationActionDetails", "ACTION_VALUE"));
			}

			return actionDetails;
		}

		return null;
	}

	/**
	 * An empty id array skips the handler call and yields an empty object. The map keys become the
	 * template ids in string form, and addSlaActionFieldDetails parses them back with
	 * Long.parseLong, so the keys must stay numeric.
	 */
	public static JSONObject getTemplateObject(JSONArray templateIds, AdventNetResourceBundle rb) {
		Hashtable<Long, String> templateHash = new Hashtable<Long, String>();

		if (templateIds.length() > 0) {
			templateHash = NotificationTemplateHandler.getTemplateName(FcJSONUtility.getLongArray(templateIds), rb, "Workflow");
		}

		return new JSONObject(templateHash);
	}

	/**
	 * Keys take the form prefix plus login id, for example IS_GROUP false with LOGIN_ID 42 gives
	 * User_42. addSlaActionFieldDetails splits that key on the underscore to recover the flag and
	 * the id, so both methods must keep this format.
	 */
	public static JSONObject getTechnicianObject(JSONArray technicians) {
		JSONObject technicianMap = new JSONObject();

		for (int i = 0; i < technicians.length(); i++) {
			JSONObject technician = technicians.getJSONObject(i);

			Long loginId = technician.getLong("LOGIN_ID");
			boolean isGroup = technician.getBoolean("IS_GROUP");

			String key = (isGroup ? "Group_" : "User_") + loginId;
			if (isGroup) {
				technicianMap.put(key, WorkflowGroupHandler.getFullPolicyName(loginId));
			} else {
				technicianMap.put(key, HelpdeskUtil.getSamAccName(loginId));
			}
		}

		return technicianMap;
	}

	/**
	 * Returns the SLA id, for both new and existing SLAs. On update, the SLA header row must
	 * already exist.
	 */
	public static Long addOrUpdateSlaDetails(WFSlaToRule wfSlaToRule, Long loginId, Boolean isUpdate) throws Exception {
		DataObject dataObj;
		Row slaRow;

		if (isUpdate) {
			Criteria criteria = new Criteria(new Column("ADSMWorkflowSLA", "SLA_ID"), wfSlaToRule.getSlaID(), 0);

			dataObj = CommonUtil.getPersistence().get("ADSMWorkflowSLA", criteria);
			slaRow = dataObj.getRow("ADSMWorkflowSLA");
		} else {
			dataObj = CommonUtil.getPersistence().constructDataObject();
			slaRow = new Row("ADSMWorkflowSLA");
		}

		slaRow.set("SLA_NAME", wfSlaToRule.getSlaName());
		slaRow.set("SLA_DESCRIPTION", wfSlaToRule.getSlaDescription());
		slaRow.set("RESPONSE_TIME", wfSlaToRule.getResponseTime());
		slaRow.set("SLA_TYPE_ID", wfSlaToRule.getSlaTypeId());

		if (isUpdate) {
			// Both timestamps are epoch milliseconds, and the modifier or creator is stored as the
			// account name looked up from loginId.
			slaRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
			slaRow.set("LAST_MODIFIED_BY", HelpdeskUtil.getSamAccName(loginId));
		} else {
			slaRow.set("CREATED_TIME", System.currentTimeMillis());
			slaRow.set("CREATED_BY", HelpdeskUtil.getSamAccName(loginId));
		}

		// Shift the existing priorities when inserting a new SLA
		if (isUpdate) {
			// Updates change the row in place and leave every SLA priority unchanged.
			dataObj.updateRow(slaRow);
		} else if (WFSlaConstants.ACC_SLA.equals(wfSlaToRule.getSlaTypeId())) {
			// SLAs of the ACC type get priority 0 and do not shift the others. getSlaPriorityList
			// also leaves them out.
			slaRow.set("PRIORITY", 0);
			dataObj.addRow(slaRow);
		} else {
			// Other new SLAs first shift the priorities selected by incrementSlaPriorities(1, 1)
			// up by one. Merging those changed rows into this DataObject makes the shift and the
			// insert commit together in the update below.
			dataObj.merge(incrementSlaPriorities(1, 1));
			dataObj.addRow(slaRow);
		}

		// For an existing row this is the stored Long. For a new row it is a generated-value
		// holder, which the child rows reference so the persistence layer can link them when it
		// writes.
		Object slaID = slaRow.get("SLA_ID");

		// On update both setters first delete the old condition and escalation rows directly
		// through persistence, so those deletes take effect separately from, and before, the
		// update below.
		setSlaConditionDetails(dataObj, slaID, wfSlaToRule, isUpdate);
		setSlaActionDetails(dataObj, slaID, wfSlaToRule, isUpdate);

		CommonUtil.getPersistence().update(dataObj);

		// Resolve the generated SLA id
		Long slaId = 0L;
		// The holder's value can only be read once the update has written the row.
		if (slaID instanceof Long) {
			slaId = (Long) slaID;
		} else {
			UniqueValueHolder uvhSlaId = (UniqueValueHolder) slaID;
			slaId = Long.parseLong(uvhSlaId.getValue().toString());
		}

		return (slaId);
	}

	/**
	 * Each criteria entry produces three levels of rows: one condition row, one input-details row,
	 * and one row for each multiple-input option. The generated ids chain them together.
	 */
	public static void setSlaConditionDetails(DataObject dataObj, Object slaID, WFSlaToRule wfSlaToRule, Boolean isUpdate) throws Exception {
		if (isUpdate) {
			Criteria criteria = new Criteria(Column.getColumn("WFSLAConditionDetails", "SLA_ID"), slaID, 0);

			CommonUtil.getPersistence().delete(criteria);
		}

		JSONArray criteriaList = wfSlaToRule.getCriteriaList();
		for (int i = 0; i < criteriaList.length(); i++) {
			JSONObject criteria = criteriaList.getJSONObject(i);

			// Add Row to sla condition
			Row slaFieldRow = new Row("WFSLAConditionDetails");
			slaFieldRow.set("SLA_ID", slaID);
			slaFieldRow.set("FIELD_ID", criteria.get("fieldId"));
			slaFieldRow.set("MATCH_CRITERIA_ID", criteria.get("matchCriteriaId"));
			// Order is taken from the array position, starting at 1. The third entry therefore
			// gets 3, whatever processingOrder the client sent.
			slaFieldRow.set("PROCESSING_ORDER", (i+1));
			slaFieldRow.set("PROCESS_MATCH_CRITERIA", criteria.get("processMatchCriteria"));
			dataObj.addRow(slaFieldRow);
			// Read after addRow so that it is the generated-id placeholder, which the input row
			// below references.
			Object slaFieldId = slaFieldRow.get("SLA_FIELD_ID");

			// Add Row to condition input details
			AdmpInput admpInput = new AdmpInput(criteria.getJSONObject("fieldValue"));
			Row slaInputRow = new Row("WFSLAConditionInputDetails");
			slaInputRow.set("SLA_FIELD_ID", slaFieldId);
			slaInputRow.set("VARIABLE_NAME", admpInput.getName());
			slaInputRow.set("VALUE", admpInput.getValue());
			slaInputRow.set("IS_MULTIPLE_VALUE", admpInput.getIsMultiple());
			dataObj.addRow(slaInputRow);
			// Placeholder id that links each option row below to this input row.
			Object slaSingleField = slaInputRow.get("SLA_FIELD_SINGLE_INPUT_ID");

			// Enter the multiple inputs (CLIENT_VALUE and SERVER_VALUE) for
			// single field (slaSingleField)
			ArrayList<FcOption> fcOptions = admpInput.getMultipleInput();
			Iterator<FcOption> iterator = fcOptions.iterator();
			while (iterator.hasNext()) {
				FcOption fcOption = iterator.next();

				Row slaMultipleInputRow = new Row("WFSLAConditionMultipleInputs");
				slaMultipleInputRow.set("SLA_FIELD_SINGLE_INPUT_ID", slaSingleField);
				slaMultipleInputRow.set("CLIENT_VALUE", fcOption.getLabel());
				slaMultipleInputRow.set("SERVER_VALUE", fcOption.getValue());
				dataObj.addRow(slaMultipleInputRow);
			}
		}
	}

	public static void setSlaActionDetails(DataObject dataObj, Object slaID, WFSlaToRule wfSlaToRule, Boolean isUpdate) throws Exception {
		if (isUpdate) {
			Criteria slaIdCriteria = new Criteria(Column.getColumn("WFSLAEscalation", "SLA_ID"), slaID, 0);

			// Deletes the old escalation rows for this SLA before the new levels are added.
			CommonUtil.getPersistence().delete(slaIdCriteria);
		}

		JSONArray escalationActionList = wfSlaToRule.getEscalationActionList();

		for (int i = 0; i < escalationActionList.length(); i++) {
			JSONObject action = escalationActionList.getJSONObject(i);

			// Adding escalation details
			Row slaActionRow = new Row("WFSLAEscalation");
			slaActionRow.set("SLA_ID", slaID);
			slaActionRow.set("LEVEL", action.get("level"));
			slaActionRow.set("IS_ENABLED", action.getBoolean("isEnabled"));
			slaActionRow.set("ESCALATION_TIME", action.getJSONObject("escalationTime").toString());
			// NOTIFY_TIME is stored only for levels with a notification action. For any other
			// level, getNotificationTime cannot parse a stored value and falls back to its
			// defaults, including frequency runonce.
			if (action.has("notification")) {
				slaActionRow.set("NOTIFY_TIME", action.getJSONObject("notifyTime").toString());
			}
			if (action.has("assignee")) {
				// The assignee's excludeRequester flag is kept on the escalation row;
				// getEscalationActionList reattaches it to the assignee object.
				slaActionRow.set("EXCLUDE_REQUESTER", action.getJSONObject("assignee").getBoolean("excludeRequester"));
			}
			dataObj.addRow(slaActionRow);

			// The ids 1 to 4 used in the calls below must match the ids that getSlaActionDetails
			// reads back for assignee, notification, priority and requestStatus. optJSONObject
			// returns null for an absent key, and addSlaActionFieldDetails then adds nothing.
			Object escalationId = slaActionRow.get("ESCALATION_ID");

			// Adding escalation actions detail ASSIGNEE, NOTIFICATION,
			// PRIORITY, REQUEST_STATUS
			addSlaActionFieldDetails(dataObj, escalationId, 1, action.optJSONObject("assignee"));
			addSlaActionFieldDetails(dataObj, escalationId, 4, action.optJSONObject("notification"));
			addSlaActionFieldDetails(dataObj, escalationId, 2, action.optJSONObject("priority"));
			addSlaActionFieldDetails(dataObj, escalationId, 3, action.optJSONObject("requestStatus"));
		}
	}

	private static void addSlaActionFieldDetails(DataObject dataObj, Object escalationId, int actionId, JSONObject actionInput) throws Exception {
		if (actionInput != null) {
			// Add action details to WFSLAEscalationActionDetails table
			Row slaActionDetailsRow = new Row("WFSLAEscalationActionDetails");
			slaActionDetailsRow.set("ESCALATION_ID", escalationId);
			slaActionDetailsRow.set("ACTION_ID", actionId);

			// Read before the details row is added so that the notification and assignee child
			// rows can share its generated id.
			Object actionDetailsId = slaActionDetailsRow.get("ACTION_DETAILS_ID");

			if (actionId == 4) {
				Iterator<String> templateIds = actionInput.getJSONObject("templates").keys();
				while (templateIds.hasNext()) {
					Row slaNotificationRow = new Row("WFSLANotification");
					slaNotificationRow.set("ACTION_DETAILS_ID", actionDetailsId);
					slaNotificationRow.set("MGMT_NOTIFICATION_TEMPLATE_ID", Long.parseLong(templateIds.next()));

					dataObj.addRow(slaNotificationRow);
				}
			} else if (actionId == 1) {
				Iterator<String> technicianIds = actionInput.getJSONObject("technicians").keys();
				while (technicianIds.hasNext()) {
					Row slaAssigneeRow = new Row("WFSLAAssignee");
					// A key such as Group_7 splits into Group and 7, giving isGroup true and
					// technician id 7.
					String[] techData = technicianIds.next().split("_");

					boolean isGroup = techData[0].equalsIgnoreCase("Group");
					Long technicianId = Long.parseLong(techData[1]);

					slaAssigneeRow.set("ACTION_DETAILS_ID", actionDetailsId);
					slaAssigneeRow.set("IS_GROUP", isGroup);
					slaAssigneeRow.set("LOGIN_ID", technicianId);

					dataObj.addRow(slaAssigneeRow);
				}
			} else {
				slaActionDetailsRow.set("ACTION_VALUE", actionInput.getString("actionValue"));
			}

			// The details row is added after its children, but all of them go into the same
			// DataObject and are written together by the caller.
			dataObj.addRow(slaActionDetailsRow);
		}
	}

	public static JSONArray getSlaPriorityList(AdventNetResourceBundle rb) throws Exception {
		JSONArray ruleList = new JSONArray();

		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "SLA_NAME"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "SLA_TYPE_ID"));

		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkflowSLA", "PRIORITY"), true));

		DataObject dataObject = CommonUtil.getPersistence().get(query);

		if (!dataObject.isEmpty()) {
			Iterator<?> it = dataObject.getRows("ADSMWorkflowSLA");
			while (it.hasNext()) {
				Row r = (Row) it.next();

				Integer slaTypeId = (Integer) r.get("SLA_TYPE_ID");
				// ACC-type SLAs are left out of the priority list.
				if (WFSlaConstants.ACC_SLA.equals(slaTypeId)) {
					continue;
				}

				JSONObject prop = new JSONObject();
				// The stored SLA_NAME is used as a resource-bundle key for the label.
				prop.put("LABEL", rb.getString((String) r.get("SLA_NAME")));
				prop.put("VALUE", r.get("SLA_ID"));

				ruleList.put(prop);
			}
		}

		return ruleList;
	}

	public static DataObject incrementSlaPriorities(int steps, int startPriority) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "PRIORITY"));

		// Selects the SLA rows by comparing PRIORITY against startPriority.
		query.setCriteria(new Criteria(Column.getColumn("ADSMWorkflowSLA", "PRIORITY"), startPriority, 4));
		DataObject dataObject = CommonUtil.getPersistence().get(query);

		if (!dataObject.isEmpty()) {
			Iterator<?> it = dataObject.getRows("ADSMWorkflowSLA");
			while (it.hasNext()) {
				Row row = (Row) it.next();

				Integer priority = (Integer) row.get("PRIORITY");
				// With steps 1, a row at priority 3 becomes 4.
				row.set("PRIORITY", (priority + steps));
				dataObject.updateRow(row);
			}
		}

		// Changes are only staged in the returned DataObject. The caller must merge or persist it,
		// as addOrUpdateSlaDetails does.
		return dataObject;
	}

	/**
	 * Schedules the escalation actions of the first enabled SLA that matches the given request.
	 * 
	 * @param requestId
	 * @param rb
	 */
	public static void addOrUpdateSLaForRequest(Long requestId, AdventNetResourceBundle rb) {
		try {
			//Remove the Existing entry for the request
			removeExistingRequestSlaMapping(requestId);
			
			// Details of the request
			ViewRequest viewRequest = new ViewRequest();
			viewRequest.init(requestId);
			viewRequest.updateTaskAndInputDetails();
			ArrayList<HashMap> taskAndInputDetails = viewRequest.getMultipleActionDetails();
			String subject = viewRequest.getSubject();
			ArrayList<String> actionList = new ArrayList<String>();
			// Collects each action's WF_ACTION_NAME into a list that conditions match as
			// requestType.
			for (HashMap hash : taskAndInputDetails) {
				actionList.add((String) hash.get("WF_ACTION_NAME"));
			}
			Long requestMode = viewRequest.getRequestMode();
			Hashtable requestdetails = WFAssigningRuleUtil.getRequestDetails(requestId, requestMode);
			
			//Setting request type and subject for the request. These are used for the match criteria
			requestdetails.put("requestType", actionList);
			requestdetails.put("subject", subject);

			Hashtable<Long, Properties> fieldsDetails = WFSlaUtil.getSlaFieldsDetails();
			// Getting the list of enabled SLA ids
			ArrayList<Long> slaIdList = WFSlaUtil.getEnabledSlaIdList();
			// Looping each SLA id. Checking whether the each SLA is satisfied for the given request.
			for (Long slaID : slaIdList) {
				// The campaign id is looked up per SLA and injected into each condition's field
				// value inside isSlaSatisfied.
				Long campaignID = ACCUtil.getCampaignIdForSla(slaID);

				boolean isSlaSatisfied = isSlaSatisfied(slaID, requestdetails, fieldsDetails, rb, campaignID);
				if (isSlaSatisfied) {
					addSlaActionDetailsForRequest(slaID, requestId, rb);
					// Only the first satisfied SLA is scheduled for a request.
					break;
				}
			}
		} catch (Exception e) {
			// Every failure is logged and swallowed. By this point the old request mapping has
			// already been deleted, so a failure leaves the request with no SLA rows.
			logger.log(Level.INFO, "Error occurred while scheduling the SLA for the requestId: " + requestId);
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every WFRequestSLA row of the request, for all levels and notification rows; errors
	 * are only printed.
	 */
	public static void removeExistingRequestSlaMapping(long requestId) {
		try {
			Criteria criteria  = new Criteria(Column.getColumn("WFRequestSLA", "REQUEST_ID"), requestId, 0);
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each condition, creates the field's data provider class by reflection and asks it
	 * whether the request matches. It then combines each status with its processMatchCriteria flag
	 * through FcLayoutUtil.isConditionsSatisfied.
	 */
	public static boolean isSlaSatisfied(Long slaID, Hashtable requestdetails, Hashtable<Long, Properties> fieldsDetails, AdventNetResourceBundle rb, Long campaignID) throws Exception {
		WFSlaToRule wfSlaToRule = new WFSlaToRule(slaID, rb);

		JSONArray fieldStatusList = new JSONArray();

		JSONArray criteriaList = wfSlaToRule.getCriteriaList();
		for (int i = 0; i < criteriaList.length(); i++) {
			JSONObject criteria = criteriaList.getJSONObject(i);

			Long fieldId = criteria.getLong("fieldId");
			int matchCriteriaId = criteria.getInt("matchCriteriaId");

			JSONObject fieldValue = criteria.getJSONObject("fieldValue");

			// The campaign id is added only to non-empty values. Adding it to an empty value would
			// make the emptiness check below pass.
			if (fieldValue.length() != 0) {
				fieldValue.put("campaignId", campaignID);
			}

			// fieldsDetails must hold an entry for every fieldId used in a condition.
			Properties prop = fieldsDetails.get(fieldId);
			String className = (String) prop.get("dataProviderClass");
			String propertyName = (String) prop.get("propertyName");

			Class<?> dataProviderClass = Class.forName(className);
			// A new provider instance is created for each condition, which requires a public
			// no-argument constructor.
			IComponent componentField = (IComponent) dataProviderClass.newInstance();

			boolean isSatisfied = false;
			if (fieldValue.length() != 0) {
				isSatisfied = componentField.isConditionSatisfied(fieldValue, matchCriteriaId, requestdetails, propertyName, rb);
			}

			JSONObject fieldStatus = new JSONObject();
			fieldStatus.put("processMatchCriteria", criteria.get("processMatchCriteria"));
			fieldStatus.put("status", isSatisfied);

			fieldStatusList.put(fieldStatus);
		}

		return FcLayoutUtil.isConditionsSatisfied(fieldStatusList, false);
	}

	/**
	 * Adds the escalation actions details for the given slaID to the WFRequestSLA table
	 * 
	 * @param slaID
	 * @param requestId 
	 * @param rb 
	 * @throws Exception
	 */
	public static void addSlaActionDetailsForRequest(Long slaID, Long requestId, AdventNetResourceBundle rb) throws Exception {
		// Collects every level's row and writes them in a single add. If no level is enabled,
		// nothing is inserted.
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

		WFSlaToRule wfSlaToRule = new WFSlaToRule(slaID, rb);
		JSONArray actionList = wfSlaToRule.getEscalationActionList();
		// Baseline for the schedule: the current time plus the SLA's response time.
		Calendar preTaskCalendar = calculateScheduleTime(new JSONObject(wfSlaToRule.getResponseTime()), null);

		for (int i = 0; i < actionList.length(); i++) {
			JSONObject action = actionList.getJSONObject(i);

			// Do not Insert not enabled rule
			if (!action.getBoolean("isEnabled")) {
				// A disabled level is skipped and its time is not added to the running total.
				continue;
			}

			// calculateScheduleTime moves this same Calendar forward, so times accumulate across
			// levels. For example, a response time of 4h, then level 1 at 2h30m, then level 2 at
			// 1d gives now+6h30m and now+1d6h30m.
			preTaskCalendar = calculateScheduleTime(action.getJSONObject("escalationTime"), preTaskCalendar);

			// Adding WFRequestSLA details
			addRequestSlaMapping(dataObj, requestId, slaID, action.getInt("level"), preTaskCalendar.getTime().getTime(), false);
		}

		//Add the request vs SLA mapping
		CommonUtil.getPersistence().add(dataObj);

		logger.log(Level.INFO, String.format("Successfully scheduled the SLA actions for the requestId: %s with the slaID: %s", requestId, slaID));
	}

	/**
	 * Generates absolute schedule time for the given time
	 * 
	 * @param time
	 * @param preCalendar
	 * @return
	 */
	public static Calendar calculateScheduleTime(JSONObject time, Calendar preCalendar) {
		// When preCalendar is given it is changed in place and returned, rather than copied.
		Calendar calendar = Calendar.getInstance();

		if (preCalendar != null) {
			calendar = preCalendar;
		}

		// Values are parsed from their string form, so both numbers and numeric strings work; a
		// missing key throws.
		calendar.add(Calendar.DATE, Integer.parseInt(time.get("day").toString()));
		calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(time.get("hour").toString()));
		calendar.add(Calendar.MINUTE, Integer.parseInt(time.get("minute").toString()));

		return calendar;
	}

	/**
	 * Adds the given details in the WFRequestSLA table.
	 * 
	 * @param dataObj
	 * @param requestId
	 * @param slaID
	 * @param level
	 * @param scheduleTime
	 * @param isScheduledNotification
	 * @throws Exception
	 */
	public static void addRequestSlaMapping(DataObject dataObj, long requestId, long slaID, int level, long scheduleTime, boolean isScheduledNotification) throws Exception {
		// Adding WFRequestSLA details
		Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
		Row requestRow = CommonUtil.getPersistence().get("ADSMRequests", criteria).getRow("ADSMRequests");

		Row requestVsSlaRow = new Row("WFRequestSLA");
		requestVsSlaRow.set("REQUEST_ID", requestId);
		requestVsSlaRow.set("SLA_ID", slaID);
		requestVsSlaRow.set("LEVEL", level);
		requestVsSlaRow.set("SCHEDULE_TIME", scheduleTime);
		requestVsSlaRow.set("IS_SCHEDULED_NOTIFICATION", isScheduledNotification);
		// Copies the request's current workflow status, next status and rule id as a snapshot
		// taken at scheduling time. The request row must exist for this to work.
		requestVsSlaRow.set("WORKFLOW_STATUS", requestRow.get("WORKFLOW_STATUS"));
		requestVsSlaRow.set("NEXT_WORKFLOW_STATUS", requestRow.get("NEXT_WORKFLOW_STATUS"));
		requestVsSlaRow.set("RULE_ID", requestRow.get("RULE_ID"));

		// The row is only staged here; the caller persists dataObj.
		dataObj.addRow(requestVsSlaRow);
	}
	
	/**
	 * Returns the enabled level's actions keyed by action id as a string, "1" to "4". It is empty
	 * when the level is missing or disabled.
	 */
	public static JSONObject getEscalationActionsInput(Long slaID, int level) throws Exception {
		JSONObject escalationActionsInput = new JSONObject();
		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		// Criteria
		Criteria criteria = new Criteria(Column.getColumn("WFSLAEscalation", "SLA_ID"), slaID, 0);
		criteria = criteria.and(Column.getColumn("WFSLAEscalation", "LEVEL"), level, 0);
		criteria = criteria.and(Column.getColumn("WFSLAEscalation", "IS_ENABLED"), Boolean.TRUE, 0);

		DataObject dataObj = CommonUtil.getPersistence().get("WFSLAEscalation", criteria);

		if (!dataObj.isEmpty()) {
			// Uses the first matching escalation row only.
			Row slaActionRow = dataObj.getFirstRow("WFSLAEscalation");
			Object escalationId = slaActionRow.get("ESCALATION_ID");

			escalationActionsInput.putOpt(String.valueOf(1), getSlaActionDetails(escalationId, 1, rb));
			escalationActionsInput.putOpt(String.valueOf(4), getSlaActionDetails(escalationId, 4, rb));
			escalationActionsInput.putOpt(String.valueOf(2), getSlaActionDetails(escalationId, 2, rb));
			escalationActionsInput.putOpt(String.valueOf(3), getSlaActionDetails(escalationId, 3, rb));
			
			// Action 1 is the assignee, so the exclude flag from the escalation row is attached to
			// it.
			if (escalationActionsInput.has(String.valueOf(1))) {
				escalationActionsInput.getJSONObject(String.valueOf(1)).put("excludeRequester", slaActionRow.get("EXCLUDE_REQUESTER"));
			}
		}

		return escalationActionsInput;
	}

	/**
	 * Replaces assignments to the given users or groups with an assignment to
	 * CommonUtil.ADMIN_LOGIN_ID on the same action details. Errors are only printed.
	 */
	public static void changeAssignedTechToSuperAdmin(Long[] loginIds, boolean isGroup) {
		try {
			// Criteria
			Criteria criteria = new Criteria(Column.getColumn("WFSLAAssignee", "LOGIN_ID"), loginIds, 8);
			criteria = criteria.and(Column.getColumn("WFSLAAssignee", "IS_GROUP"), isGroup, 0);

			DataObject dataObj = CommonUtil.getPersistence().get("WFSLAAssignee", criteria);

			if (!dataObj.isEmpty()) {
				// Loads the whole assignee table so that the admin check below also sees admin
				// rows added in earlier passes of the loop. This keeps an action that loses
				// several assignees from getting duplicate admin rows.
				DataObject updateDataObj = CommonUtil.getPersistence().get("WFSLAAssignee", (Criteria) null);

				Iterator<?> it = dataObj.getRows("WFSLAAssignee");
				while (it.hasNext()) {
					Row slaAssigneeRow = (Row) it.next();
					Object actionDetailsId = slaAssigneeRow.get("ACTION_DETAILS_ID");

					Criteria adminCriteria = new Criteria(Column.getColumn("WFSLAAssignee", "LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, 0);
					adminCriteria = adminCriteria.and(Column.getColumn("WFSLAAssignee", "ACTION_DETAILS_ID"), actionDetailsId, 0);

					Row adminRow = updateDataObj.getRow("WFSLAAssignee", adminCriteria);
					if (adminRow == null) {
						Row newSlaAssigneeRow = new Row("WFSLAAssignee");
						newSlaAssigneeRow.set("ACTION_DETAILS_ID", actionDetailsId);
						newSlaAssigneeRow.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
						updateDataObj.addRow(newSlaAssigneeRow);
					}

					// The original assignee row is removed whether or not an admin row had to be
					// added.
					updateDataObj.deleteRow(slaAssigneeRow);
				}

				// All additions and deletions are committed in one update.
				CommonUtil.getPersistence().update(updateDataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Schedules the next notification of the given level based on its notification time.
	 * Nothing is added if the next escalation level is scheduled before the notification time.
	 * 
	 * @param dataObj
	 * @param requestId
	 * @param slaID
	 * @param level
	 */
	public static void scheduleNextNotification(DataObject dataObj, long requestId, long slaID, int level) {
		// Every failure, including an unsupported frequency, is printed and leaves nothing added.
		try {
			// Get the notification time of the level
			JSONObject notifyTime = getNotificationTime(slaID, level);

			// getNotificationTime always fills all five keys, so these getters do not throw for
			// missing values.
			String frequency = notifyTime.getString("frequency");
			int monthDay = notifyTime.getInt("monthDay");
			int weekDay = notifyTime.getInt("weekDay");
			int hour = notifyTime.getInt("hour");
			int minute = notifyTime.getInt("minute");
			Calendar scheduleCalendar = Calendar.getInstance();
			
			if(frequency.equals("daily")) {
				// Today at the configured time, moved one day ahead. For example, 09:00 daily
				// requested at 14:00 Tuesday gives 09:00 Wednesday. Seconds and milliseconds keep
				// the values of the current time.
				scheduleCalendar.set(Calendar.HOUR_OF_DAY, hour);
				scheduleCalendar.set(Calendar.MINUTE, minute);
				
				//Add to the current day
				scheduleCalendar.add(Calendar.DATE, 1);
			} else if(frequency.equals("weekly")) {
				// Sets the configured weekday within the current week, then moves one week ahead.
				scheduleCalendar.set(Calendar.DAY_OF_WEEK, weekDay);
				scheduleCalendar.set(Calendar.HOUR_OF_DAY, hour);
				scheduleCalendar.set(Calendar.MINUTE, minute);
				
				//Add to the current week
				scheduleCalendar.add(Calendar.WEEK_OF_MONTH, 1);
			} else if(frequency.equals("monthly")) {
				// Sets the configured day within the current month, then moves one month ahead.
				scheduleCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
				scheduleCalendar.set(Calendar.HOUR_OF_DAY, hour);
				scheduleCalendar.set(Calendar.MINUTE, minute);
				
				//Add to the current month
				scheduleCalendar.add(Calendar.MONTH, 1);
			} else if(frequency.equals("runonce")) {
				// A runonce level never repeats, so no further row is added.
				return;
			} else {
				throw new IllegalArgumentException(String.format("Specified frequency: '%s' is not supported", frequency));
			}
			
			//Verify the notification time with next level time
			Criteria criteria = new Criteria(Column.getColumn("WFRequestSLA", "REQUEST_ID"), requestId, 0);
			// Looks up the next level's scheduled row for this request. If there is none, the
			// notification is always added.
			criteria = criteria.and(Column.getColumn("WFRequestSLA", "LEVEL"), (level + 1), 0);
			DataObject nextLevelScheduleDataObj = CommonUtil.getPersistence().get("WFRequestSLA", criteria);
			
			if(!nextLevelScheduleDataObj.isEmpty()) {
				Long nextLevelScheduleTime = (Long) nextLevelScheduleDataObj.getFirstValue("WFRequestSLA", "SCHEDULE_TIME");
				
				// A strictly later notification is dropped, but one at exactly the next level's
				// time is still added.
				if(scheduleCalendar.getTimeInMillis() > nextLevelScheduleTime) {
					//If notification time is greater than the next escalation time then do not add this to the db. 
					return;
				}
			}

			// Flagged as a scheduled notification so that it is kept apart from the escalation row
			// of the same level.
			addRequestSlaMapping(dataObj, requestId, slaID, level, scheduleCalendar.getTimeInMillis(), true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the level's stored notify settings, with any missing field filled in.
	 */
	public static JSONObject getNotificationTime(Long slaID, int level) {
		// The default time is rounded up to the next multiple of 5 minutes. 10:12 becomes 10:15,
		// and 10:15 becomes 10:20 because an exact boundary still moves forward 5.
		Calendar calendar = Calendar.getInstance();

		// Round up to the next 5 minute boundary
		calendar.add(Calendar.MINUTE, (5 - (calendar.get(Calendar.MINUTE) % 5)));

		JSONObject notifyTime;
		try {
			Criteria criteria = new Criteria(Column.getColumn("WFSLAEscalation", "SLA_ID"), slaID, 0);
			criteria = criteria.and(Column.getColumn("WFSLAEscalation", "LEVEL"), level, 0);
			
			DataObject dataObj = CommonUtil.getPersistence().get("WFSLAEscalation", criteria);
			notifyTime = new JSONObject((String) dataObj.getFirstValue("WFSLAEscalation", "NOTIFY_TIME"));
		} catch (Exception e) {
			// Any lookup or parse failure, including a level with no NOTIFY_TIME, leaves an empty
			// object so that every field takes its default.
			notifyTime = new JSONObject();
		}

		// Stored values are kept; only absent keys take the defaults.
		notifyTime.put("frequency", notifyTime.optString("frequency", "runonce"));
		notifyTime.put("monthDay", notifyTime.optInt("monthDay", calendar.get(Calendar.DAY_OF_MONTH)));
		notifyTime.put("weekDay", notifyTime.optInt("weekDay", calendar.get(Calendar.DAY_OF_WEEK)));
		// Default weekday, month day, hour and minute all come from the rounded current time.
		notifyTime.put("hour", notifyTime.optInt("hour", calendar.get(Calendar.HOUR_OF_DAY)));
		notifyTime.put("minute", notifyTime.optInt("minute", calendar.get(Calendar.MINUTE)));

		return notifyTime;
	}
	
	/**
	 * Adds/inserts the row details to WFRequestSLAAudit table 
	 * 
	 * @param dataObj
	 * @param requestSlaRow
	 * @param slaName
	 * @param auditTime
	 * @param executionStatus
	 */
	public static void addRequestSlaAudit(DataObject dataObj, Row requestSlaRow, String slaName, long auditTime, int executionStatus) {
		// Copies the request id, level and notification flag from the WFRequestSLA row into a
		// staged audit row. The caller persists dataObj, and errors are only printed.
		try {
			//Adding row for audit
			Row auditRow = new Row("WFRequestSLAAudit");
			auditRow.set("REQUEST_ID", requestSlaRow.get("REQUEST_ID"));
			auditRow.set("SLA_NAME", slaName);
			auditRow.set("LEVEL", requestSlaRow.get("LEVEL"));
			auditRow.set("AUDIT_TIME", auditTime);
			auditRow.set("IS_SCHEDULED_NOTIFICATION", requestSlaRow.get("IS_SCHEDULED_NOTIFICATION"));
			auditRow.set("EXECUTION_STATUS", executionStatus);
			dataObj.addRow(auditRow);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
