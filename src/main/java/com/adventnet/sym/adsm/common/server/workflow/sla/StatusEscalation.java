/*
 * Moves a workflow request to cancelled or closed when an SLA escalation fires. The setters must
 * be called before execute, which loads the request through WFViewRequest. It acts only if the
 * request is not already committed, rejected, canceled or closed. Cancelling also resolves the
 * rule's rejection notification templates for the current step, caches them on the shared add-on
 * JSON, and starts email-template and push notification triggers. Closing only updates task and
 * request status, and any exception is printed and swallowed.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONObject;

public class StatusEscalation implements WorkflowEscalation {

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
			// A missing or empty action input makes execute return without changing status or
			// incrementing the counter.
			if (this.actionInput == null || this.actionInput.isEmpty()) {
				return;
			}
			String actionValue = this.actionInput.getString("actionValue");
			// The template cache lives on the shared add-on JSON, so several escalations in one
			// run load each template's details only once.
			JSONObject notificationTemplates = this.addonJson.has("notificationTemplates") ? this.addonJson.getJSONObject("notificationTemplates")
					: new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			WFViewRequest wfViewRequest = new WFViewRequest(this.requestId, rb);
			// This flag guards both the cancel and the close branch, not just rejection.
			boolean isAllowToRejectRequest = !Arrays.asList(new Integer[] { WorkFlowUtil.WORKFLOW_STATUS_COMMITED, WorkFlowUtil.WORKFLOW_STATUS_REJECTED,
					WorkFlowUtil.WORKFLOW_STATUS_CANCELED, WorkFlowUtil.WORKFLOW_STATUS_CLOSED }).contains(wfViewRequest.getWorkflowStatus());
			// For a request already in a final status neither branch matches, so the else throws
			// and the feature counter is not incremented.
			if ((actionValue.equals("admp.workflow.view_request.status.canceled")) && (isAllowToRejectRequest)) {
				Integer statusId = wfViewRequest.getWorkflowStatus();
				BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId());
				// The step id derived from the current status and processed count is reused as the
				// trigger id for templates, the macro and the push notification; it is computed
				// from the status read before the updates below.
				int currentWorkFlow = businessWorkflowRule.getNextElement(statusId, wfViewRequest.getwFProcessedCount());
				WFAssignToRule ruleDetails = new WFAssignToRule(wfViewRequest.getWfRuleId(), rb);
				ruleDetails.initRuleResultData(Boolean.TRUE.booleanValue());
				Long[] rejectedNotificationTemplateIds = ruleDetails.getRejectedNotificationTemplateIdList(Long.valueOf(currentWorkFlow));
	
				wfViewRequest.updateRejectRequestTaskStatus();
	
				// The returned table reports through "isModified" whether the change was applied;
				// notifications go out only then, and only when the rule defines rejection
				// templates.
				Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfViewRequest, ADMPAuthUtil.ADMIN_LOGIN_ID, null, Integer
						.valueOf(WorkFlowUtil.WORKFLOW_STATUS_CANCELED),
						Integer.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED), Boolean.FALSE.booleanValue(), Boolean.TRUE
								.booleanValue());
	
				if ((hash.get("isModified") != null) && (((Boolean) hash.get("isModified")).booleanValue())
						&& (rejectedNotificationTemplateIds != null)) {
					ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
					for (Long notificationTemplateId : rejectedNotificationTemplateIds) {
						// Cache keys are template ids as strings and the stored values are
						// NotificationTemplate objects; with ids [5, 7] and 5 already cached, only
						// 7 is loaded.
						if (!notificationTemplates.has(String.valueOf(notificationTemplateId))) {
							JSONObject templateDetails = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
							NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, templateDetails);
							notificationTemplates.put(String.valueOf(notificationTemplateId), notificationTemplate);
						}
						associatedTemplates.add(((NotificationTemplate) notificationTemplates.get(String.valueOf(notificationTemplateId))));
					}
					// Writing the object back matters when it was created fresh above.
					this.addonJson.put("notificationTemplates", notificationTemplates);
					
					// The macro receives the request id, the step id as trigger id and the
					// cancelled request status.
					NotificationMacro macro = new WFNotificationMacro();
					Hashtable<String, Object> macroDetailsMap = new Hashtable<>();
					macroDetailsMap.put("requestId", this.requestId);
					macroDetailsMap.put("triggerId", Long.valueOf(currentWorkFlow));
					macroDetailsMap.put("adsmWorkFlowStatusID", Long.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED));
					macro.init(macroDetailsMap);
					
					String source = "admp.workflow.sla.title_name";
					NotificationTrigger trigger = new NotificationTrigger(null, rb, ADMPAuthUtil.ADMIN_LOGIN_ID, macro,
							"Workflow", source);
					trigger.setNotificationTemplates(associatedTemplates);
					// Templates must be set on the trigger before it is started.
					trigger.start();
	
					// The push payload carries only a fixed "NA" flag and the request id.
					new PushNotificationTrigger(ADMPAuthUtil.ADMIN_LOGIN_ID, Long.valueOf(currentWorkFlow), this.requestId,
							new JSONObject().put("NA", 1).put("REQUEST_ID", this.requestId), rb).start();
				}
			}
			else if ((actionValue.equals("admp.workflow.view_request.status.closed")) && (isAllowToRejectRequest)) {
				// Closing updates the task status, then the request status, and sends no
				// notifications.
				wfViewRequest.updateClosedRequestTaskStatus();
				WorkFlow.modifyRequestWorkflowWithCount(wfViewRequest, ADMPAuthUtil.ADMIN_LOGIN_ID, null, Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_CLOSED),
						Integer.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED), Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
			}
			else {
				// Thrown for any other action value; the catch below only prints it.
				throw new IllegalArgumentException(String.format("Specified workflow status: '%s' is not a supported", new Object[] { actionValue }));
			}
			// Reached only after one of the two branches completed without an exception.
			ModuleFeatureCountsHandler.getInstance().incrementFeatureCount("status_escalation", METrackerConstantsUtil.WORKFLOW_ESCALATION_COUNT, ADMPAuthUtil.ADMIN_LOGIN_ID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
