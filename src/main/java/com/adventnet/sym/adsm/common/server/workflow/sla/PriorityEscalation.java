/*
 * Records an SLA-driven priority change for one workflow request. The three setters store the
 * action input, a shared add-on JSON and the request id, and must all be called before execute.
 * execute maps "actionValue" through WorkFlow.getPriorityId and adds the request id under that
 * priority in the add-on's "priorityChange" object. It then stages an audit row on the DataObject
 * carried in the same JSON and bumps a feature counter. Exceptions are printed and swallowed, so
 * the caller never sees a failure.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;

import org.json.JSONObject;

public class PriorityEscalation implements WorkflowEscalation {

	private JSONObject actionInput = null;
	private JSONObject addonJson = null;
	private Long requestId = null;

	@Override
	public void setActionInput(JSONObject actionInput) {
		this.actionInput = actionInput;
	}

	@Override
	public void setAddonJson(JSONObject addonJson) {
		this.addonJson = addonJson;
	}

	@Override
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	@Override
	public void execute() {
		try {
			// A missing or empty action input makes execute a no-op: no priority entry, no audit
			// row and no counter increment.
			if (this.actionInput == null || this.actionInput.isEmpty()) {
				return;
			}
			String actionValue = this.actionInput.getString("actionValue");
			// Reusing the existing "priorityChange" object lets escalations in one run accumulate;
			// append turns each key into an array, so requests 11 and 12 both raised to priority 3
			// give {"3":[11,12]}.
			JSONObject priorityJson = this.addonJson.has("priorityChange") ? this.addonJson.getJSONObject("priorityChange")
					: new JSONObject();
			int priorityId = WorkFlow.getPriorityId(actionValue);
			// If "additionalInfo" is absent this throws before anything is written, and the catch
			// skips the rest.
			String slaName = this.addonJson.getJSONObject("additionalInfo").getString("slaName");
			priorityJson.append((String.valueOf(priorityId)), this.requestId);
			// Putting the object back matters when it was created fresh above; an existing one is
			// the same instance.
			this.addonJson.put("priorityChange", priorityJson);
			addPriorityAuditRow((DataObject) this.addonJson.get("dataObject"), this.requestId, priorityId, slaName);
			ModuleFeatureCountsHandler.getInstance().incrementFeatureCount("priority_escalation", METrackerConstantsUtil.WORKFLOW_ESCALATION_COUNT, ADMPAuthUtil.ADMIN_LOGIN_ID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The row is only added to the DataObject, not committed here; its own catch means a failure
	 * still lets execute increment the counter.
	 */
	private void addPriorityAuditRow(DataObject dataObj, Long requestId, int priorityId, String slaName) {
		try {
			Row row = new Row("WFRequestPriorityAudit");
			row.set("REQUEST_ID", requestId);
			row.set("NEW_PRIORITY", priorityId);
			row.set("AUDIT_TIME", System.currentTimeMillis());
			dataObj.addRow(row);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
