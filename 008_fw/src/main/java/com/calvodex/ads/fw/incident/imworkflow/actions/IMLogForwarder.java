/*
 * Forwards a log message to a remote device as a workflow step. execute refuses the local host,
 * builds a forwarder config from the inputs and loads the forwarder class named in the input by
 * reflection. It passes that class the message flattened by getMessage, and the boolean it returns
 * sets the step status.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMLogForwarder extends IMBlockAction {

    @Override
    protected void execute(HashMap input, Properties status) {
        String destinationDevice = (String) input.get("destinationDevice");
        // Forwarding to this same host is refused before any config is built or any class is
        // loaded.
        if (CommonUtil.isSameHost(destinationDevice)) {
            status.put("status", "false");
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost", 
                new String[]{rb.getString("ads.incident_workflow.forward_logs")}));
            return;
        }
        try {
            HashMap<String, String> config = new HashMap<>();
            config.put("HOST", destinationDevice);
            config.put("FORWARDER_CLASS", (String) input.get("forwarderClass"));
            config.put("PORT", (String) input.get("port"));
            config.put("TYPE", (String) input.get("type"));
            config.put("IS_ENABLED", "true");
            config.put("severity", (String) input.get("severity"));
            config.put("version", (String) input.get("version"));
            config.put("protocol", (String) input.get("protocol"));
            // This audit entry is written before the send, so it appears even when forwarding then
            // fails.
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.log_forward_to", 
                new String[]{destinationDevice, (String) input.get("protocol"), (String) input.get("version"), 
                (String) input.get("severity")}));
            // forwarderClass must name a class on the classpath that has a no-argument constructor
            // and implements LogForwardInterface. A bad name, a failing constructor or a wrong
            // type throws and ends in the catch below.
            Class classobj = Class.forName((String) input.get("forwarderClass"));
            LogForwardInterface logForwardInterface = (LogForwardInterface) classobj.newInstance();
            boolean isSend = logForwardInterface.sendMessage(getMessage(new JSONObject((String) input.get("message"))), config);
            if (isSend) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.log_forward_initiated"));
                status.put("status", "true");
            } else {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.log_forward_failed"));
                status.put("status", "false");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(3,rb.getString("ads.incident_workflow.error_occured"));
            status.put("status", "false");
        }
    }

    /**
     * Flattens the top-level keys of the JSON message into a string map and uses toString for
     * nested values, so {"a":1} gives a="1". On an error the entries read so far are returned.
     */
    private HashMap getMessage(JSONObject msg) {
        HashMap<String, String> map = new HashMap<>();
        try {
            Iterator<String> keys = msg.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, msg.get(key).toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "IMLogForwarder.getMessage", e);
        }
        return map;
    }
}
