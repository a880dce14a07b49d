/*
 * Performs a log-off, shutdown or restart of a remote host as an incident-workflow block action.
 * execute reads the option, the forced flag, the target device and the host OS from the input map.
 * When the flag is set it adds 4 to the option, then rejects codes it cannot name and rejects the
 * local host. Windows targets get a cscript command line for a bundled VBScript, and its captured
 * output is judged by processOutput. Linux targets go to shutdownLinux, which runs poweroff or
 * reboot over SSH and may retry once with credentials fetched with the true flag. Results are
 * reported through the "status" property and audit entries at levels 2 (progress) and 3 (error).
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProcessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMWindowsAdminTask extends IMBlockAction {

    private static final String SCRIPTNAME      =   "restartServer.vbs";
    /**
     * Each forced code equals its plain code plus 4, so execute can use FORCE_LOG_OFF as the
     * offset that turns a plain code into its forced one. The resulting number is passed unchanged
     * to the script as /operation.
     */
    private static final int LOG_OFF            =   0;
    private static final int SHUTDOWN           =   1;
    private static final int RESTART            =   2;
    private static final int FORCE_LOG_OFF      =   4;
    private static final int FORCE_SHUTDOWN     =   5;
    private static final int FORCE_RESTART      =   6;

    @Override
    public void execute(HashMap input, Properties status) {
        try {
            String shutDownOption       =   (String) input.get("shutDownOption");
            String isForced             =   (String) input.get("isForced");
            String destinationDevice    =   (String) input.get("destinationDevice");
            String hostOs               =   (String) input.get("hostOs");
            // A null or non-numeric option throws NumberFormatException here, which the catch
            // below turns into status "false" and a level 3 audit.
            Integer operation           =   Integer.parseInt(shutDownOption);
            // For example, option "2" with isForced "true" gives 6 (FORCE_RESTART). parseBoolean
            // is false for null or any text other than "true" in any case. Option "3" gives 3 or
            // 7, and both fall outside the known codes.
            operation = Boolean.parseBoolean(isForced)
                        ? (operation + FORCE_LOG_OFF) : operation;
            String operationReadable =   getOperationReadable(operation);
            // getOperationReadable returns the literal "ERROR" for any code outside the six
            // constants, so this comparison is how unknown codes are caught.
            if(operationReadable.equals("ERROR")){
                status.put("status", "false");
                addExecutionAudit(3,rb.getString("ads.incident_workflow.unknown_operation"));
                return;
            }
            // The action refuses to target the machine running this code, since that would stop
            // the server itself.
            if(CommonUtil.isSameHost(destinationDevice)){
                status.put("status","false");
                addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost",new String[] {operationReadable}));
                return;
            }
            // A null hostOs throws here and is reported by the catch. A value other than windows
            // or linux skips both branches.
            if(hostOs.equalsIgnoreCase("windows")) {
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("credentialType", "windows");
                credentialDetails.setProperty("destinationDevice", destinationDevice);
                // The domain name is optional and is only added to the lookup when the input
                // supplies one.
                if(input.get("domainName") != null){
                    credentialDetails.setProperty("domainName", (String) input.get("domainName"));
                }
                Properties credentials = IMUtil.getCredentials(credentialDetails, false);
                StringBuilder command = new StringBuilder();
                // The script path is wrapped in quotes so that spaces in server.home stay inside
                // one argument. It resolves to server.home/bin/adsf/restartServer.vbs.
                command.append(new StringBuilder().append("\"").append(System.getProperty("server.home")).append(File.separator).append("bin").append(File.separator).append("adsf").append(File.separator).append(SCRIPTNAME).append("\"").toString());
                command.append(" \"//Nologo\"");
                command.append(" \"/deviceName:" + destinationDevice + "\"");
                // If no username is found, placeholder no_login values are sent and a warning is
                // audited, but the script still runs.
                if(credentials != null && !credentials.isEmpty() && credentials.get("USERNAME") != null){
                    command.append(" \"/userName:" + credentials.getProperty("USERNAME") + "\"");
                    command.append(" \"/password:" + credentials.getProperty("PASSWORD")+ "\"");
                }
                else{
                    command.append(" \"/userName:no_login\"");
                    command.append(" \"/password:no_login\"");
                    addExecutionAudit(2,rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
                }
                command.append(" \"/operation:" + operation + "\"");
                addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow.windows_device_operation",new String[]{operationReadable,destinationDevice}));
                // cscript runs with the assembled arguments, and the list of output lines is
                // handed to processOutput, which sets the status.
                ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString());
                processOutput(resultArr, status);
            } else if (hostOs.equalsIgnoreCase("linux")) {
                shutdownLinux(destinationDevice, operation, status);
            }
        } catch (Exception ex) {
            status.put("status", "false");
            addExecutionAudit(3, ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * Maps the operation code to a shell command and runs it over SSH, using the port from the
     * stored credentials when one is present.
     */
    private void shutdownLinux(String destinationDevice, int operation, Properties status) throws Exception {
        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("credentialType", "linux");
        credentialDetails.setProperty("destinationDevice", destinationDevice);
        Properties credentials = IMUtil.getCredentials(credentialDetails, false);
        // Port 22 is used unless the credentials carry a PORT_NUMBER string, which must parse as
        // an integer.
        Integer port = 22;
        if(credentials.get("PORT_NUMBER") != null){
            port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
        }
        // The distribution is looked up over SSH before the operation is checked, so a log-off
        // request still opens a connection.
        String linuxDistribution = SSHHandler.getLinuxDistribution(destinationDevice, (String)credentials.get("USERNAME"), (String)credentials.get("PASSWORD"), port);
        String command = "poweroff";
        // Log-off has no Linux command here, so both log-off codes are rejected as unknown
        // operations.
        if(operation == LOG_OFF || operation == FORCE_LOG_OFF){
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.unknown_operation"));
            return;
        }
        // On FreeBSD the force flag changes nothing: the restart codes become plain reboot, and
        // the shutdown codes keep the plain poweroff default.
        if(linuxDistribution.equalsIgnoreCase("freebsd")){
            switch(operation){
                case RESTART:
                case FORCE_RESTART:
                    command = "reboot";
                    break;
                default:
                    break;
            }
        }
        else{
            // On other distributions each forced code adds -f to poweroff or reboot.
            switch(operation){
                case SHUTDOWN:
                    command = "poweroff";
                    break;
                case FORCE_SHUTDOWN:
                    command = "poweroff -f";
                    break;
                case RESTART:
                    command = "reboot";
                    break;
                case FORCE_RESTART:
                    command = "reboot -f";
                    break;
                default:
                    break;
            }
        }
        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.executing_command_on_machine",new String[] {command,destinationDevice}));
        HashMap result = SSHHandler.executeCommandGetOutput(destinationDevice, (String) credentials.get("USERNAME"), (String) credentials.get("PASSWORD"), command, port);
        int executionStatus;
        executionStatus = (int) result.get("executionStatus");
        // An executionStatus of 0 counts as success. Any other value is a failure, which may
        // trigger the retry below.
        if (executionStatus == 0) {
            status.put("status", "true");
            addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
        } else {
            String errorMessage = new String();
            // A non-empty errorMessage takes precedence. Otherwise the command's outputMessage is
            // reported as the error text.
            if (result.get("errorMessage") != null && result.get("errorMessage").toString().length()!= 0) {
                errorMessage = (String) result.get("errorMessage");
            } else {
                errorMessage = (String) result.get("outputMessage");
            }
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + errorMessage);
            // The retry runs only when the first credentials are flagged with isCommonCred false.
            // The lookup is repeated with the true flag and the same command.
            if (credentials.get("isCommonCred")!=null && !((boolean) credentials.get("isCommonCred"))) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                credentials = IMUtil.getCredentials(credentialDetails, true);
                String userName = null, password = null;
                // The retry needs a non-empty username. Without one, a level 3 audit is logged and
                // the earlier failure status stands.
                if(credentials != null && credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length() != 0){
                    userName = credentials.getProperty("USERNAME");
                    password = credentials.getProperty("PASSWORD");
                    result = SSHHandler.executeCommandGetOutput(destinationDevice, (String) credentials.get("USERNAME"), (String) credentials.get("PASSWORD"), command, port);
                    if ((int) result.get("executionStatus") == 0) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
                    } else {
                        status.put("status", "false");
                       if (result.get("errorMessage") != null && result.get("errorMessage").toString().length()!= 0) {
                            errorMessage = (String) result.get("errorMessage");
                        } else {
                            errorMessage = (String) result.get("outputMessage");
                        }
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage));
                    }
                } else {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                }
            }
        }
    }
    /**
     * Maps an operation code to its localized label from the resource bundle, returning "ERROR"
     * for any other code.
     */
    private String getOperationReadable(int operationCode) {
        switch (operationCode) {
            case LOG_OFF:
                return rb.getString("ads.incident_workflow.log_off");
            case SHUTDOWN:
                return rb.getString("ads.incident_workflow.shutdown");
            case RESTART:
                return rb.getString("ads.incident_workflow.restart");
            case FORCE_LOG_OFF:
                return rb.getString("ads.incident_workflow.log_off_force");
            case FORCE_SHUTDOWN:
                return rb.getString("ads.incident_workflow.shutdown_force");
            case FORCE_RESTART:
                return rb.getString("ads.incident_workflow.restart_force");
        }
        return "ERROR";
    }

    /**
     * Reads the script's output lines and sets status from error markers or from a return-code
     * line.
     */
    protected void processOutput(ArrayList resultArr, Properties status) {
        String resultStr = resultArr.toString();
        Matcher m;
        // The joined list is searched first, and then each line is scanned so that only the first
        // matching error line is audited. Lines containing "Error #  NO INSTANCE" do not count as
        // errors.
        if (resultStr.indexOf("Error #") != -1 && resultStr.indexOf("Error #  NO INSTANCE") == -1) {
            String result = new String();
            for (int i = 0; i < resultArr.size(); i++) {
                result = (String) resultArr.get(i);
                if (result.indexOf("Error #") != -1  && result.indexOf("Error #  NO INSTANCE") == -1) {
                    status.put("status", "false");
                    addExecutionAudit(3, result);
                    return;
                }
            }
        } else if (resultArr != null && resultArr.size() != 0 && ((String) resultArr.get(0)).startsWith("Restart_Server:")) {
            // For example, "Restart_Server: Ret Code:0 - Done" yields group 1 "0" and success.
            // "... Ret Code:5 - Access denied" audits the code and text and sets status "false".
            Pattern p = Pattern.compile(": Ret Code:([\\d]+) - (.*)");
            m = p.matcher((String) resultArr.get(0));
            if (m.find()) {
                if (Integer.parseInt(m.group(1)) == 0) {
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
                    status.put("status", "true");
                } else {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + m.group(1) + m.group(2));
                    status.put("status", "false");
                }
            }
        } else {
            // Output with no error marker and no leading Restart_Server: line is treated as
            // failure.
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured"));

        }
    }
}
