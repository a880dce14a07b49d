/*
 * Workflow block that adds an Active Directory user to a group through the shared REST helper. It
 * resolves user and domain, records a failure for each one that is missing, and sends an
 * ADD_REMOVE_GROUPS request with an addGroup parameter only when user, domain and group are all
 * present.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class IMAddADUserToGroup extends IMBlockAction {
    /**
     * blockJson is not used; returns null when the product is integrated, otherwise the
     * prerequisite text and help link.
     */
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson){
        return IMADMPUtil.checkPrerequisites();
    }

    @Override
    protected void execute(HashMap inputs, Properties status) {
        // Inputs are URI-encoded before resolving, so the values later appended to the request URL
        // are already encoded.
        String domainName = StrUtil.encodeURIComponent((String)inputs.get("domainName"));
        String userName = StrUtil.encodeURIComponent((String)inputs.get("userName"));
        String groupName = StrUtil.encodeURIComponent((String) inputs.get("groupName"));
        String destinationDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationDevice"));
        String[] userDomainNames = IMADMPUtil.getUserDomainNames(userName, domainName, destinationDevice);
        Properties params = new Properties();
        // A missing user and a missing domain are reported separately, so both entries can be
        // recorded in one run.
        if (userDomainNames[0] == null) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_username_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[1] == null) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided"));
            status.put("status", "false");
        }
        // The group name is also required. Otherwise one generic unknown-error entry is added on
        // top of any missing-name entries above.
        if (userDomainNames[0] != null && userDomainNames[1] != null && groupName != null) {
            params.put("inputFormat", "[{'sAMAccountName':'" + userDomainNames[0] + "'}]");
            // The group is sent inside brackets, for example [Admins].
            params.put("addGroup", "[" + groupName + "]");
            params.put("domainName", userDomainNames[1]);
            // status is passed on so the helper can set it to true or false from the reply, and
            // each returned entry is copied into this block's audit.
            List<HashMap<String, Object>> auditMessages = IMADMPUtil.execute("ADD_REMOVE_GROUPS", params, status);
            for (HashMap<String, Object> auditMessage : auditMessages) {
                addExecutionAudit((Integer) auditMessage.get("execution_status"), (String) auditMessage.get("message"));
            }
        }
        else {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.exec_status.unknown") + " " + rb.getString("ads.incident_workflow.error_occured"));
            status.put("status", "false");
        }
    }
}
