/*
 * Runs a script from the server's imworkflow script directory against a target device. When the
 * device is this host, the script runs as a local child process. Otherwise, for Windows hosts it
 * is copied over an admin share and started through WMI, and for Linux hosts it goes through SSH
 * copy-and-execute, with one retry on common credentials. Outcomes are written as "true" or
 * "false" under the status key with audit entries, and exceptions are turned into a failed status
 * in execute. execute is synchronized on the instance, which also lets it call wait(2000) as a
 * pause. Local runs pair a timer that interrupts the caller at the timeout with a reader thread
 * that drains the process output.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WMIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class IMExecuteScript extends IMBlockAction{
    
    @Override
    public synchronized void execute(HashMap input, Properties status){
        try {
            String deviceName = (String)input.get("destinationDevice");
            String arguments  = (String)input.get("arguments");
            String workingDir = (String)input.get("workingDir");
            String scriptType = (String)input.get("scriptType");
            // timeOut is in seconds. A missing or non-numeric value throws NumberFormatException,
            // which the generic handler below turns into a failure.
            Integer timeOut   = Integer.parseInt((String)input.get("timeOut"));
            String scriptFileWithoutPath = (String)input.get("script");
            // Scripts are resolved only under <server.dir>/data/imworkflow/script, and the input
            // supplies only the name relative to it.
            String scriptDir = System.getProperty("server.dir") + File.separator + "data" + File.separator + "imworkflow" + File.separator + "script";
            String scriptFileWithPath = scriptDir + File.separator + scriptFileWithoutPath;
            File srcScriptFile = new File(scriptFileWithPath);
            String scriptFileName = srcScriptFile.getName();
            // The canonical-path test rejects names such as ../other.sh that resolve outside the
            // script directory, and it also rejects missing files; both cases report
            // file_not_found.
            if (!srcScriptFile.exists() || !isInsideDirectory(srcScriptFile, new File(scriptDir))) {
                status.put("status","false");
                addExecutionAudit(3,rb.getString("ads.incident_workflow.file_not_found"));
                return;
            }

            // When the destination is this machine, no credentials are looked up and the script
            // runs as a child process of the server.
            if (CommonUtil.isSameHost(deviceName)) {
                executeScriptLocally(scriptType, srcScriptFile, scriptFileName, arguments, workingDir, timeOut, status);
                return;
            }

            StringBuilder argumentStr = new StringBuilder();
            String[] argumentArr;
            if(arguments != null && arguments.length() > 0)
            {
                // Split on commas that are not inside double quotes
                argumentArr = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                // Each piece is wrapped in double quotes and the pieces are joined with spaces.
                // For example, a,"b,c",d becomes "a" ""b,c"" "d"; quotes already in the input are
                // kept.
                for(int i=0; i<argumentArr.length; i++)
                {
                    if(i!=0)
                    {
                        argumentStr.append(" ");
                    }
                    argumentStr.append("\"" + argumentArr[i] + "\"");
                }
            }       
            
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", deviceName);
            String hostOs = (String)input.get("hostOs");
            // hostOs serves both as the credential type for the lookup and as the selector for the
            // Windows or Linux branch below.
            credentialDetails.setProperty("credentialType", hostOs);
            String domainName = null;
            if(input.containsKey("domainName")){
                domainName = (String)input.get("domainName");
                credentialDetails.setProperty("domainName", domainName);
            }
            
            // The second argument is false here; the Linux retry below calls the same lookup with
            // true after announcing a switch to common credentials.
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            if (credentials == null || credentials.isEmpty()) {
                status.put("status","false");      
                addExecutionAudit(3,rb.getString("ads.incident_workflow.no_credentials"));
                return;
            }
            String userName = null;
            String password = null;
            // Credentials without USERNAME still let execution go on, with null user name and
            // password, after an audit note.
            if(credentials.get("USERNAME") != null){
                userName = credentials.getProperty("USERNAME");
                password = credentials.getProperty("PASSWORD");
            } else {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
            }
        
            if (!hostOs.equalsIgnoreCase("linux")){
                if (hostOs.equalsIgnoreCase("windows")) {
                    // The working directory becomes a UNC admin-share path, where the script is
                    // copied and the process is started. For example, C:\Temp on device srv1 gives
                    // \\srv1\C$\Temp.
                    String tempWorkingDir = "\\\\" + deviceName + "\\" + workingDir.replace(":", "$");
                    // The command line uses the local form of workingDir as seen on the remote
                    // machine. bat and exe run directly, cmd gets "cmd /c", and any other type is
                    // used as the interpreter name. For example, powershell with argument a gives
                    // powershell C:\Temp\x.ps1 "a".
                    String command = workingDir + "\\" + scriptFileName + " "+argumentStr.toString();
                    if(!scriptType.equalsIgnoreCase("bat") && !scriptType.equalsIgnoreCase("exe"))
                    {
                        if(scriptType.equalsIgnoreCase("cmd"))
                        {
                            command = scriptType + " /c " + command;
                        }
                        else 
                        {
                            command = scriptType+" "+ command;
                        }
                    }

                    // %USERHOMEDIR% in the share path maps to ADMIN$, so
                    // \\srv1\%USERHOMEDIR%\scripts becomes \\srv1\ADMIN$\scripts; the command
                    // string keeps the placeholder as given.
                    if (tempWorkingDir.contains("%USERHOMEDIR%")) {
                        tempWorkingDir = tempWorkingDir.replace("%USERHOMEDIR%", "ADMIN$");
                    }

                    ADSNativeHandler.copyFile(scriptFileWithPath,tempWorkingDir + "\\" + scriptFileName,deviceName,userName,password,false);
                    addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow.file_copied_to", new String[]{deviceName}));

                    HashMap resultMap1 = WMIUtil.createNewProcess("createProcess.vbs", credentials, deviceName,command,tempWorkingDir);
                    // The WMI result map must carry a Boolean under status. Its statusMessage is
                    // looked up as a resource key for the failure audit.
                    boolean isExecuted = (Boolean) resultMap1.get("status");
                    if (isExecuted) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
                    } else {
                        status.put("status", "false");
                        addExecutionAudit(3,rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString((String) resultMap1.get("statusMessage")));
                    }
                    wait(2000);   //To wait until the file is completely executed, to remove the file from temp(working) dir.
                    // The copied script is deleted whether or not the process started. An
                    // exception thrown by the copy or by WMI jumps to the handlers and skips this
                    // step.
                    ADSNativeHandler.deleteFile(tempWorkingDir + "\\" + scriptFileName,deviceName,userName, password);
                    addExecutionAudit(2,rb.getString("ads.incident_workflow.file_deleted"));
                }
            }
            else{
                // The SSH port defaults to 22 unless the credentials carry PORT_NUMBER as a
                // numeric string.
                int portNo = 22;
                if(credentials.get("PORT_NUMBER")!=null)
                {
                    portNo = Integer.parseInt((String)credentials.get("PORT_NUMBER"));
                }
                // The first attempt passes timeOut. An executionStatus of 0 means success, and
                // output is passed through rb.getString for the audit text.
                HashMap resultMap = SSHHandler.copyThenExecute(deviceName,userName, password, scriptFileName,scriptFileWithPath, workingDir,scriptType, argumentStr.toString(),portNo,timeOut);
                logger.log(Level.FINE,"Result of copy and execute with SSH :: "+resultMap);
                if ((Integer) resultMap.get("executionStatus") == 0) {
                    status.put("status", "true");
                    String auditMessage = null;               
                    auditMessage = rb.getString("ads.incident_workflow.executed") + ". " + rb.getString((String) resultMap.get("output"));
                    addExecutionAudit(2, auditMessage);
                    return;
                } else {
                    status.put("status", "false");
                    addExecutionAudit(3, rb.getString((String) resultMap.get("output")));
                    // A failure is retried only when isCommonCred is present and false. When it is
                    // absent or true, the method returns with the failure already recorded.
                    if (credentials.get("isCommonCred") != null && (Boolean)credentials.get("isCommonCred") == false) {
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                    }else {
                        return;
                    }
                }      

                // The retry needs a non-empty common USERNAME; otherwise the method returns after
                // the audit entry, with status still "false" from the first attempt.
                credentials = IMUtil.getCredentials(credentialDetails, true);
                if (credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length()!= 0) {
                    userName = credentials.getProperty("USERNAME");
                    password = credentials.getProperty("PASSWORD");
                }else{
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                    return;
                }   
                // This call uses the copyThenExecute overload that takes no timeout argument.
                resultMap = SSHHandler.copyThenExecute(deviceName,userName, password, scriptFileName,scriptFileWithPath, workingDir,scriptType, argumentStr.toString(),portNo);
                logger.log(Level.FINE,"Result of copy and execute with SSH :: "+resultMap);
                if ((Integer) resultMap.get("executionStatus") == 0) {
                    status.put("status", "true");              
                    addExecutionAudit(2, rb.getString((String) resultMap.get("output")));
                } else {
                    status.put("status", "false");
                    addExecutionAudit(3, rb.getString((String) resultMap.get("output")));
                }      
            }
            
        } catch (ADSADException adExc) {
            // The audit text for this exception type is looked up from getExceptionMsg().
            addExecutionAudit(3,rb.getString(adExc.getExceptionMsg()));
            status.put("status","false");
        } catch (Exception ex) {
            status.put("status","false");		
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            // Exceptions with no message, such as a bare NullPointerException, fall back to
            // toString() as the lookup key.
            if(message == null) {
                message = ex.toString();
            }
            addExecutionAudit(3, rb.getString(message));
        }
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Path.startsWith matches whole name elements, so /data/script2 is not inside
     * /data/script.
     */
    private static boolean isInsideDirectory(File file, File dir) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    /**
     * Builds the command as a list rather than one string, so each comma-separated argument
     * reaches the script as a single element, unquoted by this code, with any quotes from the
     * input left in place. Placeholders in workingDir are expanded before the process starts.
     */
    private void executeScriptLocally(String scriptType, File srcScriptFile, String scriptFileName, String arguments, String workingDir, int timeOut, Properties status) throws Exception {
        // Create a list of arguments to pass to the processbuilder
        ArrayList<String> command = new ArrayList<>();
        // Same interpreter rule as the remote Windows path: bat and exe run directly, cmd gets /c,
        // and any other type is used as the program that runs the script.
        if (!scriptType.equalsIgnoreCase("bat") && !scriptType.equalsIgnoreCase("exe")) {
            if (scriptType.equalsIgnoreCase("cmd")) {
                command.add(scriptType);
                command.add("/c");
            } else {
                command.add(scriptType);
            }
        }

        // Add script file name to the list of commands
        command.add(srcScriptFile.toPath().toString());
        //Add all arguments to the list
        if(arguments != null && arguments.length()>0) {
            String[] argumentsArr = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            command.addAll(Arrays.asList(argumentsArr));
        }
        
        File directory = null;
        // Check if working directory contains any variables
        // %userhomedir% is to be replaced with system environment user.home property
        if (workingDir.equalsIgnoreCase("%USERHOMEDIR%")) {
            String userDir = System.getProperty("user.home");
            if (userDir == null) {
                status.put("status","false");
                addExecutionAudit(3,rb.getString("ads.incident_workflow.directory_not_found"));
                return;
            }
            workingDir = workingDir.replace("%USERHOMEDIR%", userDir);
        }
        // %SERVER_HOME% is to be replaced with system environment server home path
        if(workingDir.contains("%SERVER_HOME%")) {
            // product.home is preferred and server.home is the fallback. For example,
            // %SERVER_HOME%\bin with product.home D:\ads becomes D:\ads\bin.
            String serverDir = System.getProperty("product.home");
            if(serverDir == null) {
                serverDir = System.getProperty("server.home");
            }
            if(serverDir == null) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.directory_not_found"));
                return;
            }
            workingDir = workingDir.replace("%SERVER_HOME%", serverDir);
        }
        directory = new File(workingDir);
        // Form the process builder using the commands list
        ProcessBuilder pb = new ProcessBuilder(command.toArray(new String[0]));

        // Lets combine output and error stream
        pb.redirectErrorStream(true);

        // Set the working directory
        pb.directory(directory);
        // Start the process
        Process p = null;
        try {
            p = pb.start();
        }catch (Exception e) {
            // Start failures, such as an unknown interpreter name, are rethrown with a resource
            // key as the message so that execute's handler can look up the audit text.
            throw new Exception(rb.getString("ads.incident_workflow.wrong.cmd"));
        }
        // Close the process output stream after start
        p.getOutputStream().close();

        // Initialize a new string builder
        StringBuilder buffer = new StringBuilder();
        try {
            // Script Timeout Tracker
            Timer timer = new Timer();
            // Fires after timeOut seconds (for example, 30 gives 30000 ms) and interrupts this
            // thread, which breaks waitFor or join with an InterruptedException.
            timer.schedule(new InterruptCommand(Thread.currentThread()), Long.valueOf(timeOut * 1000));

            //CommandOutputListener written to read the output stream of the process so that dead lock is avoided
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            // The reader runs alongside waitFor so that a script filling the pipe buffer cannot
            // block before it exits.
            col.start();
            try {
                p.waitFor();
                // Joining makes sure the buffer is complete before it is copied into the audit
                // entry.
                col.join();
            } catch (InterruptedException e) {
                // Clears any interrupt status left on this thread before the timeout is reported.
                Thread.interrupted();
                throw new java.util.concurrent.TimeoutException(rb.getString("ads.incident_workflow.script.timeout"));
            } finally {
                // Cancelling keeps a pending interrupt from reaching this thread after the script
                // has finished.
                timer.cancel();
            }
        } finally {
            if (p != null) {
                // After a timeout this kills the still-running script; after a normal exit it has
                // nothing left to stop.
                p.destroy();
            }
        }
        // The whole collected output, joined by newlines, is appended to the audit text.
        addExecutionAudit(2,rb.getString("ads.incident_workflow.executed") + ". " + buffer.toString());
        status.put("status","true");
    }
    
    /**
     * Drains the merged stdout and stderr of the process into the shared StringBuilder line by
     * line. It is the only writer, and the caller reads the builder only after join.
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
                //Read the process output stream
                s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));
                // The first line is appended without a separator, so the result has no leading or
                // trailing newline.
                if (s.hasNextLine()) {
                    sb.append(s.nextLine());
                }
                while (s.hasNextLine()) {
                    sb.append("\n").append(s.nextLine());
                }
            } catch (Exception ex) {
                // Read errors are only logged, and whatever output was gathered so far is kept.
                logger.log(Level.INFO, "", ex);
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
     * Interrupts the thread that started the script when the timer fires, waking it from waitFor
     * or join.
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
