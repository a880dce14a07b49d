/*
 * Forwards one log message from the workflow to a remote host and refuses this host as the
 * destination. It builds a connection config with host, port, type, forwarder class, an enabled
 * flag and a PARAMS object holding severity, version and protocol. It then loads the forwarder
 * class named in the input by reflection and calls its sendMessage with the message parsed as
 * JSON.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.logforward.LogForwardInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMLogForwarder extends IMBlockAction {

    @Override
    protected void execute(HashMap input,Properties status){
        String destinationDevice = (String) input.get("destinationDevice");
        // A local destination is rejected before any parsing, and the audit message names
        // forwarding logs as the action that cannot run on localhost.
        if(CommonUtil.isSameHost(destinationDevice)) {
            status.put("status", "false");
            addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost", new String[]{rb.getString("ads.incident_workflow.forward_logs")}));
            return;
        }
        try {
            JSONObject config = new JSONObject();
            config.put("HOST", destinationDevice);
            config.put("FORWARDER_CLASS", (String)input.get("forwarderClass"));
            // port must be a numeric string; a missing or malformed value ends in the generic
            // error_occured audit.
            config.put("PORT", Integer.parseInt((String)input.get("port")));
            config.put("TYPE", (String)input.get("type"));
            config.put("IS_ENABLED", true);
            JSONObject params = new JSONObject();
            params.put("severity", (String)input.get("severity"));
            params.put("version", (String)input.get("version"));
            params.put("protocol", (String)input.get("protocol"));
            config.put("PARAMS", params);
            // This audit entry is written before the forwarder is loaded, so it appears even when
            // loading or sending fails.
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.log_forward_to", new String[]{destinationDevice, (String)input.get("protocol"), (String)input.get("version"), (String)input.get("severity")}));
            // The named class needs a public no-argument constructor and must implement
            // LogForwardInterface; otherwise reflection or the cast throws into the catch below.
            Class classobj = Class.forName((String)input.get("forwarderClass"));
            LogForwardInterface logForwardInterface = (LogForwardInterface)classobj.newInstance();
            // The message arrives as a JSON string and is parsed here. Only the boolean that
            // sendMessage returns decides the status.
            boolean isSend = logForwardInterface.sendMessage(new JSONObject((String)input.get("message")), config);
            if(isSend) {
                addExecutionAudit(2,rb.getString("ads.incident_workflow.log_forward_initiated"));
                status.put("status", "true");
            } else {
               addExecutionAudit(3,rb.getString("ads.incident_workflow.log_forward_failed"));
               status.put("status", "false");
            }
        } catch(Exception ex) {
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(3,rb.getString("ads.incident_workflow.error_occured"));
            status.put("status", "false");
        }
    }
}
