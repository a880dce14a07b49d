/*
 * Starts a command on a destination device and records the outcome in two places: the status
 * properties, where "status" is set to "true" or "false", and execution audit rows, with 2 for
 * progress and 3 for errors. execute looks up the device credentials and picks the platform from
 * the credential TYPE, or from the local os.name when the device is this host. It then hands off
 * to createWindowsProcess or createLinuxProcess. Windows runs go through a WMI script, and Linux
 * or Unix runs go through a local process or over SSH, with one fallback to common Linux
 * credentials.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WMIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * <p> This class used to create the process in windows, linux and unix system.
 */
public class IMCreateProcess extends IMBlockAction
{
    private static final String SCRIPTNAME = "createProcess.vbs";         // Script used to start the process on windows

    /**
     * <p> This method used to create the process on the destination device.
     *     The outcome is written into status and the execution audit.
     *     A started process is reported as started only, not as finished successfully.
     */
    @Override
    public void execute(HashMap inputDetails, Properties status)
    {
        // Any exception from the lookups or platform calls ends here, leaving status "false" and
        // the exception message in the audit.
        try
        {
            String destinationDevice = (String) inputDetails.get("destinationDevice");
            String operation = (String) inputDetails.get("operation");
            String processCmd = (String) inputDetails.get("processCmd");
            String startDir = (String) inputDetails.get("startDir");

            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);
            // The first lookup names only the device, with no credential type, and the returned
            // TYPE entry decides the platform below.
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);

            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.process_on", new String[]{rb.getString("ads.incident_workflow.starting"), processCmd, destinationDevice}));
            // An empty start directory becomes null, so the helpers receive null rather than an
            // empty path.
            startDir = startDir.length() == 0 ? null : startDir;

            // This local shadows the static osName field. It stays empty when no TYPE is found,
            // which sends the run to the Linux fallback branch.
            String osName = new String();
            if (credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }
            // For the local host the JVM's own os.name wins over any TYPE the credentials carry.
            if (CommonUtil.isSameHost(destinationDevice)) {
                osName = System.getProperty("os.name");
            }
            // Windows is matched as a case-insensitive substring, so a value such as "Windows
            // Server" counts, while Linux and Unix need an exact case-insensitive match.
            if (osName.toLowerCase().contains("windows")) {
                createWindowsProcess(credentials, destinationDevice, processCmd, startDir, status);
            } else if (osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("Unix")) {
                createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
            } else {
                // Any other or empty type, for example "AIX", is treated as Linux, and credentials
                // are fetched again with credentialType linux.
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, false);
                createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
            }

        }
        catch(Exception ex)
        {
            status.put("status", "false");
            addExecutionAudit(3, ex.getMessage());
            logger.log(Level.INFO, "", ex);
        }
    }


    /**
     * <p> This method used to create the process for linux and unix system.
     *     On failure with device specific credentials it retries with the common credentials.
     */
    private void createLinuxProcess(Properties credentials, String destinationDevice, String processCmd, String startDir, Properties status) throws Exception
    {
        // nohup is prefixed unless already present, so "top -b" becomes "nohup top -b" and "nohup
        // top -b" is kept as is.
        String command = processCmd;
        if (!processCmd.startsWith("nohup")) {
            command = "nohup " + processCmd;
        }
        if (CommonUtil.isSameHost(destinationDevice)) {
            // On this host the command runs directly through ProcessUtil and SSH is not used; exit
            // code 0 is reported as started.
            HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, command, "");
            Integer exitCode = (Integer) resultMap.get("exitCode");
            ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
            if (exitCode == 0) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
                status.put("status", "true");
            } else {
                status.put("status", "false");
                // The failure audit joins the localized exit code with the captured output lines.
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{exitCode.toString()}) + ". " + resultArr.toString());
            }
            return;
        }

        
        // The port defaults to 22. A PORT_NUMBER entry must be a numeric string, or parseInt
        // throws and the caller's catch records a failure.
        Integer port = 22;
        if (credentials.get("PORT_NUMBER") != null) {
           port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
        }
        String userName = (String) credentials.getProperty("USERNAME");
        String password = (String) credentials.getProperty("PASSWORD");
        HashMap result = SSHHandler.changeDirExecuteCommand(destinationDevice, userName, password, command , port, startDir);
        // executionStatus 0 means the remote command returned success, and any other value goes to
        // the error handling below.
        int returnCode = (int) result.get("executionStatus");
        if (returnCode == 0) {
            addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
            status.put("status", "true");
        } else {
            String errorMessage = new String();
            // A non-empty error message is preferred, and otherwise the command output is used as
            // the error text.
            if(result.get("errorMessage") != null && result.get("errorMessage").toString().length()!=0){
                errorMessage=(String)result.get("errorMessage");
                // A long running process keeps the session open until it times out
                if(errorMessage.equalsIgnoreCase("SSH session timed out")){
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
                    status.put("status", "true");
                    return;
                }
            }else{
                errorMessage=(String)result.get("output");
            }
            // The error text is looked up in the resource bundle as a key.
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage));
            status.put("status", "false");
            // A retry happens only when isCommonCred is present and false. It calls this method
            // again with the common Linux credentials, which overwrites status with the retry's
            // result.
            if (credentials.get("isCommonCred") != null && !(boolean) credentials.get("isCommonCred")) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, true);
                // A missing or empty common username leaves the failure in place and adds only an
                // audit note.
                if (credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length() != 0) {
                    createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
                } else {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                }
            }
        }

    }

    /**
     * <p> This method used to create the process for windows system.
     */
    private void createWindowsProcess(Properties credentials, String destinationDevice, String processCmd, String startDir, Properties status) throws Exception
    {
        // The WMI helper runs SCRIPTNAME against the device with the given credentials, and its
        // "status" boolean decides success.
        HashMap resultMap = WMIUtil.createNewProcess(SCRIPTNAME, credentials, destinationDevice, processCmd, startDir);
        boolean isExecuted = (boolean) resultMap.get("status");
        if (isExecuted) {
            status.put("status", "true");
            addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
        } else {
            status.put("status", "false");
            String errorMessage = rb.getString("ads.incident_workflow.error_occured");
            if(resultMap.get("statusMessage") != null) {
                // A returned statusMessage is treated as a bundle key and appended to the generic
                // error text.
                errorMessage += " " + rb.getString((String) resultMap.get("statusMessage"));
            }
            addExecutionAudit(3, errorMessage);
        }
    }
}
