/*
 * Starts a command as a process on a target device and records the result in two places: the
 * "status" key of the shared properties and the execution audit. execute looks up credentials for
 * the device and picks a platform from the credential TYPE, or from the local OS name when the
 * device is this host. It then hands off to one of two launch paths: the Windows path runs a WMI
 * script, and the Linux path runs the command locally or over SSH. After a failed remote run, the
 * Linux path may call itself again with common Linux credentials.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.util.WMIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class IMCreateProcess extends IMBlockAction {

    /**
     * Script name passed to WMIUtil.createNewProcess on every Windows launch.
     */
    private static final String SCRIPTNAME = "createProcess.vbs";

    @Override
    public void execute(HashMap input, java.util.Properties status) {
        try {
            String destinationDevice = (String) input.get("destinationDevice");
            String operation = (String) input.get("operation");
            String processCmd = (String) input.get("processCmd");
            String startDir = (String) input.get("startDir");

            java.util.Properties credentialDetails = new java.util.Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);

            // This first lookup sets only the device; credentialDetails is reused below, with
            // credentialType added when a Linux lookup is needed.
            java.util.Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.process_on", new String[]{rb.getString("ads.incident_workflow.starting"), processCmd, destinationDevice}));

            // An empty start directory becomes null, so the launchers receive no directory instead
            // of an empty string.
            startDir = (startDir.length() == 0 ? null : startDir);
            String osName = new String();

            if (credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }
            // For the local host, the JVM's os.name overrides any credential TYPE, so a local
            // launch follows the platform actually running.
            if (com.calvodex.ads.fw.common.util.CommonUtil.isSameHost(destinationDevice)) {
                osName = System.getProperty("os.name");
            }

            // Example: a TYPE of "Windows Server" lowercases to contain "windows" and goes to WMI.
            // Any other value, including the empty default when TYPE is absent, takes the Linux
            // path.
            if (osName.toLowerCase().contains("windows")) {
                createWindowsProcess(credentials, destinationDevice, processCmd, startDir, status);
            } else {
                // When the type is not exactly Linux or Unix (ignoring case), such as an empty or
                // other OS name, credentials are fetched again as Linux credentials for the same
                // device before launching.
                if (!(osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("Unix"))) {
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
                }
                createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
            }

        } catch (Exception ex) {
            // Any exception from the credential lookup or the launch ends with status false and
            // the exception message audited at level 3.
            status.put("status", "false");
            addExecutionAudit(Integer.valueOf(3), ex.getMessage());
            logger.log(Level.INFO, "", ex);
        }
    }

    private void createLinuxProcess(java.util.Properties credentials, String destinationDevice, String processCmd, String startDir, java.util.Properties status) throws Exception {
        String command = processCmd;
        // A command that does not already begin with nohup gets it as a prefix, e.g. "./run.sh"
        // becomes "nohup ./run.sh".
        if (!processCmd.startsWith("nohup")) {
            command = "nohup " + processCmd;
        }

        // A local launch runs the command directly without SSH; startDir is not used on this path,
        // and only the exit code decides success.
        if (com.calvodex.ads.fw.common.util.CommonUtil.isSameHost(destinationDevice)) {
            HashMap resultMap = com.calvodex.ads.fw.onpremise.util.ProcessUtil.executeAndGetOutputAndExitCode(false, command, "");
            Integer exitCode = (Integer) resultMap.get("exitCode");
            java.util.ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
            if (exitCode == 0) {
                addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.process_started"));
                status.put("status", "true");
            } else {
                status.put("status", "false");
                addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.error_code", new String[]{exitCode.toString()}) + ". " + resultArr.toString());
            }
            return;
        }

        Integer port = 22;
        // PORT defaults to 22, and the literal string "null" counts as absent. A value such as
        // "2222" is parsed to 2222.
        if (credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))) {
            port = Integer.parseInt((String) credentials.get("PORT"));
        }
        String userName = credentials.getProperty("USERNAME");
        String password = credentials.getProperty("PASSWORD");

        // When no PASSWORD is stored, AUTH_CHALLENGE is passed to the SSH session as the secret
        // instead.
        if (password == null) {
            password = credentials.getProperty("AUTH_CHALLENGE");
        }

        SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);
        HashMap result = sshSession.changeDirExecuteCommand(command, startDir);
        // The session is disconnected before the result map (executionStatus, output,
        // errorMessage) is inspected.
        sshSession.disconnect();
        int returnCode = (int) result.get("executionStatus");
        if (returnCode == 0) {
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.process_started"));
            status.put("status", "true");
        } else {
            String errorMessage = new String();
            // With no errorMessage, the command output becomes the message. Either way, the text
            // is used as a resource bundle key in the audit below.
            if (result.get("errorMessage") == null || result.get("errorMessage").toString().length() == 0) {
                errorMessage = (String) result.get("output");
            } else {
                errorMessage = (String) result.get("errorMessage");
                // An SSH timeout is counted as a successful start and returns before any retry
                // with common credentials.
                if (errorMessage.equalsIgnoreCase("SSH session timed out")) {
                    addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.process_started"));
                    status.put("status", "true");
                    return;
                }
            }
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage));
            status.put("status", "false");

            // A retry happens only when the credentials are explicitly marked as not common.
            // Common Linux credentials are then fetched; if they carry a username, the whole Linux
            // launch runs again recursively and overwrites status.
            if (credentials.get("isCommonCred") != null && !(boolean) credentials.get("isCommonCred")) {
                addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executing_with_common_cred"));
                java.util.Properties credentialDetails = new java.util.Properties();
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, true);
                if (credentials.get("USERNAME") != null && ((String) credentials.get("USERNAME")).length() != 0) {
                    createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
                } else {
                    addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_common_cred"));
                }
            }
        }
    }

    private void createWindowsProcess(java.util.Properties credentials, String destinationDevice, String processCmd, String startDir, java.util.Properties status) throws Exception {
        HashMap resultMap = WMIUtil.createNewProcess(SCRIPTNAME, credentials, destinationDevice, processCmd, startDir);
        boolean isExecuted = (boolean) resultMap.get("status");
        if (isExecuted) {
            status.put("status", "true");
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.process_started"));
        } else {
            status.put("status", "false");
            String errorMessage = rb.getString("ads.incident_workflow.error_occured");
            if (resultMap.get("statusMessage") != null) {
                errorMessage += (" " + rb.getString((String) resultMap.get("statusMessage")));
            }
            addExecutionAudit(Integer.valueOf(3), errorMessage);
        }
    }

}
