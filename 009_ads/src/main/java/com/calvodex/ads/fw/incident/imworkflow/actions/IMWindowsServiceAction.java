/*
 * Runs a test, start or stop of a named service on a target device as a workflow action, recording
 * the outcome in a status Properties and in execution audit entries. execute checks the operation
 * code, looks up credentials and picks the OS: the local host uses the JVM's os.name, and other
 * devices use the credential TYPE. Windows goes through a cscript VBS command whose output
 * processOutput parses. Other systems use systemctl, run locally via ProcessUtil or remotely over
 * SSH. Linux start and stop first query SubState and return early if the service is already in the
 * requested state, and a stop is re-checked afterwards; a failed remote run with non-common
 * credentials is repeated with common linux credentials.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IMBlockAction implementation that tests, starts or stops services on Windows and Linux devices.
 */
public class IMWindowsServiceAction extends IMBlockAction {
    /**
     * Script file run by cscript from the server's bin/adsf directory on the Windows path.
     */
    private static final String SCRIPTNAME = "testService.vbs";
    /**
     * Operation codes as received in the "operation" argument; the Linux path also compares
     * against the literals "0", "1" and "2" directly, so these values must not change.
     */
    private static final String TEST_SERVICE = "0";
    private static final String START_SERVICE = "1";
    private static final String STOP_SERVICE = "2";


