/*
 * Starts, stops or checks a named service on a target device as an incident-workflow step, and
 * reports the outcome through the caller's status Properties and through execution audit entries.
 * execute validates the operation code, looks up credentials and decides the OS. Windows targets
 * go to doWindowsServiceAction, which runs a VBScript under cscript and lets processOutput parse
 * its printed lines. Every other target goes to doLinuxServiceAction, which runs systemctl
 * commands locally or over an SSH session. For start and stop on Linux, the current SubState is
 * read first, so a service already in the requested state is reported as done without running the
 * command.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uses the inherited rb bundle, logger and addExecutionAudit: level 2 carries progress and success
 * messages, and level 3 carries failures.
 */
public class IMWindowsServiceAction extends IMBlockAction {

    /**
     * Resolved under server.home/bin/adsf and run through cscript in doWindowsServiceAction.
     */
    private static final String SCRIPTNAME = "testService.vbs";

    /**
     * Operation codes arrive as strings under the input key "operation". The same values are
     * passed unchanged to the Windows script as /operation:.
     */
    private static final String TEST_SERVICE = "0";
    private static final String START_SERVICE = "1";
    private static final String STOP_SERVICE = "2";

    // characters allowed in systemd unit names
    private static final Pattern UNIT_NAME_PATTERN = Pattern.compile("[A-Za-z0-9:_.@\\\\][A-Za-z0-9:_.@\\\\-]*");

