/*
 * Unlocks a locked-out Active Directory user through the UNLOCK_USER request of IMADMPUtil.
 * checkPrerequisites is delegated to IMADMPUtil. execute encodes the domainName, userName and
 * destinationDevice inputs with StrUtil.encodeURIComponent and lets IMADMPUtil.getUserDomainNames
 * turn them into an account name and domain. It sends the request only when both exist and records
 * every returned message as an execution audit entry.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This is used to unlock the user in active directory.
 *
 */
public class IMUnlockADUser extends IMBlockAction {
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
        return IMADMPUtil.checkPrerequisites();
    }

    @Override
    protected void execute(HashMap inputs, Properties status) {
        String domainName = StrUtil.encodeURIComponent((String) inputs.get("domainName"));
        String userName = StrUtil.encodeURIComponent((String) inputs.get("userName"));
        String destinationDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationDevice"));
        String[] userDomainNames = IMADMPUtil.getUserDomainNames(userName, domainName, destinationDevice);
        Properties params = new Properties();
        // Index 0 is the account name and index 1 the domain. Each one that is missing adds its
        // own audit entry and sets status false.
        if (userDomainNames[0] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_username_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[1] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_domain_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[0] != null && userDomainNames[1] != null) {
            params.put("inputFormat", "[{'sAMAccountName':'" + userDomainNames[0] + "'}]");
            params.put("domainName", userDomainNames[1]);
            // Only reached with both parts present. The returned list is iterated without a null
            // check, so each entry must hold an Integer execution_status and a String message.
            List<HashMap<String, Object>> auditMessages = IMADMPUtil.execute("UNLOCK_USER", params, status);
            for (HashMap<String, Object> auditMessage : auditMessages) {
                addExecutionAudit((Integer) auditMessage.get("execution_status"), (String) auditMessage.get("message"));
            }
        }
    }
}
