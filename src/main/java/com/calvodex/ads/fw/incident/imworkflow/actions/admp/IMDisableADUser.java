/*
 * Disables an Active Directory user account as one incident workflow action. checkPrerequisites
 * defers entirely to IMADMPUtil.checkPrerequisites. execute passes the domainName, userName and
 * destinationDevice inputs through StrUtil.encodeURIComponent and asks
 * IMADMPUtil.getUserDomainNames for the account name and domain. Only when both come back does it
 * send a DISABLE_USER request through IMADMPUtil.execute and copy each returned message into the
 * execution audit.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This is used to disable the user in active directory.
 *
 */
public class IMDisableADUser extends IMBlockAction {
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
        // Index 0 of the returned array is used as the sAMAccountName and index 1 as the domain.
        // The two checks run independently, so a run missing both gets two audit entries and
        // status false.
        if (userDomainNames[0] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_username_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[1] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_domain_provided"));
            status.put("status", "false");
        }
        // No request is sent unless both parts are present. status is handed on to
        // IMADMPUtil.execute, and each message it returns carries its own execution_status code
        // into the audit.
        if (userDomainNames[0] != null && userDomainNames[1] != null) {
            params.put("inputFormat", "[{'sAMAccountName':'" + userDomainNames[0] + "'}]");
            params.put("domainName", userDomainNames[1]);
            List<HashMap<String, Object>> auditMessages = IMADMPUtil.execute("DISABLE_USER", params, status);
            for (HashMap<String, Object> auditMessage : auditMessages) {
                addExecutionAudit((Integer) auditMessage.get("execution_status"), (String) auditMessage.get("message"));
            }
        }
    }
}