    /**
     * Reads operation, serviceName, destinationDevice and the optional domainName from the input
     * map. Any exception, including a NullPointerException from switching on a null operation, is
     * caught below: it sets status "false" and audits the message.
     */
    @Override
    public void execute(HashMap input, Properties status) {
        try {
            String operation = (String) input.get("operation");
            String serviceName = (String) input.get("serviceName");
            String destinationDevice = (String) input.get("destinationDevice");
            // Starts empty, so when no credentials or no TYPE are found the device is handled by
            // the Linux branch.
            String osName = new String();
            String domainName = null;

            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);
            if (input.get("domainName") != null) {
                credentialDetails.setProperty("domainName", (String) input.get("domainName"));
            }

            String operationReadable = getOperationReadable(operation);

            // An unknown code such as "3" stops here, before any credential lookup or command
            // runs.
            if (operationReadable.equals("ERROR")) {
                status.put("status", "false");
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.unknown_operation"));
                return;
            }

            Properties credentials = IMUtil.getCredentials(credentialDetails, false);

            // The credential record's TYPE is the OS hint used for remote devices.
            if (credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }

            // For the local host the JVM's os.name wins; for example "Windows Server 2019"
            // lowercases to contain "windows".
            if (CommonUtil.isSameHost(destinationDevice)) {
                osName = System.getProperty("os.name");
            }

            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.service_test_start", new String[]{operationReadable, serviceName}));

            if (osName.toLowerCase().contains("windows")) {
                // A null lookup is replaced with empty Properties, so the script falls into its
                // no_login path instead of failing on getProperty.
                doWindowsServiceAction(credentials != null ? credentials : new Properties(), destinationDevice, operation, serviceName, status);
            } else {
                // unknown OS types are treated as linux and use linux credentials
                if (!(osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("Unix"))) {
                    // Any OS name other than Linux or Unix, including the empty default, triggers
                    // a second lookup that asks for Linux-type credentials.
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
                }
                doLinuxServiceAction(credentials, destinationDevice, operation, serviceName, status);
            }

        } catch (Exception ex) {
            status.put("status", "false");
            addExecutionAudit(Integer.valueOf(3), ex.getMessage());
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * Handles Linux targets. Local devices run commands through ProcessUtil and remote ones
     * through an SSHConnectionProvider. Both paths follow the same order: pre-check the state, run
     * the systemctl command, then verify.
     */
    private void doLinuxServiceAction(Properties credentials, String destinationDevice, String operation, String serviceName, Properties status) throws Exception {

        // Rejects names with characters outside the unit-name set before any shell command is
        // built; for example "nginx; reboot" fails because of the semicolon and the space.
        if (serviceName == null || !UNIT_NAME_PATTERN.matcher(serviceName).matches()) {
            status.put("status", "false");
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.win_service_no_service"));
            return;
        }

        // Only codes 0, 1 and 2 reach this point, because execute already rejected the others.
        String linuxCmd = getLinuxCommand(operation, serviceName);
        if (CommonUtil.isSameHost(destinationDevice)) {

            //here first we will check whether the service already stared or stopped and then we will execute the command like start or stop.
            if (!operation.equals("0")) {
                // Local output comes back as a list. Its toString, for example
                // "[SubState=running]", loses its first 9 characters, leaving "=running]", which
                // still contains "running".
                HashMap<String, Object> resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "sudo systemctl show -p SubState " + serviceName, "");
                Integer exitCode = (Integer) resultMap.get("exitCode");
                ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
                // Returns early when stopping a service that is not running, or starting one that
                // already is; other combinations fall through to the real command.
                if (exitCode == 0) {
                    String outputMessage = resultArr.toString();
                    String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
                    if (!servcieStatus.contains("running") && operation.equals("2")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.stopped"));
                        return;
                    } else if (servcieStatus.contains("running") && operation.equals("1")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.10"));
                        return;
                    }
                } else {
                    // A failing show command is treated as "already stopped" for a stop request; a
                    // start request still goes on to run systemctl start.
                    if (operation.equals("2")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.stopped"));
                        return;
                    }
                }
            }

            //here we will execute the service command start or stop on local machine.
            HashMap<String, Object> resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, linuxCmd, "");
            // exitCode is unboxed in the comparison below, so a map without "exitCode" would
            // throw, and execute would record that as a failure.
            Integer exitCode = (Integer) resultMap.get("exitCode");
            ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
            if (exitCode == 0) {
                if (operation.equals("0")) {
                    String outputMessage = resultArr.toString();
                    // skip the leading "[SubState" of the output before checking the state
                    String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
                    // Test operation: a stopped service still yields status "true", but
                    // statusInternal "false" tells callers that the service is not running.
                    if (servcieStatus.contains("running")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.0"));
                    } else {
                        status.put("status", "true");
                        status.put("statusInternal", "false");
                        addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.service_not_running"));
                    }
                } else {
                    boolean isExecutionSuccess = false;
                    // After systemctl stop reports success, the state is read again. If it is
                    // still running, "service ... stop" is tried, and the state is checked a final
                    // time.
                    if (operation.equals("2")) {
                        if (testService(serviceName)) {
                            ProcessUtil.executeAndGetOutputAndExitCode(false, "sudo service " + serviceName + " stop", "");
                            if (testService(serviceName)) {
                                status.put("status", "true");
                                status.put("statusInternal", "false");
                                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.service_not_stopped"));
                            } else {
                                isExecutionSuccess = true;
                            }
                        } else {
                            isExecutionSuccess = true;
                        }
                    } else {
                        // For start, a zero exit code counts as success without re-reading the
                        // state.
                        isExecutionSuccess = true;
                    }
                    if (isExecutionSuccess) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.0"));
                    }
                }

            } else {
                // The captured output lines are appended to the error audit so the failure reason
                // is visible.
                status.put("status", "false");
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.error_occured") + ". " + resultArr.toString());
            }

        } else {
            //doing ssh action on remote machine
            String userName = credentials.getProperty("USERNAME");
            // When no PASSWORD is stored, AUTH_CHALLENGE is used as the SSH secret.
            String password = credentials.getProperty("PASSWORD");
            if (password == null) {
                password = credentials.getProperty("AUTH_CHALLENGE");
            }
            // Defaults to 22 when PORT is missing or holds the text "null". A non-numeric value
            // throws NumberFormatException, which execute turns into a failure.
            Integer port = 22;
            if ((credentials.get("PORT") != null) && !"null".equals(credentials.get("PORT"))) {
                port = Integer.parseInt((String) credentials.get("PORT"));
            }

            SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);

            // Once connected, every early return below disconnects first, so the session is not
            // left open.
            sshSession.connect();

            if (!operation.equals("0")) {
                // Remote output is a single string; for example "SubState=running" becomes
                // "running" after dropping the first 9 characters.
                HashMap<String, Object> resultMap = sshSession.executeCommandGetOutput("sudo systemctl show -p SubState " + serviceName);
                int returnCode = (int) resultMap.get("executionStatus");
                if (returnCode == 0) {
                    String outputMessage = (String) resultMap.get("outputMessage");
                    String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
                    if (!servcieStatus.contains("running") && operation.equals("2")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.stopped"));
                        sshSession.disconnect();
                        return;
                    } else if (servcieStatus.contains("running") && operation.equals("1")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.10"));
                        sshSession.disconnect();
                        return;
                    }
                } else {
                    if (operation.equals("2")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.stopped"));
                        sshSession.disconnect();
                        return;
                    }
                }
            }
            // Runs the command chosen by getLinuxCommand; for test it is the same SubState query
            // used in the pre-check.
            HashMap<String, Object> result = sshSession.executeCommandGetOutput(linuxCmd);
            int returnCode = (int) result.get("executionStatus");
            if (returnCode == 0) {
                if (operation.equals("0")) {
                    String outputMessage = (String) result.get("outputMessage");
                    // skip the leading "SubState" prefix of the output before checking the state
                    String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
                    if (servcieStatus.contains("running")) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.0"));
                    } else {
                        status.put("status", "true");
                        status.put("statusInternal", "false");
                        addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.service_not_running"));
                    }
                } else {
                    boolean isExecutionSuccess = false;
                    if (operation.equals("2")) {
                        if (sshTestService(serviceName, sshSession)) {
                            sshSession.executeCommandGetOutput("sudo service " + serviceName + " stop");
                            if (sshTestService(serviceName, sshSession)) {
                                status.put("status", "true");
                                status.put("statusInternal", "false");
                                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.service_not_stopped"));
                            } else {
                                isExecutionSuccess = true;
                            }
                        } else {
                            isExecutionSuccess = true;
                        }
                    } else {
                        isExecutionSuccess = true;
                    }
                    if (isExecutionSuccess) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.win_service.status.0"));
                    }
                }
            } else {
                // Prefers a non-empty errorMessage and otherwise uses the command output. The
                // chosen text is then looked up as a resource-bundle key.
                String errorMessage = new String();
                if ((result.get("errorMessage") != null) && result.get("errorMessage").toString().length() != 0) {
                    errorMessage = (String) result.get("errorMessage");
                } else {
                    errorMessage = (String) result.get("outputMessage");
                }
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage));
                status.put("status", "false");
                // When the failed attempt used device-specific credentials (isCommonCred false),
                // the common Linux credentials are fetched and the whole action is retried
                // recursively. The nested call opens its own session, and it may overwrite status.
                if (credentials.get("isCommonCred") != null && !(boolean) credentials.get("isCommonCred")) {
                    addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executing_with_common_cred"));
                    Properties credentialDetails = new Properties();
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, true);
                    // An empty common username leaves status at "false" and only records that no
                    // common credential exists.
                    if (credentials.get("USERNAME") == null || ((String) credentials.get("USERNAME")).length() == 0) {
                        addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_common_cred"));
                    } else {
                        doLinuxServiceAction(credentials, destinationDevice, operation, serviceName, status);
                    }
                }
            }
            // Closes this session after the command and any retry have finished.
            sshSession.disconnect();
        }

    }

    /**
     * Builds one cscript command line for the Windows script and passes the password separately.
     * The script's printed lines then go to processOutput.
     */
    private void doWindowsServiceAction(Properties credentials, String destinationDevice, String operation, String serviceName, Properties status) {
        String userName = credentials.getProperty("USERNAME");
        String password = credentials.getProperty("PASSWORD");
        ArrayList<String> runtimeInputs = new ArrayList<String>();

        StringBuilder command = new StringBuilder();
        // The script path is wrapped in quotes so that a server.home containing spaces stays a
        // single argument.
        command.append("\"" + System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + SCRIPTNAME + "\"");
        command.append(" \"//Nologo\"");
        command.append(" \"/deviceName:" + IMProcessTask.stripQuotes(destinationDevice) + "\"");
        if (userName != null && userName.length() > 0) {
            command.append(" \"/userName:" + userName + "\"");

            if (password != null && password.length() > 0) {
                // The password is never put in the argument string; only a /runtimePassword flag
                // is added, and the secret is handed to ProcessUtil as a runtime input.
                command.append(" \"/runtimePassword\"");
                runtimeInputs.add(password);
            }
        } else {
            //no credentials available, so try the action without a login.
            command.append(" \"/userName:" + "no_login" + "\"");
            // The fixed no_login values still supply the user and password arguments, and the
            // audit notes that credentials were missing.
            command.append(" \"/password:" + "no_login" + "\"");
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }

        command.append(" \"/operation:" + operation + "\"");
        // Quotes are stripped from the device and service names so that they cannot close the
        // surrounding quoted argument early.
        command.append(" \"/ntServices:" + IMProcessTask.stripQuotes(serviceName) + "\"");

        ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString(), runtimeInputs);
        processOutput(resultArr, status, operation);
    }

    /**
     * Returns true only when the local SubState query exits 0 and its output contains "running"; a
     * failed query counts as not running. It is used to confirm a stop.
     */
    private boolean testService(String serviceName) {
        HashMap<String, Object> resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "sudo systemctl show -p SubState " + serviceName, "");
        Integer exitCode = (Integer) resultMap.get("exitCode");
        if (exitCode == 0) {
            ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
            String outputMessage = resultArr.toString();
            String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
            return servcieStatus.contains("running");
        }
        return false;
    }

    /**
     * Works like testService over an already connected session. Exceptions from the session
     * propagate to the caller, and the session stays open.
     */
    private boolean sshTestService(String serviceName, SSHConnectionProvider sshSession) throws Exception {
        HashMap<String, Object> result = sshSession.executeCommandGetOutput("sudo systemctl show -p SubState " + serviceName);
        int returnCode = (int) result.get("executionStatus");
        if (returnCode == 0) {
            String outputMessage = (String) result.get("outputMessage");
            String servcieStatus = outputMessage.substring(9, outputMessage.length()).toLowerCase();
            return servcieStatus.contains("running");
        }
        return false;
    }

    /**
     * Maps an operation code to the systemctl command; the test code yields the SubState query
     * whose output the caller parses.
     */
    private String getLinuxCommand(String operationCode, String serviceName) {
        switch (operationCode) {
            case TEST_SERVICE:
                return "sudo systemctl show -p SubState " + serviceName;
            case START_SERVICE:
                return "sudo systemctl start " + serviceName;
            case STOP_SERVICE:
                return "sudo systemctl stop " + serviceName;
            default:
                return "ERROR";
        }
    }

    /**
     * Returns the localized verb used in the start audit. The "ERROR" text doubles as the marker
     * that execute checks for unknown codes.
     */
    private String getOperationReadable(String operationCode) {
        switch (operationCode) {
            case TEST_SERVICE:
                return rb.getString("ads.incident_workflow.testing");
            case START_SERVICE:
                return rb.getString("ads.incident_workflow.starting");
            case STOP_SERVICE:
                return rb.getString("ads.incident_workflow.stopping");
            default:
                return "ERROR";
        }
    }

    /**
     * Interprets the Windows script output. Any "Error #" line other than "Error #  NO INSTANCE"
     * fails the step. Otherwise the first line must report a positive service count, and the
     * second line carries the result code and message key.
     */
    protected void processOutput(ArrayList resultArr, Properties status, String operation) {

        String resultStr = resultArr.toString();

        // The joined list is scanned first as a cheap check, then the lines are scanned
        // individually so that only the first offending line is audited.
        if ((resultStr.indexOf("Error #") != -1) && resultStr.indexOf("Error #  NO INSTANCE") == -1) {
            new String();
            for (int i = 0; i < resultArr.size(); i++) {
                String result = (String) resultArr.get(i);
                if ((result.indexOf("Error #") != -1) && result.indexOf("Error #  NO INSTANCE") == -1) {
                    status.put("status", "false");
                    addExecutionAudit(Integer.valueOf(3), result);
                    return;
                }
            }
        } else {
            // A null or empty result, or a first line without the "Service_Count:" prefix, is
            // reported as "no service".
            if (resultArr == null || resultArr.size() == 0 || !((String) resultArr.get(0)).startsWith("Service_Count:")) {
                status.put("status", "false");
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.win_service_no_service"));
                return;
            } else {
                // For example "Service_Count:2" parses to 2. A non-numeric count throws, and
                // execute's catch marks the step failed.
                int count = Integer.parseInt(((String) resultArr.get(0)).substring("Service_Count:".length()));
                if (count < 1) {
                    status.put("status", "false");
                    addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.win_service_no_service"));
                    return;
                }
            }

            // result line: <device>:<service>:Ret_Code:<code> - <message key>
            Pattern p = Pattern.compile("(.*):(.*):Ret_Code:([\\d]+) - (.*)");
            // Only the first service result line is inspected, even when the count is greater than
            // 1.
            Matcher m = p.matcher((String) resultArr.get(1));

            // For example, "HOST1:Spooler:Ret_Code:10 - key" with operation "1" gives code 10, so
            // status is "true" and the key is audited as information. Because of the greedy
            // groups, only the last two colons before Ret_Code split the fields. If the line does
            // not match, status is left unchanged.
            if (m.find()) {
                if (Integer.parseInt(m.group(3)) == 0) {
                    addExecutionAudit(Integer.valueOf(2), rb.getString(m.group(4)));
                    status.put("status", "true");
                } else if (operation.equals("0") && Integer.parseInt(m.group(3)) == 1) {
                    addExecutionAudit(Integer.valueOf(2), rb.getString(m.group(4)));
                    status.put("status", "true");
                    status.put("statusInternal", "false");
                } else if (!operation.equals("0") && Integer.parseInt(m.group(3)) == 10) {
                    addExecutionAudit(Integer.valueOf(2), rb.getString(m.group(4)));
                    status.put("status", "true");
                } else {
                    // Any other code fails the step, and the script's message key is resolved
                    // through the resource bundle.
                    addExecutionAudit(Integer.valueOf(3), rb.getString(m.group(4)));
                    status.put("status", "false");
                }
            }
        }
    }
}
