package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;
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

/**
 *
 * Incident Workflow - Class to copy and execute the script in the destination machine,
 */
public class IMExecuteScript extends IMBlockAction {

    /**
     * Executes the action which Executes the Script with arguments in the Destination Device. It accepts
     * input in the form of Hashmap and sets the status of the operation on the Properties passed to it
     *<Br><Br>
     *<b>Inputs Needed</b>. <br>
     * 1. <b>destinationDevice</b> is the name of the destination device where the script is to be transferred and executed<br>
     * 2. <b>script</b> is the name of the file along with the path where it exists on the server<br>
     * 3. <b>arguments</b> is the comma seperated value of the arguments that are supplied to the script while executing<br>
     * 4. <b>workingDir</b> is the location where the script is copied and executed on the host<br>
     * 5. <b>scriptType</b> is the interpreter to be used to execute the script as in Shell, Bat, Exe, Powershell
     *
     * <br><br>
     *<b>Outputs Available</b>. <br>
     * 1. status - This indicates whether the script has been successfully transferred, executed and deleted from the system.
     * "true" indicates successfully executed and "false" indicates failure. <br>
     * 2. An Audit record is added with the status of the execution to the Audit table which can be derived from the incident details.
     *
     * @param   input  A Hashmap which contains the details of the arguments for the actions.
     * @param   status A Properties which gets set with the status of the action after it has been executed.
     * @return      void.
     *
     */
    @Override
    public synchronized void execute(HashMap input,Properties status) {

        try {
            String arguments = (String) input.get("arguments");
            String deviceName = (String)input.get("destinationDevice");
            String workingDir = (String)input.get("workingDir");
            String scriptType = (String)input.get("scriptType");
            // timeOut is required and is in seconds. A missing or non-numeric value throws here
            // and ends in the generic catch with status "false".
            Integer timeOut = Integer.parseInt((String)input.get("timeOut"));
            String scriptFileWithPath = (String)input.get("script");
            Hashtable credDetails = new Hashtable();
            File srcScriptFile = new File(scriptFileWithPath);
            String scriptFileName = srcScriptFile.getName();
            // A missing source file fails the action before any host check or credential lookup.
            if(!srcScriptFile.exists()) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.file_not_found"));
                return;
            }
            
            // When the destination is this host, the script runs from its server path without
            // being copied and without credentials.
            if (CommonUtil.isSameHost(deviceName)) {
                executeScriptLocally(scriptType, srcScriptFile, scriptFileName, arguments, workingDir, timeOut, status);
                return;
            }
            
            StringBuilder argumentStr = new StringBuilder();
            // The split is on commas that are outside double quotes. Each piece is wrapped in
            // quotes and joined with spaces, so a,b becomes "a" "b".
            if (arguments != null && arguments.length() > 0) {
                /** Spliting the arguments by comma but the args enclosed in double quotes and containing comma within them need to be considred as one argument **/
                String argumentArr[] = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                for (int i = 0; i < argumentArr.length; i++) {
                    if (i != 0) {
                        argumentStr.append(" ");
                    }
                    argumentStr.append("\"" + argumentArr[i] + "\"");
                }
            }
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice",deviceName);
            // hostOs must be present because Properties rejects null values. Only "linux" and
            // "windows" (any case) are handled below; any other value leaves status unset.
            String hostOs = (String)input.get("hostOs");
            credentialDetails.setProperty("credentialType",hostOs);
            String domainName = null;
            if(input.containsKey("domainName")){
               domainName =  (String)input.get("domainName");
               credentialDetails.setProperty("domainName",domainName);
            }
            Properties credentials = IMUtil.getCredentials(credentialDetails,false);
            // With no credentials at all, the action stops before anything is copied.
            if(credentials == null || credentials.isEmpty() ){
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.no_credentials"));
                return;
            }
            String userName = null;
            String password = null;
            // Without USERNAME, userName and password stay null and the copy is still attempted
            // with them.
            if(credentials.get("USERNAME") != null){
                userName = credentials.getProperty("USERNAME");
                password = credentials.getProperty("PASSWORD");
            }else{
                addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
            }
            if(hostOs.equalsIgnoreCase("linux")){
                // The default SSH port is 22 unless the credentials carry PORT_NUMBER.
                int port = 22;
                if(credentials.get("PORT_NUMBER") != null){
                    port = Integer.parseInt((String)credentials.get("PORT_NUMBER"));
                }
                HashMap resultMap = SSHHandler.copyThenExecute(deviceName, userName, password,scriptFileName, scriptFileWithPath, workingDir, scriptType, argumentStr.toString(), port,timeOut);
                logger.log(Level.FINE,"Result of copy and execute with SSH :: "+resultMap);
                // An executionStatus of 0 means success; any other value is reported and may lead
                // to one retry.
                if(((Integer)resultMap.get("executionStatus")) == 0) {
                    status.put("status", "true");
                    String auditMessage = rb.getString("ads.incident_workflow.executed") + ". " + rb.getString((String)resultMap.get("output"));
                    addExecutionAudit(2, auditMessage);
                }else {
                    status.put("status", "false");
                    addExecutionAudit(3, rb.getString((String)resultMap.get("output")));
                    //Getting differnt common credentials to try again
                    if(credentials.get("isCommonCred") != null && !(Boolean)credentials.get("isCommonCred")){
                        credentials = IMUtil.getCredentials(credentialDetails,true);
                        // If no common username is found, the method returns and status stays
                        // "false" from the first attempt.
                        if(credentials.get("USERNAME") == null || ((String)credentials.get("USERNAME")).length() == 0){
                            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                            return;
                        }
                        userName = credentials.getProperty("USERNAME");
                        password = credentials.getProperty("PASSWORD");
                        resultMap = SSHHandler.copyThenExecute(deviceName, userName, password,scriptFileName, scriptFileWithPath, workingDir, scriptType, argumentStr.toString(), port);
                        logger.log(Level.FINE,"Result of copy and execute with SSH :: "+resultMap);
                        if(((Integer)resultMap.get("executionStatus")) == 0){
                            status.put("status", "true");
                            addExecutionAudit(2, rb.getString((String)resultMap.get("output")));
                        }else{
                            status.put("status", "false");
                            addExecutionAudit(3, rb.getString((String)resultMap.get("output")));
                        }
                    }
                }
            }else if(hostOs.equalsIgnoreCase("windows")){
                // Example: device "host1" with workingDir "C:\Temp" gives "\\host1\C$\Temp".
                String tempWorkingDir = "\\\\"+deviceName+"\\"+workingDir.replace(":", "$");// Converting local path to destination device accessible path
                // The command uses the device-local path, while the copy and delete use the share
                // path built above.
                String command = workingDir+"\\"+scriptFileName+" "+argumentStr.toString(); // Actual command to be executed in the destination device
                // Batch and exe files run directly; any other type is prefixed with scriptType as
                // its interpreter.
                if(!scriptType.equalsIgnoreCase("bat") && !scriptType.equalsIgnoreCase("exe") ){
                    command = scriptType+" "+command; // Interpreter to execute the script, if its not batch or executable
                }
                // Only the share path is rewritten to ADMIN$; the command keeps workingDir as it
                // was given.
                if(tempWorkingDir.contains("%USERHOMEDIR%")){
                    tempWorkingDir = tempWorkingDir.replace("%USERHOMEDIR%", "ADMIN$");
                }
                ADSNativeHandler.copyFile(scriptFileWithPath, tempWorkingDir+"\\"+scriptFileName, deviceName, userName, password,false);
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.file_copied_to", new String[]{deviceName}));
                HashMap resultMap = WMIUtil.createNewProcess("createProcess.vbs", credentials, deviceName, command, tempWorkingDir);
                boolean isExecuted = (Boolean) resultMap.get("status");
                if (isExecuted) {
                    status.put("status", "true");
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
                } else {
                    status.put("status", "false");
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+". "+rb.getString((String)resultMap.get("statusMessage")));
                }
                // wait needs this object's monitor, which the synchronized method holds. Otherwise
                // IllegalMonitorStateException is thrown. The monitor is released for up to 2
                // seconds before the delete.
                wait(2000);
                // The delete runs after both a successful and a failed execution, but not when the
                // copy or process creation threw.
                ADSNativeHandler.deleteFile(tempWorkingDir+"\\"+scriptFileName, deviceName, userName, password);
                addExecutionAudit(2, rb.getString("ads.incident_workflow.file_deleted"));
            }
        }catch(ADSADException adExc){
            // The audit uses the exception's own message key.
            addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        }catch(Exception ex){
            status.put("status", "false");
            ex.printStackTrace();
            String message = ex.getMessage();
            // getMessage can be null, while toString always gives at least the class name.
            if(message == null){
                message = ex.toString();
            }
            addExecutionAudit(3, rb.getString(message));
        }
    }
    
    /**
     * The script runs in place with each argument as a separate process argument. No quotes are
     * added, so quote characters stay as typed. Status is "true" whenever the process starts and
     * finishes before the timeout, whatever its exit code.
     */
    private void executeScriptLocally(String scriptType, File srcScriptFile, String scriptFileName, String arguments, String workingDir, int timeOut, Properties status) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        if(!scriptType.equalsIgnoreCase("bat") && !scriptType.equalsIgnoreCase("exe")) {
            command.add(scriptType);
        }
        command.add(srcScriptFile.toPath().toString());
        if (arguments != null && arguments.length() > 0) {
            String argumentsArr[] = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            command.addAll(Arrays.asList(argumentsArr));
        }
        
        File directory = null;
        // Only the exact token %USERHOMEDIR% (any case) is replaced with the server's user.home.
        if (workingDir.equalsIgnoreCase("%USERHOMEDIR%")) {
            String userDir = System.getProperty("user.home");
            if (userDir == null) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.directory_not_found"));
                return;
            }
            workingDir = workingDir.replace("%USERHOMEDIR%", userDir);
        }
        directory = new File(workingDir);
        ProcessBuilder pb = new ProcessBuilder(command.toArray(new String[0]));
        // stderr is merged into stdout so the single reader thread drains both. Otherwise a full
        // error pipe could block the process and trigger the timeout.
        pb.redirectErrorStream(true);
        pb.directory(directory);
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            // Any start failure, such as a missing interpreter, is reported as a wrong command.
            throw new Exception(rb.getString("ads.incident_workflow.wrong.cmd"));
        }
        p.getOutputStream().close();//closing output stream after start to avoid commands asking for user input to help them fail gracefully.
        StringBuilder buffer = new StringBuilder();
        try {
            // The timer interrupts this calling thread after timeOut seconds, so a timeOut of 30
            // fires after 30000 ms.
            Timer timer = new Timer();
            timer.schedule(new InterruptCommand(Thread.currentThread()), new Long(timeOut * 1000).longValue());
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            col.start();
            try {
                p.waitFor();
                col.join();
            } catch (InterruptedException e) {
                // This clears the interrupt flag so later blocking calls on this thread are not
                // interrupted.
                Thread.interrupted();
                throw new TimeoutException(rb.getString("ads.incident_workflow.script.timeout"));
            } finally {
                // Cancelling stops a late interrupt after normal completion and ends the timer's
                // own thread.
                timer.cancel();
            }
        } finally {
            if(p != null) {
                // On timeout this kills the still-running process; after a normal exit it has no
                // effect.
                p.destroy();
            }
        }
        addExecutionAudit(2, rb.getString("ads.incident_workflow.executed") + ". "+buffer.toString());
        status.put("status", "true");
    }
    
    /**
     * This thread drains the process output so the process never blocks on a full pipe. Lines are
     * joined with "\n" and have no trailing newline.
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
                s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));
                if (s.hasNextLine()) {
                    sb.append(s.nextLine());
                }
                while (s.hasNextLine()) {
                    sb.append("\n").append(s.nextLine());
                }
            } catch (Exception ex) {
                logger.log(Level.INFO,"Exception while reading command output :: " + ex);
            } finally {
                try {
                    if(s != null) {
                        s.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO,"Exception while closing scanner :: " + ex);
                }
            }
        }
    }
    
    /**
     * This task interrupts the waiting thread so that waitFor or join throws InterruptedException,
     * which is reported as a timeout.
     */
    private class InterruptCommand extends TimerTask {
        Thread target = null;
        public InterruptCommand(Thread target) {
            this.target = target;
        }
        @Override
        public void run() {
            target.interrupt();
        }
    }
}
