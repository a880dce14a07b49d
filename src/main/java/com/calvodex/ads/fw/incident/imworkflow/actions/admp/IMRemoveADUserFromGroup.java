/*
 * Removes an Active Directory user from one named group or from all groups through the
 * ADD_REMOVE_GROUPS request of IMADMPUtil. execute parses the groupName input as JSON whose RADIO
 * entry picks the mode. It resolves the account and domain with IMADMPUtil.getUserDomainNames and
 * only then builds the request parameters. The returned messages become execution audit entries.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This is used to remove the user from group in active directory.
 *
 */
public class IMRemoveADUserFromGroup extends IMBlockAction {
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
        return IMADMPUtil.checkPrerequisites();
    }

    @Override
    protected void execute(HashMap inputs, Properties status) {
        String domainName = StrUtil.encodeURIComponent((String) inputs.get("domainName"));
        String userName = StrUtil.encodeURIComponent((String) inputs.get("userName"));
        String destinationDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationDevice"));
        // The groupName input is a JSON string, not a plain name. Its RADIO key chooses the mode,
        // and in the group mode its groupName key holds the group to remove.
        JSONObject groupJSON = new JSONObject((String) inputs.get("groupName"));
        String groupType = null;
        if (groupJSON != null) {
            groupType = (String) groupJSON.get("RADIO");
        }
        String[] userDomainNames = IMADMPUtil.getUserDomainNames(userName, domainName, destinationDevice);
        Properties params = new Properties();
        // A missing account name or domain is audited here and marks status false. The else branch
        // further down then adds a second, generic error entry for the same run.
        if (userDomainNames[0] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_username_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[1] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_domain_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[0] != null && userDomainNames[1] != null && groupType != null) {
            params.put("inputFormat", "[{'sAMAccountName':'" + userDomainNames[0] + "'}]");

            // Modes are compared ignoring case. RADIO group yields removeGroup as [ + groupName +
            // ] with isRemoveFromAllGroup false, while all sets only isRemoveFromAllGroup true.
            // Any other value sets neither key, yet the request is still sent.
            if (groupType.equalsIgnoreCase("group")) {
                params.put("removeGroup", "[" + groupJSON.get("groupName") + "]");
                params.put("isRemoveFromAllGroup", "false");

            } else if (groupType.equalsIgnoreCase("all")) {
                params.put("isRemoveFromAllGroup", "true");
            }

            params.put("domainName", userDomainNames[1]);
            List<HashMap<String, Object>> auditMessages = IMADMPUtil.execute("ADD_REMOVE_GROUPS", params, status);
            for (HashMap<String, Object> auditMessage : auditMessages) {
                addExecutionAudit((Integer) auditMessage.get("execution_status"), (String) auditMessage.get("message"));
            }
        } else {
            // Reached when the account name, the domain or the RADIO mode is missing. Unlike the
            // earlier checks, this entry does not itself change status.
            addExecutionAudit(Integer.valueOf(3),
                    rb.getString("ads.incident_workflow.exec_status.unknown") + " " +
                    rb.getString("ads.incident_workflow.error_occured"));
        }
    }
}
