/*
 * Workflow block that disables an Active Directory computer account through the shared REST
 * helper. It takes the computer name from the userName input and the domain from the shared
 * resolver, reports each missing value, and sends DISABLE_COMPUTER only when both are present.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class IMDisableADComputer extends IMBlockAction {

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
        String domainName = StrUtil.encodeURIComponent((String)inputs.get("domainName"));
        String userName = StrUtil.encodeURIComponent((String)inputs.get("userName"));
        String destinationDevice = StrUtil.encodeURIComponent((String)inputs.get("destinationDevice"));
        String[] userDomainNames = IMADMPUtil.getUserDomainNames(userName, domainName, destinationDevice);
        Properties params = new Properties();
        // A missing name and a missing domain each add their own failure entry and mark the block
        // status false.
        if (userDomainNames[0] == null) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_username_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[1] == null) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided"));
            status.put("status", "false");
        }
        // When either value is missing, no request is sent and no extra generic entry is added.
        if (userDomainNames[0] != null && userDomainNames[1] != null) {
            // Active Directory computer account names end with $, so a host PC01 is sent as
            // sAMAccountName PC01$.
            params.put("inputFormat", "[{'sAMAccountName':'" + userDomainNames[0] + "$'}]");
            params.put("domainName", userDomainNames[1]);
            // The reply sets status, and each returned entry is copied into this block's audit.
            List<HashMap<String, Object>> auditMessages = IMADMPUtil.execute("DISABLE_COMPUTER", params, status);
            for (HashMap<String, Object> auditMessage : auditMessages) {
                addExecutionAudit((Integer) auditMessage.get("execution_status"), (String) auditMessage.get("message"));
            }
        }
    }
}
