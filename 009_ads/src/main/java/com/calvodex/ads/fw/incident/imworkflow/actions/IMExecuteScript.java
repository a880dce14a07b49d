/*
 * Runs a workflow script, chosen by file name from the server's imworkflow script folder, either
 * on the server itself or on a remote host, and records the outcome in the shared status
 * Properties plus execution audits. A target that resolves to this host runs the script through a
 * local ProcessBuilder, and only when the product flag allows it. A Windows target gets the script
 * over an admin share, starts it through a WMI helper and then deletes the copy. A Linux target
 * has the script copied and run over SSH, with one retry using common credentials when the first
 * run fails. Every path sets "status" to "true" or "false", except a host OS that is neither Linux
 * nor Windows, which leaves it unset.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.WMIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class IMExecuteScript extends IMBlockAction {

    /**
     * Read once, when the class loads, so changing the product parameter only takes effect after a
     * restart.
     */
    private static final boolean EXECUTE_LOCAL_WORKFLOW = Boolean.parseBoolean(CommonUtil.getProductParamValue("EXECUTE_LOCAL_WORKFLOW"));
    
    /**
     * Synchronized, so one instance runs one script at a time; it also gives the call to wait
     * further down the monitor that wait requires.
     */
    @Override
    public synchronized void execute(HashMap input, Properties status) {
        try {
            String deviceName = (String) input.get("destinationDevice");
            String arguments = (String) input.get("arguments");
            String workingDir = (String) input.get("workingDir");
            String scriptType = (String) input.get("scriptType");
            // A missing or non-numeric timeout throws NumberFormatException, which the general
            // catch turns into a failed status.
            Integer timeOut = Integer.parseInt((String)input.get("timeOut"));
            String scriptFileWithoutPath = (String) input.get("script");
            Hashtable scriptTypeMap = new Hashtable();
            String scriptFileWithPath = (System.getProperty("server.dir") + File.separator + "data" + File.separator + "imworkflow" + File.separator + "script" + File.separator + scriptFileWithoutPath);
            File srcScriptFile = new File(scriptFileWithPath);
            final String scriptFileName = srcScriptFile.getName();

            if(!srcScriptFile.exists()) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.file_not_found"));
                logger.info("File Not Found: " + scriptFileName);                        
                return;
            } else if (com.calvodex.ads.fw.common.util.CommonUtil.isSameHost(deviceName)) {
                if (EXECUTE_LOCAL_WORKFLOW) {
                    executeScriptLocally(scriptType, srcScriptFile, scriptFileName, arguments, workingDir, timeOut, status);
                } else {
                    status.put("status", "false");
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.localhost_execution_disabled"));
                    logger.info("Script execution disabled on localhost: " + scriptFileName);                        
                }
                return;
            }
              
            StringBuilder argumentStr = new StringBuilder();
            if(arguments != null && arguments.length() > 0) {
                // Splits on commas that are followed by an even number of double quotes, so commas
                // inside quoted text stay in one piece. Each piece is then wrapped in quotes and
                // joined with spaces, for example x,y becomes "x" "y".
                String argumentArr[] = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                for(int i = 0; i < argumentArr.length; i++) {
                    if(i != 0) {
                        argumentStr.append(" ");
                    }        
                    argumentStr.append("\"" + argumentArr[i] + "\"");
                }
            }
        
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", deviceName);

            String hostOs = (String) input.get("hostOs");
            credentialDetails.setProperty("credentialType", hostOs);
            
            String domainName = null;
            if (input.containsKey("domainName")) {
                domainName = (String) input.get("domainName");
                credentialDetails.setProperty("domainName", domainName);
            }
            
            // The false flag asks for the host's own credential; the Linux retry below asks again
            // with true.
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            // Missing or empty credentials stop the action here, before any copy is tried.
            if (credentials == null || credentials.isEmpty()) {     //No user credentials found
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.no_credentials"));
                return;
            }

            String userName = null;
            String password = null;
            // Without a USERNAME entry the copy and run still go ahead, with a null user and
            // password, after a warning audit.
            if (credentials.get("USERNAME") != null) {
                userName = credentials.getProperty("USERNAME");
                password = credentials.getProperty("PASSWORD");
            } else {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
            }



            if (!hostOs.equalsIgnoreCase("linux")) {
                if (hostOs.equalsIgnoreCase("windows")) {
                    // Turns the local working directory into an admin-share path, for example
                    // C:\Scripts on host srv1 becomes \\srv1\C$\Scripts.
                    String tempWorkingDir = "\\\\" + deviceName + "\\" + workingDir.replace(":", "$");
                    // For example, scriptType powershell with run.ps1 and one argument gives
                    // "powershell C:\Scripts\run.ps1 "a"", cmd gets "cmd /c" in front, and bat or
                    // exe run as they are.
                    String command = workingDir + "\\" + scriptFileName + " " + argumentStr.toString();
                    if (scriptType.equalsIgnoreCase("bat") || scriptType.equalsIgnoreCase("exe")) {
                        // run directly
                    } else if (scriptType.equalsIgnoreCase("cmd")) {
                        command = scriptType + " /c " + command;
                    } else {
                        command = scriptType + " " + command;
                    }


                    // The placeholder is swapped only in the share path used for the copy and as
                    // the process directory; the command string keeps workingDir as given.
                    if (tempWorkingDir.contains("%USERHOMEDIR%")) {
                        tempWorkingDir = tempWorkingDir.replace("%USERHOMEDIR%", "ADMIN$");
                    }

                    //Copy script file from server to remote host
                    ADSNativeHandler.copyFile(scriptFileWithPath, tempWorkingDir + "\\" + scriptFileName ,deviceName, userName, password, false);
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.file_copied_to", new String[]{deviceName}));

                    HashMap resultMap = WMIUtil.createNewProcess("createProcess.vbs", credentials, deviceName, command, tempWorkingDir);
                    // The WMI helper reports success under "status"; on failure its
                    // "statusMessage" is a resource key shown in the audit.
                    boolean isExecuted = (boolean) resultMap.get("status");
                    if (isExecuted) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
                    } else {
                        status.put("status", "false");
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString((String) resultMap.get("statusMessage")));
                    }

                    // Pauses up to two seconds, releasing this object's monitor, before the copied
                    // script is removed from the remote share.
                    wait(2000);
                    ADSNativeHandler.deleteFile(tempWorkingDir + "\\" + scriptFileName, deviceName, userName, password);
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.file_deleted"));
                }
            } else {

                //Linux
                int port = 22;
                // Port 22 unless the credential record carries its own PORT_NUMBER.
                if (credentials.get("PORT_NUMBER") != null) {
                    port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
                }

                HashMap resultMap = SSHHandler.copyThenExecute(deviceName, userName, password, scriptFileName, scriptFileWithPath, workingDir, scriptType, argumentStr.toString(), port, timeOut);
                logger.log(Level.FINE, "Result of copy and execute with SSH :: " + resultMap);

                // An executionStatus of 0 means success; the SSH helper's output is looked up as a
                // resource key for the audit text.
                if (((Integer) resultMap.get("executionStatus")) == 0) {
                    status.put("status", "true");
                    String auditMessage = rb.getString("ads.incident_workflow.executed") + ". " + rb.getString((String)resultMap.get("output"));
                    addExecutionAudit(2, auditMessage);
                } else {        //Execution failed with the main credential, now try with the common credential

                    status.put("status", "false");
                    addExecutionAudit(3, rb.getString((String)resultMap.get("output")));

                    // The retry runs only when the credential record says it is not already the
                    // common one; without that flag no retry happens.
                    if (credentials.get("isCommonCred") != null && !(boolean) credentials.get("isCommonCred")) {
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));

                        credentials = IMUtil.getCredentials(credentialDetails, true);
                        if (credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length() != 0) {
                            userName = credentials.getProperty("USERNAME");
                            password = credentials.getProperty("PASSWORD");

                            // This retry passes the same arguments as the first attempt except the
                            // timeout.
                            resultMap = SSHHandler.copyThenExecute(deviceName, userName, password, scriptFileName, scriptFileWithPath, workingDir, scriptType, argumentStr.toString(), port);
                            logger.log(Level.FINE, "Result of copy and execute with SSH :: " + resultMap);
                            if (((Integer) resultMap.get("executionStatus")) == 0) {
                                status.put("status", "true");
                                addExecutionAudit(2, rb.getString((String)resultMap.get("output")));
                            } else {
                                status.put("status", "false");
                                addExecutionAudit(3, rb.getString((String)resultMap.get("output")));
                            }
                        } else {
                            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                        }
                    }
                }
            }
        } catch (ADSADException adExc) {
            // Directory errors carry a resource key, which is turned into the audit text.
            addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        } catch (Exception ex) {
            status.put("status", "false");
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            // Some exceptions have no message, so the exception's own string is used so the audit
            // still gets text.
            if (message == null) {
                message = ex.toString();
            }

            addExecutionAudit(3, rb.getString(message));
        }
    }
    
    /**
     * Builds the command as separate list entries, so arguments are passed as split and not
     * re-quoted as on the remote path. It resolves the working directory, runs the script with a
     * timeout and puts its combined output into the success audit. It returns early with a failed
     * status when a placeholder directory cannot be resolved.
     */
    private void executeScriptLocally(String scriptType, File srcScriptFile, String scriptFileName,String arguments, String workingDir, int timeOut, Properties status) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        
        if (scriptType.equalsIgnoreCase("bat") || scriptType.equalsIgnoreCase("exe")) {
            // run directly
        } else if(scriptType.equalsIgnoreCase("cmd")) {
            command.add(scriptType);
            command.add("/c");
        }
        else {
            command.add(scriptType);
        }
        // The script runs from its full path in the server's script folder; nothing is copied.
        command.add(srcScriptFile.toPath().toString());
        
        
        if(arguments != null && arguments.length() > 0) {
            String argumentsArr[] = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            command.addAll(Arrays.asList(argumentsArr));
        }
        
        File directory = null;
        // Only a workingDir that is exactly this placeholder (any case) is replaced, whereas
        // %SERVER_HOME% below is replaced anywhere in the path.
        if (workingDir.equalsIgnoreCase("%USERHOMEDIR%")) {
            String userDir = System.getProperty("user.home");
            if (userDir == null) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.directory_not_found"));
                return;
            }
            workingDir = workingDir.replace("%USERHOMEDIR%", userDir);
        }

        if (workingDir.contains("%SERVER_HOME%")) {
            // Falls back from product.home to server.home; if neither is set the action fails with
            // a directory-not-found audit.
            String serverDir = System.getProperty("product.home");
            if (serverDir == null) {
                serverDir = System.getProperty("server.home");
            }
            if (serverDir == null) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.directory_not_found"));
                return;
            }
            workingDir = workingDir.replace("%SERVER_HOME%", serverDir);
        }
        directory = new File(workingDir);
        
        ProcessBuilder pb = new ProcessBuilder(command.toArray(new String[0]));
        // Merges stderr into stdout so the single reader thread captures both in order.
        pb.redirectErrorStream(true);
        pb.directory(directory);
        
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            // A start failure, such as an unknown interpreter or missing directory, becomes a
            // readable error that execute's catch puts in the audit.
            throw new Exception(rb.getString("ads.incident_workflow.wrong.cmd"));
        }
        
        // Closing stdin gives a script that reads input end-of-file instead of leaving it blocked.
        p.getOutputStream().close();
        StringBuilder buffer = new StringBuilder();
        try {
            Timer timer = new Timer();
            // After timeOut seconds the timer interrupts this thread, for example 30 becomes 30000
            // ms, which breaks waitFor or join below.
            timer.schedule(new InterruptCommand(Thread.currentThread()), 
                    java.lang.Long.valueOf(timeOut * 1000));
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            col.start();
            try {
                // Waits for the process, then for the reader, so the buffer holds all output
                // before it is audited.
                p.waitFor();
                col.join();
            } catch(InterruptedException e) {
                // Clears the interrupt flag so later blocking calls on this thread do not fail
                // straight away.
                Thread.interrupted();
                throw new TimeoutException(rb.getString("ads.incident_workflow.script.timeout"));
            } finally {
                // Cancels the timer so it cannot interrupt this thread after the script has
                // finished.
                timer.cancel();
            }
        } finally {
            if (p != null) {
                // Destroys the process on every exit, which is what stops a script that timed out.
                p.destroy();
            }
        }
        
        addExecutionAudit(2, rb.getString("ads.incident_workflow.executed") + ". " + buffer.toString());
        status.put("status", "true");
    }
    
    /**
     * Reads the process output on its own thread so the process cannot block on a full pipe while
     * execute waits for it to end.
     */
    private class CommandOutputListener extends Thread {
        
        Process p;
        StringBuilder sb;
        
        public CommandOutputListener(Process p, StringBuilder sb) {
            this.p = p;
            this.sb = sb;
        }
        
        @Override
        public void run() {
            Scanner s = null;
            try {
                try {
                    // Decodes output as UTF-8 and joins lines with a single newline, with none
                    // after the last line.
                    s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8")));
                    if (s.hasNextLine()) {
                        sb.append(s.nextLine());
                    }
                    while (s.hasNextLine()) {
                        sb.append("\n").append(s.nextLine());
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "", ex);
                }
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "", ex);
                }
            }
        }
    }
    
    /**
     * Interrupts the target thread when the command runs past its timeout
     */
    private class InterruptCommand extends TimerTask {

        Thread target = null;
        
        public InterruptCommand(Thread target) {
            this.target = target;
        }

        @Override
        public void run() {
            // The interrupt makes waitFor or join in executeScriptLocally throw
            // InterruptedException, which becomes the timeout error.
            target.interrupt();
        }
    }
}
