package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WFRuleResultDetailsTest {

    @Test
    void ruleAssignedToWorkflowGroupIsSerializedUnderItsGroupKey() throws Exception {
        // Notifications are off and the template arrays are empty, so the stored rule holds little
        // more than its technician list.
        JSONObject stored = new JSONObject()
                .put("ruleTriggerId", 2)
                .put("priority", -1)
                .put("isNotificationEnabled", false)
                .put("isRejectedNotificationEnabled", false)
                .put("assignToTechnicianList", new JSONObject().put("GROUP_7", "Helpdesk"))
                .put("wfNotification", new JSONObject().put("notificationTemplateId", new org.json.JSONArray()))
                .put("rejectedNotification", new JSONObject().put("notificationTemplateId", new org.json.JSONArray()));

        WFRuleResultDetails details = new WFRuleResultDetails(stored, ResourceBundleMgr.getInstance().getBundle());

        // A GROUP_ key in the technician list must keep its name through toJSONObject, not be read
        // as a technician id.
        JSONObject assignTo = details.toJSONObject().getJSONObject("assignToTechnicianList");
        assertTrue(assignTo.has("GROUP_7"));
    }
}
