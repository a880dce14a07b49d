/*
 * Sends an SNMP trap to a remote device through the JNI trap handler, using credentials looked up
 * with type "SNMP Trap" for that device. The local host is refused up front. An unsupported
 * version, a failed send and any exception all end with an error audit and status "false". Only a
 * successful send returns early with "true".
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.adk.fw.onpremise.jni.modules.libsnmputil.SNMPTrapJNIHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class IMSendSnmpTrap extends IMBlockAction {

    @Override
    protected void execute(HashMap input, Properties status) {
        sendTrap(input, status);
    }

    private void sendTrap(HashMap input, Properties status) {
        String destinationDevice = (String) input.get("destinationDevice");
        if (CommonUtil.isSameHost(destinationDevice)) {
            status.put("status", "false");
            addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost", new String[]{rb.getString("SNMP Trap")}));
        } else {
            try {
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("destinationDevice", destinationDevice);
                credentialDetails.setProperty("credentialType", "SNMP Trap");
                Properties credentials = IMUtil.getCredentials(credentialDetails, true);
                // The version must be exactly "1", "2" or "3"; a missing VERSION becomes "" and is
                // reported as no common credential.
                List<String> supportedVersions = Arrays.asList("1", "2","3");
                String version = credentials.getProperty("VERSION", "");
                if (!supportedVersions.contains(version.toLowerCase())) {
                    addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_common_cred"));
                } else {
                    addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executing_with_common_cred"));
                    // The whole workflow input goes to the handler along with the credentials.
                    boolean boolStatus = SNMPTrapJNIHandler.sendTrap(input, credentials);
                    if (boolStatus) {
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.snmp_trap_sent"));
                        status.put("status", "true");
                        return;
                    }
                }
            } catch (Exception ex) {
                // The exception is only logged; control falls through to the shared failure audit
                // and status below.
                logger.log(Level.WARNING, "sendTrap:: error occurred in send trap workflow", ex);
            }
            logger.log(Level.INFO, "sendTrap:: trap was not sent");
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.error_occured"));
            status.put("status", "false");
        }
    }
}
