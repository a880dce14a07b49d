/*
 * Sends a text pop-up to a target machine as an incident workflow block action, then tries to play
 * a sound there, recording each step in the execution audit and setting "status" to "true" or
 * "false". execute picks the route. If the destination is this host, sendPopupLocalHost runs
 * msg.exe or wall locally. If the stored credential TYPE is windows, msg.exe and a PowerShell
 * sound command run through WMIUtil. Otherwise sendPopupLinux opens an SSH session and sends wall,
 * then notify-send, then copies and plays a wav file. Level 2 audit entries record progress and
 * level 3 entries record failures.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;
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
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.popup_to_machine", new String[]{destinationDevice}));
            // The local path sets status itself, so execute returns without reading credentials.
            if (CommonUtil.isSameHost(destinationDevice)) {
                sendPopupLocalHost(destinationDevice, message, status);
                return;
            } else {
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("destinationDevice", destinationDevice);
                // osName starts empty, so missing credentials or a missing TYPE fall through to
                // the SSH branch below.
                Properties credentials = IMUtil.getCredentials(credentialDetails, false);
                String osName = new String();
                if (credentials != null && credentials.get("TYPE") != null) {
                    osName = (String) credentials.get("TYPE");
                }
                if (osName.equalsIgnoreCase("windows")) {
                    // Only a leading dash or slash triggers this, but replace escapes every
                    // occurrence, e.g. "-a-b" becomes "\-a\-b", so the text is not read as a
                    // msg.exe switch.
                    if (message.indexOf("-") == 0) {
                        message = message.replace("-", "\\-");
                    }
                    if (message.indexOf("/") == 0) {
                        message = message.replace("/", "\\/");
                    }
                    String userName = null, password = null;
                    if (credentials.get("USERNAME") != null) {
                        userName = (String) credentials.get("USERNAME");
                        password = (String) credentials.get("PASSWORD");
                    } else {
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
                    }
                    addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.popup_cmd_used", new String[]{destinationDevice, message}));
                    // The check runs after escaping, so added backslashes count toward the
                    // 255-character limit; longer text sets status false before any process
                    // starts.
                    if (message.length() > 255) {
                        addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.label_max_length", new String[]{rb.getString("ads.incident_workflow.message"), "255"}));
                        status.put("status", "false");
                        return;
                    }
                    // The result map's "status" entry is unboxed to a primitive boolean, so the
                    // map must always carry it.
                    HashMap resultMap = WMIUtil.createNewProcess("createProcess.vbs", credentials, destinationDevice, "msg.exe * /server:" + destinationDevice + " " + message, null);
                    boolean result = (boolean) resultMap.get("status");
                    if (result) {
                        status.put("status", "true");
                        addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.exec_status.popup_sent"));
                        // The sound is attempted only after the pop-up succeeds, and a sound
                        // failure turns status back to "false" even though the message was
                        // delivered.
                        resultMap = WMIUtil.createNewProcess("createProcess.vbs", credentials, destinationDevice, "cmd.exe /c powershell -command (New-Object Media.SoundPlayer C:\\Windows\\Media\\notify.wav).PlaySync();", null);
                        result = (boolean) resultMap.get("status");
                        if (result) {
                            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}));
                        } else {
                            status.put("status", "false");
                            String errorMessage = rb.getString("ads.incident_workflow.error_occured");
                            if (resultMap.get("statusMessage") != null) {
                                // statusMessage is treated as a resource-bundle key, not as
                                // display text.
                                errorMessage = errorMessage + " " + rb.getString((String) resultMap.get("statusMessage"));
                            }
                            addExecutionAudit(Integer.valueOf(3), errorMessage);
                        }
                    } else {
                        status.put("status", "false");
                        String errorMessage = rb.getString("ads.incident_workflow.error_occured");
                        if (resultMap.get("statusMessage") != null) {
                            errorMessage = errorMessage + " " + rb.getString((String) resultMap.get("statusMessage"));
                        }
                        addExecutionAudit(Integer.valueOf(3), errorMessage);
                    }
                } else {
                    // Any type other than Linux or Unix, including the empty default, is looked up
                    // again with credentialType "linux" before connecting over SSH.
                    if (!osName.equalsIgnoreCase("Linux") && !osName.equalsIgnoreCase("Unix")) {
                        credentialDetails.setProperty("credentialType", "linux");
                        credentials = IMUtil.getCredentials(credentialDetails, false);
                    }
                    String userName = credentials.getProperty("USERNAME");
                    String password = credentials.getProperty("PASSWORD");
                    // Key-based credentials carry AUTH_CHALLENGE instead of PASSWORD, and that
                    // value is passed in the password slot.
                    if (password == null) {
                        password = credentials.getProperty("AUTH_CHALLENGE");
                    }
                    // Port defaults to 22; a PORT stored as the literal string "null" is treated
                    // as absent.
                    Integer port = 22;
                    if (credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))) {
                        port = Integer.parseInt((String) credentials.get("PORT"));
                    }
                    sendPopupLinux(credentials, input, status, userName, password, port);
                }
            }
        } catch (Exception ex) {
            // Any exception on either route ends with status "false" and the exception text in the
            // audit.
            status.put("status", "false");
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(Integer.valueOf(3), ex.toString());
        }
    }

    // Escapes characters that keep their special meaning inside a double-quoted shell string
    private static String escapeForDoubleQuotes(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for later characters are not
        // doubled again, e.g. pay $5 "now" becomes pay \$5 \"now\"; single quotes and newlines
        // pass through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    private boolean sendWallMessage(SSHConnectionProvider sshSession, String message) throws Exception {
        // The audit line shows the unescaped message, while the executed command uses the escaped
        // one.
        HashMap resultMap = sshSession.executeCommandGetOutput("echo \"" + escapeForDoubleQuotes(message) + "\" | wall -n");
        return updateExecutionAudit(resultMap, rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"echo \"" + message + "\" | wall -n"}));
    }
    
    private String getActiveUsers(SSHConnectionProvider sshSession) throws Exception {
        // Keeps only who lines whose fifth field is a console such as (tty1) or an X display such
        // as (:0) or (:0.1), and prints them as "user;;(display)" with duplicates removed. Empty
        // output becomes the marker "ERROR".
        HashMap resultMap = sshSession.executeCommandGetOutput("who|grep -E \"\\(tty[0-9]|:[0-9](\\.[0-9])*\\)\"|awk '{print $1\";;\"$5}'|sort -u");
        if (resultMap.get("outputMessage") != null && resultMap.get("outputMessage").toString().length() != 0) {
            return (String) resultMap.get("outputMessage");
        }
        return "ERROR";
    }

    private boolean notifySendToAll(SSHConnectionProvider sshSession, String message, String linuxFlavor, String userStr) throws Exception {
        boolean popupResult = true;
        HashMap resultMap = new HashMap<>();
        // Each line is split into user and parenthesised display, and substring strips the
        // brackets, e.g. "(:0)" becomes ":0". The "ERROR" marker has no ";;", so arr[1] throws and
        // lands in the catch below.
        String[] outputArr = userStr.split("\n");
        for (int i = 0; i < outputArr.length; i++) {
            String[] arr = outputArr[i].split(";;");
            try {
                boolean notifResult = true;
                String display = arr[1].substring(1, arr[1].length() - 1);
                if (linuxFlavor.equalsIgnoreCase("ubuntu")) {
                    // On Ubuntu, the user's numeric id builds the session bus path
                    // /run/user/<id>/bus that notify-send needs when run through sudo as that
                    // user.
                    resultMap = sshSession.initAndExecuteCommand("id -u " + arr[0]);
                    String id = (String) resultMap.get("outputMessage");
                    resultMap = sshSession.executeCommandGetOutput("DISPLAY=" + display + " sudo -u " + arr[0] + " DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/" + id + "/bus notify-send \"" + escapeForDoubleQuotes(message) + "\"");
                    notifResult = updateExecutionAudit(resultMap, rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"DISPLAY=" + display + " sudo -u " + arr[0] + " DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/" + id + "/bus notify-send \"" + message + "\""}));
                } else {
                    resultMap = sshSession.executeCommandGetOutput("DISPLAY=" + display + " sudo -u " + arr[0] + " notify-send \"" + escapeForDoubleQuotes(message) + "\"");
                    notifResult = updateExecutionAudit(resultMap, rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"DISPLAY=" + display + " sudo -u " + arr[0] + " notify-send \"" + message + "\""}));
                }
                // popupResult can only go from true to false, so one failing session makes the
                // whole result false while the loop still tries every other user.
                if (popupResult) {
                    popupResult = notifResult;
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_active_displays"));
                // A line without a usable user and display is audited as having no active displays
                // and counts as a failure.
                popupResult = false;
            }
        }
        return popupResult;
    }

    private boolean notifySend(SSHConnectionProvider sshSession, String message) throws Exception {
        // Other distributions get a single notification on the fixed display :0, with no per-user
        // lookup.
        HashMap resultMap = sshSession.initAndExecuteCommand("DISPLAY=:0 notify-send \"" + escapeForDoubleQuotes(message) + "\"");
        return updateExecutionAudit(resultMap, rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"DISPLAY=:0 notify-send " + message}));
    }

    private void sendPopupLinux(Properties credentials, HashMap input, Properties status, String userName, String password, int port) throws Exception {
        String message = (String) input.get("message");
        String destinationDevice = (String) input.get("destinationDevice");
        HashMap resultMap = new HashMap<>();
        SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);
        String linuxFlavor = sshSession.getLinuxDistribution();
        // A distribution that cannot be detected is handled as generic linux, which uses the
        // per-user path.
        if (linuxFlavor.equalsIgnoreCase("ERROR")) {
            linuxFlavor = "linux";
        }
        // The wall result is overwritten by the notify-send result, so overall success depends
        // only on the desktop notification.
        boolean popupResult = sendWallMessage(sshSession, message);
        if (!linuxFlavor.equalsIgnoreCase("linux") && !linuxFlavor.equalsIgnoreCase("ubuntu") && !linuxFlavor.equalsIgnoreCase("debian")) {
            popupResult = notifySend(sshSession, message);
        } else {
            String users = getActiveUsers(sshSession);
            popupResult = notifySendToAll(sshSession, message, linuxFlavor, users);
        }
        if (popupResult) {
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.send_popup_success_linux"));
            status.put("status", "true");
            // Sound is only tried after a successful pop-up, and its failure is audited without
            // changing status.
            resultMap = sendSoundNotifLinux(sshSession, userName);
            // A missing executionStatus counts as failure; sendSoundNotifLinux returns an empty
            // map when it throws, so that case also lands here.
            int result = resultMap.get("executionStatus") == null ? 1 : ((Integer) resultMap.get("executionStatus")).intValue();
            if (result == 0) {
                addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}));
            } else {
                String errorMessage = new String();
                if (resultMap.get("errorMessage") != null && resultMap.get("errorMessage").toString().length() > 0) {
                    errorMessage = resultMap.get("errorMessage").toString();
                } else if (resultMap.get("output") != null) {
                    errorMessage = resultMap.get("output").toString();
                }
                addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}) + ". " + rb.getString("ads.incident_workflow.error_occured") + ". " + errorMessage);
            }
        } else {
            status.put("status", "false");
            // The retry runs only when the credentials explicitly mark themselves as not common.
            // It then calls this method again with the common linux credentials, and that call
            // sets status on its own.
            if (credentials.get("isCommonCred") != null && !(Boolean) credentials.get("isCommonCred")) {
                addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executing_with_common_cred"));
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, true);
                if (credentials.get("USERNAME") != null && ((String) credentials.get("USERNAME")).length() != 0) {
                    userName = credentials.getProperty("USERNAME");
                    password = credentials.getProperty("PASSWORD");
                    if (password == null) {
                        password = credentials.getProperty("AUTH_CHALLENGE");
                    }
                    // The current session is closed before the recursive call opens its own; the
                    // disconnect at the end of this method still runs afterwards.
                    sshSession.disconnect();
                    sendPopupLinux(credentials, input, status, userName, password, credentials.get("PORT") == null ? 22 : Integer.parseInt(credentials.get("PORT").toString()));
                } else {
                    addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_common_cred"));
                }
            }
        }
        sshSession.disconnect();
    }

    private HashMap sendSoundNotifLinux(SSHConnectionProvider sshSession, String userName) {
        try {
            String command = "aplay";
            // A root login plays the file through sudo; any other user runs aplay directly.
            if (userName.equalsIgnoreCase("root")) {
                command = "sudo aplay";
            }
            // Copies the server's bin/adsf/ringin.wav into the remote user's home directory and
            // runs the player on it there.
            return sshSession.copyThenExecute("ringin.wav", System.getProperty("server.dir") + File.separator + "bin" + File.separator + "adsf" + File.separator + "ringin.wav", "%USERHOMEDIR%", command, "", 5);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.error_occured"));
            return new HashMap<>();
        }
    }

    private void sendPopupLocalHost(String destinationDevice, String message, Properties status) {
        String command = new String();
        String params = new String();
        ArrayList<String> soundAlert = new ArrayList<>();
        // osName here is the class field, not the credential TYPE local read in execute.
        if (osName.toLowerCase().contains("windows")) {
            if (message.indexOf("-") == 0) {
                message = message.replace("-", "\\-");
            }
            if (message.indexOf("/") == 0) {
                message = message.replace("/", "\\/");
            }
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.popup_cmd_used", new String[]{destinationDevice, message}));
            command = "msg.exe";
            // Each argument is quoted on its own; "*" addresses every session on the named server.
            params = "\"*\" \"/server:" + destinationDevice + "\" \"" + message + "\"";
            soundAlert.add("powershell.exe");
            soundAlert.add("-command");
            soundAlert.add("\"(New-Object Media.SoundPlayer 'C:\\Windows\\Media\\notify.wav').PlaySync();\"");
        } else {
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.executing_command", new String[]{"echo  \"" + message + "\" | wall -n"}));
            // On other systems the whole pipeline goes in command and params stays empty.
            command = "echo \"" + escapeForDoubleQuotes(message) + "\" | wall -n";
            soundAlert.add("aplay");
            soundAlert.add(System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + "ringin.wav");
        }
        HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, command, params);
        Integer exitCode = (Integer) resultMap.get("exitCode");
        ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
        // exitCode is unboxed directly, so the result map must contain it.
        if (exitCode.intValue() == 0) {
            status.put("status", "true");
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.exec_status.popup_sent"));
            int result = ProcessUtil.getExitCode(soundAlert.toArray(new String[0]));
            if (result == 0) {
                addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}));
            } else {
                logger.log(Level.INFO, "Error Occurred sending sound alert to local machine. Error code :: " + result);
                // The failure audit appends the pop-up command's messages, since the sound
                // command's own output is not captured.
                addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.send_sound_alert", new String[]{destinationDevice}) + ". " + resultArr.toString());
            }
        } else {
            status.put("status", "false");
            addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.error_code", new String[]{exitCode.toString()}) + ". " + resultArr.toString());
        }
    }

    private Boolean updateExecutionAudit(HashMap result, String resultStr) {
        // executionStatus is unboxed to an int, so every map passed here must contain it. Zero
        // means success.
        int returnCode = (int) result.get("executionStatus");
        if (returnCode == 0) {
            addExecutionAudit(Integer.valueOf(2), resultStr);
            return true;
        } else {
            String errorMessage = new String();
            if (result.get("errorMessage") != null && result.get("errorMessage").toString().length() > 0) {
                errorMessage = result.get("errorMessage").toString();
            } else {
                // With no errorMessage, outputMessage is used instead, and whichever is chosen is
                // resolved as a resource-bundle key before being audited.
                errorMessage = result.get("outputMessage").toString();
            }
            addExecutionAudit(Integer.valueOf(3), resultStr + ".\n" + rb.handleGetObject("ads.incident_workflow.error_code", new String[]{"" + returnCode}) + "\n" + rb.getString(errorMessage));
            return false;
        }
    }
}