    /**
     * Reads operation, serviceName, destinationDevice and an optional domainName from inputArgs;
     * any exception raised here or by the Linux path ends in the catch block, which sets status
     * false and audits the message.
     */
    public void execute(HashMap inputArgs, Properties status) {

        try {

            String operation = (String) inputArgs.get("operation");
            String serviceName = (String) inputArgs.get("serviceName");
            String destinationDevice = (String) inputArgs.get("destinationDevice");
            // Stays empty when no credential TYPE is found and the device is remote, which sends
            // the request down the Linux path.
            String osName = new String();
            String domainName = null;
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);
            if(inputArgs.get("domainName")!=null){
                credentialDetails.setProperty("domainName", (String) inputArgs.get("domainName"));
            }
            // An unknown code stops here before any credential lookup; a null operation throws in
            // the switch and is handled by the catch block.
            String operationReadable = getOperationReadable(operation);
            if(operationReadable.equals("ERROR")){
                status.put("status", "false");
                addExecutionAudit(3,rb.getString("ads.incident_workflow.unknown_operation"));
                return;
            }
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            if (credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }
            // For the local host the JVM's os.name replaces the credential TYPE, so a name
            // containing "windows" in any case selects the Windows path.
            if (CommonUtil.isSameHost(destinationDevice)) {
                osName = System.getProperty("os.name");
            }
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.service_test_start", new String[]{operationReadable,serviceName}));
            if(osName.toLowerCase().contains("windows")){
                // The Windows path gets an empty Properties instead of null, so with no
                // credentials it falls back to the no_login arguments.
                doWindowsServiceAction(credentials != null ? credentials : new Properties(), destinationDevice, operation, serviceName, status);
            } else {
                // When TYPE is neither Linux nor Unix (including the empty default), credentials
                // are fetched again with credentialType linux, replacing the first result.
                if (!(osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("Unix"))) {
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
                }
                doLinuxServiceAction(credentials, destinationDevice, operation, serviceName, status);
            }

        } catch (Exception ex) {
            // Also reached by a non-numeric PORT_NUMBER, SSH failures and output parsing errors
            // from either path.
            status.put("status", "false");
            addExecutionAudit(3, ex.getMessage());
            logger.log(Level.INFO,"",ex);

        }


    }

    /**
     * Executes the Linux operation locally or over SSH, writing status "true" or "false", plus
     * statusInternal "false" when the command ran but the service is not in the expected state.
     */
    private void doLinuxServiceAction(Properties credentials, String destinationDevice, String operation, String serviceName, Properties status) throws Exception {

        // The name is checked before any command is built, because serviceName is concatenated
        // into shell commands.
        if (!isValidUnitName(serviceName)) {
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.win_service_no_service"));
            return;
        }
        String linuxCmd = getLinuxCommand(operation, serviceName);
        // isSameHost chooses local execution; credentials are only read in the remote branch.
        if (CommonUtil.isSameHost(destinationDevice)) {
        	//Skip the command if the service is already in the requested state.
        	if (!operation.equals("0")){
        		HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "sudo systemctl show -p SubState "+serviceName,"");
        		Integer exitCode = (Integer) resultMap.get("exitCode");
        		ArrayList<String> resultArr = (ArrayList) resultMap.get("messages");
        		if (exitCode == 0) {
        				String outputMessage = resultArr.toString();
				        // ProcessUtil messages are joined by ArrayList.toString, so
				        // ["SubState=running"] becomes "[SubState=running]"; dropping 9 chars
				        // leaves "=running]", which still contains "running".
				        String servcieStatus = outputMessage.substring(9,outputMessage.length()).toLowerCase();
				        if (!(servcieStatus.contains("running")) && operation.equals("2")) {
							status.put("status", "true");
				            addExecutionAudit(2,rb.getString("ads.incident_workflow.win_service.status.stopped"));
				            return;
				        }else if ((servcieStatus.contains("running")) && operation.equals("1")){
							status.put("status", "true");
				            addExecutionAudit(2,rb.getString("ads.incident_workflow.win_service.status.10"));
				            return;
				        }
        		}
        	}

            // If the SubState query exited non-zero, the main command still runs.
            HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, linuxCmd, "");
            Integer exitCode = (Integer) resultMap.get("exitCode");
            ArrayList<String> resultArr = (ArrayList) resultMap.get("messages");
            if (exitCode == 0) {
                // For a test, exit 0 with a SubState lacking "running" (for example "dead") still
                // gives status true, but with statusInternal false and an error-level audit.
                if (operation.equals(TEST_SERVICE)) {
                    String outputMessage = resultArr.toString();
                    String servcieStatus = outputMessage.substring(9,outputMessage.length()).toLowerCase();
                    if (servcieStatus.contains("running")) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.win_service.status.0"));
                    } else {
                        status.put("status", "true");
                        status.put("statusInternal", "false");
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.service_not_running"));
                    }
                } else {

                    boolean isExecutionSuccess = false;
                    // After systemctl stop succeeds, the service is checked again; if it still
                    // runs, "service <name> stop" is sent and a third check decides the result.
                    if(operation.equals(STOP_SERVICE)){
                        if(testService(serviceName)) {
                            ProcessUtil.executeAndGetOutputAndExitCode(false, "sudo service " + serviceName + " stop","");
                            if (testService(serviceName)) {
                                status.put("status", "true");
                                status.put("statusInternal", "false");
                                addExecutionAudit(3, rb.getString("ads.incident_workflow.service_not_stopped"));
                            } else {
                                isExecutionSuccess = true;
                            }
                        }else {
                            isExecutionSuccess = true;
                        }
                    }else {
                        // A start, or a stop whose service is no longer running, is reported with
                        // the same audit message as a successful test.
                        isExecutionSuccess = true;
                    }

                    if(isExecutionSuccess) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.win_service.status.0"));
                    }

                }
            } else {
                // On a non-zero exit, the collected output is appended to the error audit.
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + resultArr.toString());
            }

        } else {
            String userName = credentials.getProperty("USERNAME");
            String password = credentials.getProperty("PASSWORD");
            // PORT_NUMBER is expected as a String; a non-numeric value throws and is handled by
            // execute's catch.
            Integer port = 22; //default SSH port when none is configured
            if (credentials.get("PORT_NUMBER") != null) {
                port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
            }
            //Skip the command if the service is already in the requested state.
        	if (!operation.equals("0")){
	        		// The same early-return check as in the local branch, but SSH output is a
	        		// plain String, so "SubState=running" minus its 9-char prefix leaves
	        		// "running".
	        		HashMap resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password,"sudo systemctl show -p SubState "+serviceName, port);
	        		int returnCode = (Integer) resultMap.get("executionStatus");
	        		if (returnCode == 0) {
	        			String outputMessage = (String)resultMap.get("outputMessage");
				        String servcieStatus = outputMessage.substring(9,outputMessage.length()).toLowerCase();
				        if (!(servcieStatus.contains("running")) && operation.equals("2")) {
							status.put("status", "true");
				            addExecutionAudit(2,rb.getString("ads.incident_workflow.win_service.status.stopped"));
				            return;
				        }else if ((servcieStatus.contains("running")) && operation.equals("1")){
							status.put("status", "true");
				            addExecutionAudit(2,rb.getString("ads.incident_workflow.win_service.status.10"));
				            return;
				        }
	        		}
        	}
        	// executionStatus 0 means the remote command succeeded; the branches below mirror the
        	// local ones, using sshTestService in place of testService.
        	HashMap result = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, linuxCmd, port);
            int returnCode = (Integer) result.get("executionStatus");
            if (returnCode == 0) {
                if (operation.equals(TEST_SERVICE)) {
                    String outputMessage = (String)result.get("outputMessage");
                    String servcieStatus = outputMessage.substring(9,outputMessage.length()).toLowerCase();
                    if (servcieStatus.contains("running")) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.win_service.status.0"));
                    } else {
                        status.put("status", "true");
                        status.put("statusInternal", "false");
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.service_not_running"));
                    }
                } else {

                    boolean isExecutionSuccess = false;
                    if(operation.equals(STOP_SERVICE)){
                        //Test service for its current status. If it's still running, send a stop signal.
                        if(sshTestService(serviceName,destinationDevice, userName, password, port)) {

                            SSHHandler.executeCommandGetOutput(destinationDevice, userName, password,  "sudo service " + serviceName + " stop", port);
                            if (sshTestService(serviceName,destinationDevice, userName, password, port)) {
                                status.put("status", "true");
                                status.put("statusInternal", "false");
                                addExecutionAudit(3, rb.getString("ads.incident_workflow.service_not_stopped"));
                            }
                            else {
                                isExecutionSuccess = true;
                            }
                        }else {
                            isExecutionSuccess = true;
                        }
                    }else {
                        isExecutionSuccess = true;
                    }

                    if (isExecutionSuccess) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.win_service.status.0"));
                    }

                }
            } else {
                // The audit text comes from errorMessage, or from outputMessage when errorMessage
                // is null or empty, and is passed to rb.getString as a resource key.
                String errorMessage = new String();
                if(result.get("errorMessage")==null || result.get("errorMessage").toString().length()==0) {
                    errorMessage = (String) result.get("outputMessage");
                }else {
                    errorMessage = (String) result.get("errorMessage");
                }
                addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage));
                status.put("status", "false");

                // When isCommonCred is false, the whole action is rerun recursively with common
                // linux credentials; when the key is absent, no retry happens.
                if (credentials.get("isCommonCred") != null && !((boolean) credentials.get("isCommonCred"))) {
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                    Properties credentialDetails = new Properties();
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, true);
                    // A missing or empty USERNAME in the common credentials ends the retry with an
                    // audit entry, leaving status false.
                    if (credentials.get("USERNAME") == null || ((String) credentials.get("USERNAME")).length() == 0) {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                    } else {
                        doLinuxServiceAction(credentials, destinationDevice, operation, serviceName, status);
                    }
                }

            }
        }
    }


    /**
     * Builds a cscript command line for the VBS script, passing the password through runtimeInputs
     * instead of the command line, then hands the script's output lines to processOutput.
     */
    private void doWindowsServiceAction(Properties credentials, String destinationDevice, String operation, String serviceName, Properties status) {
        String userName = credentials.getProperty("USERNAME");
        String password = credentials.getProperty("PASSWORD");
        StringBuilder command = new StringBuilder();
        // The script path is quoted so that spaces in server.home stay within one argument.
        command.append("\"" + System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + SCRIPTNAME + "\"");
        command.append(" \"//Nologo\"");
        command.append(" \"/deviceName:" + stripQuotes(destinationDevice) + "\"");
        ArrayList<String> runtimeInputs = new ArrayList<String>();
        // With no username, literal no_login values are sent and an audit notes the attempt goes
        // ahead; a username without a password sends no password flag at all.
        if (userName != null && (userName.length() > 0)) {
            command.append(" \"/userName:" + userName + "\"");
            if (password != null && password.length() > 0) {
                command.append(" \"/runtimePassword\"");
                runtimeInputs.add(password);
            }
        } else {
            command.append(" \"/userName:no_login\"");
            command.append(" \"/password:no_login\"");
            addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }
        command.append(" \"/operation:" + operation + "\"");
        command.append(" \"/ntServices:" + stripQuotes(serviceName) + "\"");
        ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString(), runtimeInputs);
        processOutput(resultArr, status, operation);
    }

    /**
     * True only when the local SubState query exits 0 and its output contains "running"; any other
     * outcome, including a failed query, counts as not running.
     */
    private boolean testService(String serviceName) {
        HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "sudo systemctl show -p SubState " + serviceName,"");
        Integer exitCode = (Integer) resultMap.get("exitCode");
        if (exitCode == 0) {
            ArrayList<String> resultArr = (ArrayList) resultMap.get("messages");
            String outputMessage = resultArr.toString();
            String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
            if (servcieStatus.contains("running")) {
                return true;
            }
        }
        return  false;
    }

    /**
     * SSH counterpart of testService, reading executionStatus and outputMessage; exceptions from
     * SSHHandler propagate to the caller.
     */
    private boolean sshTestService(String serviceName,String destinationDevice,String userName, String password, int port) throws Exception {
        HashMap result = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "sudo systemctl show -p SubState "+serviceName, port);
            int returnCode = (Integer) result.get("executionStatus");
            if (returnCode == 0) {
                String outputMessage = (String) result.get("outputMessage");
                String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
                if (servcieStatus.contains("running")) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Service names on Linux follow the systemd unit name character set and never start with an option dash.
     */
    private static boolean isValidUnitName(String serviceName) {
        // The first character excludes "-", so "nginx.service" and "getty@tty1" pass while "-h"
        // and "a b" fail; null also fails.
        return serviceName != null && Pattern.matches("[A-Za-z0-9:_.\\\\@][A-Za-z0-9:_.\\\\@-]*", serviceName);
    }

    // cscript cannot pass a double quote inside a quoted argument, so keep each value within its own quotes
    private static String stripQuotes(String value) {
        // String.valueOf turns null into "null" instead of throwing.
        return String.valueOf(value).replace("\"", "");
    }

    /**
     * Maps the code to a systemctl command; execute has already rejected codes other than 0, 1 and
     * 2 before this is called.
     */
    private String getLinuxCommand(String operationCode, String serviceName) {
        switch (operationCode) {
            case TEST_SERVICE:
                return "sudo systemctl show -p SubState "+serviceName;
            case START_SERVICE:
                return "sudo systemctl start " + serviceName;
            case STOP_SERVICE:
                return "sudo systemctl stop " + serviceName;
        }
        return "ERROR";
    }

    /**
     * Gives the localized verb for the start-of-action audit; "ERROR" is the value execute checks
     * to reject the code.
     */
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

    /**
     * Expects a first output line "Service_Count:<n>" and a second line "<a>:<b>:Ret_Code:<code> -
     * <resource key>"; the key after " - " is looked up in the bundle for the audit text.
     */
    protected void processOutput(ArrayList resultArr, Properties status, String operation) {

        String resultStr = resultArr.toString();
        // If the joined output contains "Error #  NO INSTANCE" anywhere, all error lines are
        // ignored and the count check follows; otherwise the first "Error #" line sets status
        // false and becomes the audit, and the method returns.
        if (resultStr.indexOf("Error #") != -1) {
            if (resultStr.indexOf("Error #  NO INSTANCE") != -1) {
                // Service doesnot exist
            }
            else {
                String result=new String();
                for (int i=0; i<resultArr.size(); i++) {
                    result=(String)resultArr.get(i);
                    if (result.indexOf("Error #") != -1) {
                        if (result.indexOf("Error #  NO INSTANCE") != -1) {
                            // Service doesnot exist
                        }
                        else{
                            status.put("status", "false");
                            addExecutionAudit(3,result);
                            break;
                        }
                    }
                }
                return;
            }
        }
        // A missing or empty output, a first line without the count prefix, or a count below 1 all
        // mean that no matching service was found.
        if ((resultArr != null) && (resultArr.size() != 0) && (((String) resultArr.get(0)).startsWith("Service_Count:"))) {
            int count = Integer.parseInt(((String) resultArr.get(0)).substring("Service_Count:".length()));
            if (count < 1) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.win_service_no_service"));
                return;
            }
        } else {
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.win_service_no_service"));
            return;
        }
        // For "host:svc:Ret_Code:10 - some.key", group 3 is "10" and group 4 is "some.key"; a
        // second output line must exist, or get(1) throws into execute's catch.
        Matcher m = Pattern.compile("(.*):(.*):Ret_Code:([\\d]+) - (.*)").matcher((String) resultArr.get(1));
        if (m.find()) {
            // Code 0 succeeds for every operation; 1 during a test means not running (status true,
            // statusInternal false); 10 during a start or stop counts as success; any other code
            // sets status false. If the line does not match, this method writes no status.
            if (Integer.parseInt(m.group(3)) == 0) {
                addExecutionAudit(2, rb.getString(m.group(4)));
                status.put("status", "true");
            }else if (operation.equals(TEST_SERVICE) && Integer.parseInt(m.group(3)) == 1) {
                addExecutionAudit(2, rb.getString(m.group(4)));
                status.put("status", "true");
                status.put("statusInternal", "false");
            }else if (!operation.equals(TEST_SERVICE) && Integer.parseInt(m.group(3)) == 10) {
                addExecutionAudit(2, rb.getString(m.group(4)));
                status.put("status", "true");
            }
            else {
                if (m.group(3) != null) {
                    addExecutionAudit(3, rb.getString(m.group(4)));
                    status.put("status", "false");
                }
            }
        }
    }

}
