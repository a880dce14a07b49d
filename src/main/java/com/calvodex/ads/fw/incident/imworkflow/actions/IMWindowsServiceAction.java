/*
 * Runs a test, start or stop of one named service on a remote device as a workflow step, and
 * reports the outcome through the "status" entry of the passed Properties and through execution
 * audit entries. execute turns the operation code into a readable label, looks up credentials for
 * the device and branches on their TYPE. Windows runs a VBScript through cscript, and
 * processOutput parses its printed lines. Any other type runs systemctl over SSH, retrying with
 * common linux credentials when device credentials fail. A test that finds the service stopped
 * still sets "status" true but adds "statusInternal" false.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMWindowsServiceAction extends IMBlockAction {
    private static final String SCRIPTNAME          =   "testService.vbs";
    /**
     * Operation codes arrive as these strings in the "operation" input; any other value is
     * rejected before credentials are looked up.
     */
    private static final String TEST_SERVICE        =   "0";
    private static final String START_SERVICE       =   "1";
    private static final String STOP_SERVICE        =   "2";
    @Override
    public void execute(HashMap input, Properties status){
        try{
            String operation            =    (String) input.get("operation");
            String serviceName          =    (String) input.get("serviceName");
            String destinationDevice    =    (String) input.get("destinationDevice");
            // Starts empty rather than null so the equalsIgnoreCase checks below work when no TYPE
            // comes back; an empty type falls into the non-Windows branch.
            String osName               =    new String();
            String domainName =   null;
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice",destinationDevice);
            if(input.get("domainName") != null) {
                credentialDetails.setProperty("domainName",(String) input.get("domainName"));
            }
            String operationReadable = getOperationReadable(operation);
            Properties credentials = null;
            // getOperationReadable returns this sentinel for unknown codes, so the action stops
            // with status false and runs no command.
            if(operationReadable.equals("ERROR")){
                status.put("status", "false");
                addExecutionAudit(3,rb.getString("ads.incident_workflow.unknown_operation"));
                return;
            }
            credentials = IMUtil.getCredentials(credentialDetails,false);

            if(credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }
            addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow.service_test_start",new String[] {operationReadable,serviceName}));
            if(osName.equalsIgnoreCase("windows")) {
                doWindowsServiceAction(credentials, destinationDevice, operation, serviceName, status);
            } else{
                // Linux or Unix credentials are reused as they are; any other type, including none
                // at all, repeats the lookup for the same device and domain with credentialType
                // set to linux.
                if(osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("Unix")) {
                    // already got linux cred
                } else {
                    // didnt get, try if linux cred is available.
                    credentialDetails.setProperty("credentialType","linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
                }
                doLinuxServiceAction(credentials, destinationDevice, operation, serviceName, status);
            }
        }
        catch(Exception ex){
            // Any exception from either path, such as a parse failure or a too-short output, ends
            // here as status false with its message audited as an error.
            status.put("status", "false");
            addExecutionAudit(3,ex.getMessage());
            logger.log(Level.INFO, "Exception Occurred :: "+ex.getMessage());
        }
    }
    /**
     * Connects over SSH on port 22 unless the credentials carry PORT_NUMBER; a non-numeric port
     * throws out to execute's catch.
     */
    private void doLinuxServiceAction(Properties credentials, String destinationDevice, String operation, String serviceName, Properties input) throws Exception {
        String userName =  credentials.getProperty("USERNAME");
        String password =  credentials.getProperty("PASSWORD");
        String linuxCmd =   getLinuxCommand(operation, serviceName);
        Integer port = 22;
        if(credentials.get("PORT_NUMBER") != null){
            port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
        }
        HashMap result  =   SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, linuxCmd, port);
        int returnCode  =   (int) result.get("executionStatus");
        if (returnCode == 0) {
            if(operation.equals(TEST_SERVICE)){
                String outputMessage = (String) result.get("outputMessage");
                // systemctl show -p SubState prints a line such as "SubState=running"; substring
                // drops the nine-character prefix and the final character, so "SubState=running"
                // plus one trailing character gives "running".
                String servcieStatus = outputMessage.substring(9,outputMessage.length()-1).toLowerCase();
                // Any substate containing "running" counts as up; the other case still reports
                // status true and flags the stopped service through statusInternal.
                if(servcieStatus.contains("running")){
                    input.put("status", "true");
                    addExecutionAudit(2,rb.getString("ads.incident_workflow.win_service.status.0"));
                } else {
                    input.put("status", "true");
                    input.put("statusInternal", "false");
                    addExecutionAudit(2,rb.getString("ads.incident_workflow.service_not_running"));
                }
            }
            else{
                input.put("status", "true");
                addExecutionAudit(2,rb.getString("ads.incident_workflow.win_service.status.0"));
            }
        } else {
            // Prefers a non-empty errorMessage from the SSH result and otherwise audits whatever
            // was printed to standard output.
            String errorMessage = new String();
            if ( result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0)
                errorMessage = (String) result.get("errorMessage");
            else {
                errorMessage = (String) result.get("outputMessage");
            }
            addExecutionAudit(3,rb.getString("ads.incident_workflow.error_occured")+". "+errorMessage);
            input.put("status", "false");
            // Retries only when isCommonCred is present and false, so common credentials trigger
            // no further retry unless the lookup marks them that way. The new lookup asks only for
            // linux type, with no device.
            if(credentials.get("isCommonCred") != null &&  !(boolean)credentials.get("isCommonCred")) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("credentialType","linux");
                credentials = IMUtil.getCredentials(credentialDetails,true);
                // retry it with common cred
                if(credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length() != 0) {
                    doLinuxServiceAction(credentials, destinationDevice, operation, serviceName, input);
                } else {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                }
            }
        }
    }

    /**
     * Builds one quoted cscript argument string naming the script, device, user, operation and
     * service. The password never appears in the command text; the /runtimePassword flag is added
     * and the password goes to ProcessUtil through runtimeInputs.
     */
    private void doWindowsServiceAction(Properties credentials, String destinationDevice, String operation, String serviceName, Properties input) {
        String userName=credentials.getProperty("USERNAME");
        String password=credentials.getProperty("PASSWORD");
        StringBuilder command = new StringBuilder();
        // Resolves to "<server.home>/bin/adsf/testService.vbs" in double quotes, so a path
        // containing spaces stays one argument.
        command.append(new StringBuilder().append("\"").append(System.getProperty("server.home")).append(File.separator).append("bin").append(File.separator).append("adsf").append(File.separator).append(SCRIPTNAME).append("\"").toString());
        command.append(" \"//Nologo\"");
        command.append(" \"/deviceName:" + IMProcessTask.stripQuotes(destinationDevice) + "\"");
        ArrayList<String> runtimeInputs = new ArrayList<String>();
        if(userName != null && userName.length() > 0) {
            command.append(" \"/userName:" + userName +"\"");
            if(password != null && password.length() > 0) {
                command.append(" \"/runtimePassword\"");
                runtimeInputs.add(password);
            }
        } else {
            // Without a user name the script still runs with no_login placeholders for both user
            // and password, and the audit notes that credentials were missing.
            command.append(" \"/userName:no_login\"");
            command.append(" \"/password:no_login\"");
            addExecutionAudit(2,rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }
        command.append(" \"/operation:" + operation + "\"");
        command.append(" \"/ntServices:" + IMProcessTask.stripQuotes(serviceName) + "\"");
        // Each element of the returned list is one output line of the script, which processOutput
        // interprets.
        ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript",command.toString(), runtimeInputs);
        processOutput(resultArr, input, operation);
    }

    private String getLinuxCommand(String operationCode, String serviceName) {
        // Only called after execute has validated the code, so the ERROR fallback below is not
        // reached from there.
        String quotedServiceName = quoteShellArgument(serviceName);
        switch (operationCode) {
            case TEST_SERVICE:
                return "sudo systemctl show -p SubState " + quotedServiceName;
            case STOP_SERVICE:
                return "sudo systemctl stop " + quotedServiceName;
            case START_SERVICE:
                return "sudo systemctl start " + quotedServiceName;
        }
        return "ERROR";
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal argument: a'b becomes 'a'\''b'. A null becomes
     * the text 'null'.
     */
    private static String quoteShellArgument(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private String getOperationReadable(String operationCode) {
        switch (operationCode) {
            case TEST_SERVICE:
                return rb.getString("ads.incident_workflow.testing");
            case START_SERVICE:
                return rb.getString("ads.incident_workflow.starting");
            case STOP_SERVICE:
                return rb.getString("ads.incident_workflow.stopping");
        }
        return "ERROR";
    }

    protected void processOutput(ArrayList resultArr, Properties input, String operation) {
        String resultStr =  resultArr.toString();
        Matcher m;
        // Scans the joined text first and then the individual lines; the first line containing
        // "Error #" but not "Error #  NO INSTANCE" (two spaces) is audited and fails the action.
        if (resultStr.indexOf("Error #") != -1 && resultStr.indexOf("Error #  NO INSTANCE") == -1) {
            String result = new String();
            for (int i = 0; i < resultArr.size(); i++) {
                result = (String) resultArr.get(i);
                if (result.indexOf("Error #") != -1 && result.indexOf("Error #  NO INSTANCE") == -1) {
                    input.put("status","false");
                    addExecutionAudit(3,result);
                    return;
                }
            }
        } else {
            // A missing or empty result, or a first line without the Service_Count: prefix, means
            // no matching service was reported.
            if(resultArr == null || resultArr.size() == 0 || !((String)resultArr.get(0)).startsWith("Service_Count:")) {
                input.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.win_service_no_service"));
                return;// no service count reported
            }
            // For example "Service_Count:2" parses to 2; zero or a negative count fails the
            // action.
            int count = Integer.parseInt(((String)resultArr.get(0)).substring("Service_Count:".length()));
            if(count < 1) {
                input.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.win_service_no_service"));
                return;// no matching service found
            }
            // Expects a second line like "x:y:Ret_Code:0 - some.key", where group 3 is the numeric
            // code and group 4 a resource key whose text is audited.
            Pattern p = Pattern.compile("(.*):(.*):Ret_Code:([\\d]+) - (.*)");// SUPPRESS CHECKSTYLE IllegalToken
            m = p.matcher((String) resultArr.get(1));
            // If the line does not match, no audit is written and status is left as it was.
            if (m.find()) {
                // Code 0 succeeds for every operation. Code 1 on a test means the service is not
                // running, reported as status true plus statusInternal false. Every other code
                // fails the action.
                if(Integer.parseInt(m.group(3)) == 0) {
                    addExecutionAudit(2, rb.getString(m.group(4)));
                    input.put("status", "true");
                } else if (operation.equals(TEST_SERVICE) && Integer.parseInt(m.group(3))== 1) {
                    addExecutionAudit(2, rb.getString(m.group(4)));
                    input.put("status", "true");
                    input.put("statusInternal", "false");
                } else if (!operation.equals(TEST_SERVICE) && Integer.parseInt(m.group(3))== 10) {// code 10 counts as success for start/stop
                    addExecutionAudit(2, rb.getString(m.group(4)));
                    input.put("status", "true");
                } else {
                    addExecutionAudit(3, rb.getString(m.group(4)));
                    input.put("status", "false");
                }
            }
        }
    }
}
