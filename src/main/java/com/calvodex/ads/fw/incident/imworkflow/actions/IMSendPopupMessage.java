/*
 * Sends a popup message to a target device, then tries a sound alert, recording each step in the
 * execution audit and setting the "status" entry to "true" or "false". execute chooses one of
 * three paths: the local host runs commands through ProcessUtil, a Windows target gets msg.exe and
 * a PowerShell sound through WMIUtil's createProcess.vbs, and any other target is reached over
 * SSH. The SSH path broadcasts with wall, then runs notify-send on X displays, and copies and
 * plays a sound file only when the notification step succeeded. If the SSH path fails with device
 * credentials flagged as not common, it calls itself again with common Linux credentials.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProcessUtil;
import com.calvodex.ads.fw.util.WMIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMSendPopupMessage extends IMBlockAction {
    @Override
    protected void execute(HashMap input, Properties status) {
        BufferedReader br = null;
        try {
            String destinationDevice = (String) input.get("destinationDevice");
            String message = (String) input.get("message");
            this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.popup_to_machine", new String[]{destinationDevice}));
            // A device that resolves to this server is handled by running local processes, so no
            // credential lookup is done for it.
            if (CommonUtil.isSameHost(destinationDevice)) {
                sendPopupLocalHost(destinationDevice, message, status);
                return;
            }
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            String osName = new String();
            // osName stays empty when no credentials or no TYPE come back, which sends the device
            // down the SSH branch below.
            if (credentials != null && credentials.get("TYPE") != null) {
                osName = (String) credentials.get("TYPE");
            }
            if (osName.equalsIgnoreCase("windows")) {
                String userName = null;
                String password = null;
                // A missing USERNAME is only audited; process creation is still attempted with the
                // credentials as returned.
                if (credentials.get("USERNAME") != null) {
                    userName = (String) credentials.get("USERNAME");
                    password = (String) credentials.get("PASSWORD");
                } else {
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
                }
                this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.popup_cmd_used", new String[]{destinationDevice, message}));
                // The 255-character cap applies only on the Windows path; a longer message fails
                // the action before any remote process is started.
                if (message.length() > 255) {
                    this.addExecutionAudit(3, this.rb.handleGetObject("ads.incident_workflow.label_max_length", new String[]{rb.getString("ads.incident_workflow.message"), "255"}));
                    status.put("status", "false");
                    return;
                }
                // msg.exe with * addresses all sessions on the server named by /server:, and the
                // message follows as the rest of the command line.
                HashMap resultMap = WMIUtil.createNewProcess("createProcess.vbs", credentials, destinationDevice, "msg.exe * /server:" + destinationDevice + " " + message, null);
                // The status entry is unboxed directly, so the returned map must carry it.
                boolean result = (Boolean) resultMap.get("status");
                if (result) {
                    status.put("status", "true");
                    this.addExecutionAudit(2, rb.getString("ads.incident_workflow.exec_status.popup_sent"));
                    // The sound alert runs only after the popup succeeded; if it fails, status is
                    // set back to false even though the popup was shown.
                    resultMap = WMIUtil.createNewProcess("createProcess.vbs", credentials, destinationDevice, "cmd.exe /c powershell -command (New-Object Media.SoundPlayer C:\\Windows\\Media\\notify.wav).PlaySync();", null);
                    result = (Boolean) resultMap.get("status");
                    if (result) {
                        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}));
                    } else {
                        status.put("status", "false");
                        String errorMessage = rb.getString("ads.incident_workflow.error_occured");
                        if (resultMap.get("statusMessage") != null) {
                            // statusMessage is used as a resource bundle key, and its text is
                            // appended to the generic error text.
                            errorMessage += " " + rb.getString((String) resultMap.get("statusMessage"));
                        }
                        this.addExecutionAudit(3, errorMessage);
                    }
                } else {
                    status.put("status", "false");
                    String errorMessage = rb.getString("ads.incident_workflow.error_occured");
                    if (resultMap.get("statusMessage") != null) {
                        errorMessage += " " + rb.getString((String) resultMap.get("statusMessage"));
                    }
                    this.addExecutionAudit(3, errorMessage);
                }
            } else {
                // For any TYPE other than Linux or Unix, including the empty one, credentials are
                // fetched again with credentialType linux.
                if (!osName.equalsIgnoreCase("Linux") && !osName.equalsIgnoreCase("Unix")) {
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
                }
                // credentials is dereferenced here, so the lookup must return a non-null
                // Properties or the catch below ends the action.
                String userName = credentials.getProperty("USERNAME");
                String password = credentials.getProperty("PASSWORD");
                Integer port = 22;
                if (credentials.get("PORT_NUMBER") != null) {
                    // Port defaults to 22; a PORT_NUMBER that is not a decimal integer throws and
                    // lands in the catch below.
                    port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
                }
                String linuxFlavor = SSHHandler.getLinuxDistribution(destinationDevice, userName, password, port);
                // An ERROR result from the distribution probe falls back to the generic linux
                // flavor, which sendPopupLinux handles like ubuntu and debian.
                if (linuxFlavor.equalsIgnoreCase("ERROR")) {
                    linuxFlavor = "linux";
                }
                sendPopupLinux(credentials, input, linuxFlavor, status, userName, password, port);
            }

        } catch (Exception ex) {
            // Any exception from the steps above ends the action with status false and the
            // exception text in the audit.
            this.logger.log(Level.INFO, "Exception Occurred while sending popup message :: " + ex.toString());
            status.put("status", "false");
            ex.printStackTrace();
            this.addExecutionAudit(3, ex.toString());
        }
    }

    /**
     * Broadcasts the already escaped message with wall -n over SSH and turns its executionStatus
     * into a boolean through updateExecutionAudit.
     */
    private boolean sendWallMessage(String destinationDevice, String userName, String password, String message, int port) throws Exception {
        HashMap resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "echo \"" + message + "\" | wall -n", port);
        return this.updateExecutionAudit(resultMap, this.rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"echo \"" + message + "\" | wall -n"}));
    }

    private String getActiveUsers(String destinationDevice, String userName, String password, int port) throws Exception {
        // who lists logins; grep keeps those whose last column is an X display such as (:0) or
        // (:1.0), awk prints user;;(display), and sort -u drops repeats, so a user on display :0
        // yields user1;;(:0).
        String command = "who|grep -E \"\\(:[0-9](\\.[0-9])*\\)\"|awk '{print $1\";;\"$5}'|sort -u";
        HashMap resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, command, port);
        // Empty or absent output returns the literal ERROR; notifySendToAll splits that into a
        // single field, fails on arr[1], and audits no active displays.
        if (resultMap.get("outputMessage") == null || resultMap.get("outputMessage").toString().length() == 0) {
            return "ERROR";
        }
        return (String) resultMap.get("outputMessage");
    }

    /**
     * Sends notify-send once per user;;(display) line, running as that user through sudo, and
     * returns true only if every line succeeded.
     */
    private boolean notifySendToAll(String destinationDevice, String userName, String password, int port, String message, String linuxFlavor, String userStr) throws Exception {
        boolean popupResult = true;
        HashMap resultMap = new HashMap();
        String[] outputArr = userStr.split("\n");
        for (int i = 0; i < outputArr.length; i++) {
            String[] arr = outputArr[i].split(";;");
            try {
                boolean notifResult = true;
                // Strips the surrounding parentheses, so (:0) becomes :0; a line without ;; throws
                // here and is counted as a failure by the catch.
                String display = arr[1].substring(1, arr[1].length() - 1);
                if (linuxFlavor.equalsIgnoreCase("ubuntu")) {
                    // On ubuntu the user's numeric id is looked up first so
                    // DBUS_SESSION_BUS_ADDRESS can point at /run/user/<id>/bus for that session.
                    resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "id -u " + arr[0], port);
                    String id = (String) resultMap.get("outputMessage");
                    resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "DISPLAY=" + display + " sudo -u " + arr[0] + " DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/" + id + "/bus notify-send " + "\"" + message + "\"", port);
                    notifResult = this.updateExecutionAudit(resultMap, this.rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"DISPLAY=" + display + " sudo -u " + arr[0] + " DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/" + id + "/bus notify-send " + "\"" + message + "\""}));
                } else {
                    resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "DISPLAY=" + display + " sudo -u " + arr[0] + " notify-send " + "\"" + message + "\"", port);
                    notifResult = this.updateExecutionAudit(resultMap, this.rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"DISPLAY=" + display + " sudo -u " + arr[0] + " notify-send " + "\"" + message + "\""}));
                }
                // Once a line has failed, popupResult stays false; later successes do not reset
                // it.
                if (popupResult) {

                    popupResult = notifResult;
                }
            } catch (Exception ex) {
                // A failing line is audited and the loop continues with the remaining users.
                this.logger.log(Level.INFO, "Exception Occurred when sending message to X displays :: " + ex.toString());
                this.addExecutionAudit(3, this.rb.getString("ads.incident_workflow.no_active_displays"));
                popupResult = false;
            }
        }

        return popupResult;
    }

    /**
     * Targets only display :0 under the SSH user; the audited text shows the command without the
     * quotes around the message.
     */
    private boolean notifySend(String destinationDevice, String userName, String password, int port, String message) throws Exception {
        HashMap resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "DISPLAY=:0 notify-send " + "\"" + message + "\"", port);
        return this.updateExecutionAudit(resultMap, this.rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"DISPLAY=:0 notify-send " + message}));
    }

    private void sendPopupLinux(Properties credentials, HashMap input, String linuxFlavor, Properties status, String userName, String password, int port) throws Exception {
        // The message is escaped once here, so every shell command built below can embed it inside
        // double quotes.
        String message = escapeForDoubleQuotes((String) input.get("message"));
        String destinationDevice = (String) input.get("destinationDevice");
        HashMap resultMap = new HashMap();
        // The wall result is replaced by the notify-send result in both branches below, so the
        // desktop notification decides success.
        boolean popupResult = sendWallMessage(destinationDevice, userName, password, message, port);
        // Flavors other than linux, ubuntu and debian get one notify-send on :0; those three get
        // one per active X display user.
        if ((!linuxFlavor.equalsIgnoreCase("linux")) && (!linuxFlavor.equalsIgnoreCase("ubuntu")) && (!linuxFlavor.equalsIgnoreCase("debian"))) {
            popupResult = notifySend(destinationDevice, userName, password, port, message);
        } else {
            String users = getActiveUsers(destinationDevice, userName, password, port);
            popupResult = notifySendToAll(destinationDevice, userName, password, port, message, linuxFlavor, users);
        }
        if (popupResult) {
            this.addExecutionAudit(2, this.rb.getString("ads.incident_workflow.send_popup_success_linux"));
            status.put("status", "true");
            resultMap = sendSoundNotifLinux(input, userName, password, port);
            // A missing executionStatus counts as 1, so an empty map from sendSoundNotifLinux is
            // audited as a failure; either way status stays true.
            int result = resultMap.get("executionStatus") == null ? 1 : (Integer) resultMap.get("executionStatus");
            if (result == 0) {
                this.addExecutionAudit(2, this.rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}));
            } else {
                String errorMessage = new String();
                // A non-empty errorMessage is preferred; otherwise the output entry is used, and
                // with neither the audit carries an empty detail.
                if (resultMap.get("errorMessage") != null && resultMap.get("errorMessage").toString().length() > 0) {
                    errorMessage = resultMap.get("errorMessage").toString();
                } else if (resultMap.get("output") != null) {
                    errorMessage = resultMap.get("output").toString();
                }
                this.addExecutionAudit(3, this.rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}) + ". " + this.rb.getString("ads.incident_workflow.error_occured") + ". " + errorMessage);
            }
        } else {
            status.put("status", "false");
            // The retry happens only when isCommonCred is present and false; a missing or true
            // flag leaves status false with no retry.
            if ((credentials.get("isCommonCred") != null) && (!(Boolean) credentials.get("isCommonCred"))) {
                this.addExecutionAudit(2, this.rb.getString("ads.incident_workflow.executing_with_common_cred"));
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, true);
                // A null or empty USERNAME among the common credentials ends the attempt with an
                // audit and status false.
                if ((credentials.get("USERNAME") == null) || (((String) credentials.get("USERNAME")).length() == 0)) {
                    this.addExecutionAudit(3, this.rb.getString("ads.incident_workflow.no_common_cred"));
                } else {
                    userName = credentials.getProperty("USERNAME");
                    password = credentials.getProperty("PASSWORD");
                    // The recursive call repeats the wall, notify and sound sequence with the
                    // common credentials and their port, defaulting to 22.
                    sendPopupLinux(credentials, input, linuxFlavor, status, userName, password, credentials.get("PORT_NUMBER") == null ? 22 : Integer.parseInt(credentials.get("PORT_NUMBER").toString()));
                }
            }
        }
    }

    // Escapes the characters that are still special inside a double-quoted shell string
    private static String escapeForDoubleQuotes(String value) {
        // A null message passes through as null.
        if (value == null) {
            return null;
        }
        // Backslash is doubled first so the backslashes added before quotes, dollars and backticks
        // are not doubled again; say "hi" $HOME becomes say \"hi\" \$HOME.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    private HashMap sendSoundNotifLinux(HashMap input, String userName, String password, int port) {
        try {
            String command = "aplay";
            // Only the root user gets aplay prefixed with sudo.
            if (userName.equalsIgnoreCase("root")) {
                command = "sudo aplay";
            }
            // Passes the local ringin.wav under server.home/bin/adsf, the %USERHOMEDIR% token and
            // the play command to copyThenExecute, and casts its result to the map the caller
            // reads.
            Object status = SSHHandler.copyThenExecute((String) input.get("destinationDevice"), userName, password, "ringin.wav", System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + "ringin.wav", "%USERHOMEDIR%", command, "", Integer.valueOf(port));
            return (HashMap) status;
        } catch (Exception ex) {
            // On exception an empty map is returned, which sendPopupLinux reads as executionStatus
            // 1.
            ex.printStackTrace();
            this.addExecutionAudit(3, this.rb.getString("ads.incident_workflow.error_occured"));
        }
        return new HashMap();
    }

    private void sendPopupLocalHost(String destinationDevice, String message, Properties status) {
        String command = new String();
        String params = new String();
        ArrayList<String> soundAlert = new ArrayList<>();
        HashMap resultMap;
        // osName here is a member visible to this class, not the local variable of execute.
        if (osName.toLowerCase().contains("windows")) {
            this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.popup_cmd_used", new String[]{destinationDevice, message}));
            command = "msg.exe";
            // Each msg.exe argument is wrapped in double quotes, giving "*" "/server:host" "text".
            params = "\"" + "*" + "\" " + "\"/server:" + destinationDevice + "\" " + "\"" + message + "\"";
            soundAlert.add("powershell.exe");
            soundAlert.add("-command");
            soundAlert.add("\"(New-Object Media.SoundPlayer 'C:\\Windows\\Media\\notify.wav').PlaySync();\"");
        } else {
            String wallMessage = escapeForDoubleQuotes(message);
            this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"echo  \"" + wallMessage + "\" | wall -n"}));
            // On other systems the whole wall pipeline is passed as the command, with params left
            // empty.
            command = "echo \"" + wallMessage + "\" | wall -n";
            soundAlert.add("aplay");
            soundAlert.add(System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + "ringin.wav");
        }
        resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, command, params);
        Integer exitCode = (Integer) resultMap.get("exitCode");
        ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
        // exitCode is unboxed, so the result map must contain it.
        if (exitCode == 0) {
            status.put("status", "true");
            this.addExecutionAudit(2, rb.getString("ads.incident_workflow.exec_status.popup_sent"));
            // The sound alert runs only after a zero exit code; its failure is logged and audited
            // with the popup's messages, but status stays true.
            int result = ProcessUtil.getExitCode(soundAlert.toArray(new String[0]));
            if (result == 0) {
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}));
            } else {
                logger.log(Level.INFO, "Error Occurred sending sound alert to local machine. Error code :: " + result);
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}) + ". " + resultArr.toString());
            }
        } else {
            status.put("status", "false");
            this.addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{exitCode.toString()}) + ". " + resultArr.toString());
        }
    }

    private Boolean updateExecutionAudit(HashMap result, String resultStr) {
        // A zero executionStatus is audited at level 2 and returns true.
        int returnCode = (Integer) result.get("executionStatus");
        if (returnCode == 0) {
            this.addExecutionAudit(2, resultStr);
            return true;
        } else {
            String errorMessage = new String();
            // Otherwise the audit combines the command text, the code, and the error text resolved
            // as a bundle key, preferring a non-empty errorMessage over outputMessage.
            if (result.get("errorMessage") != null && result.get("errorMessage").toString().length() > 0) {
                errorMessage = result.get("errorMessage").toString();
            } else {
                errorMessage = result.get("outputMessage").toString();
            }
            this.addExecutionAudit(3, resultStr + ".\n" + this.rb.handleGetObject("ads.incident_workflow.error_code", new String[]{returnCode + ""}) + "\n" + this.rb.getString(errorMessage));
            return false;
        }

    }

}
