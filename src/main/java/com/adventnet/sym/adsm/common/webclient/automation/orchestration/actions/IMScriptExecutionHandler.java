/*
 * Runs a script from the server's Scripts folder as an orchestration block and audits the result.
 * execute reads the script, arguments, type and timeout from actionProps, expands macros in the
 * arguments, confines the script path to the Scripts folder, and then calls executeScriptLocally.
 * That method builds the command line and starts the process, while a CommandOutputListener thread
 * collects the merged output. A Timer interrupts the waiting thread once the timeout passes. The
 * output and end time go into blockAuditProps, and executionStatus becomes 2 only when the process
 * finished before the timer fired.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IMScriptExecutionHandler extends ADMPIMBlockAction {

    /**
     * Synchronized on the handler instance, so one instance never runs two scripts at once; the
     * timer interrupts the calling thread, which must be the one blocked in waitFor.
     */
    synchronized public void execute(HashMap input, Properties status) {
        try {
            init(input, status, this.getClass().getName());
            String arguments = (String) actionProps.get("arguments");
            String workingDir = (String) actionProps.get("workingDir");
            String scriptType = (String) actionProps.get("scriptType");
            String timeOutString = (String) actionProps.get("timeOut");
            // The timeout is in seconds; a missing or non-numeric value throws
            // NumberFormatException, which the generic catch turns into status false.
            Integer timeOut = Integer.parseInt(timeOutString);
                
            if (objectType == 2) {
                reportID = ReportsUtil.CUSTOM_SCRIPT_GROUP;
            } else {
                reportID = ReportsUtil.CUSTOM_SCRIPT;
            }
            macroParser.setSourceAndModule((String) input.get("orchestrationTemplateName"), "admp.common.text.orchestration");
            // Macros are expanded before the comma split in executeScriptLocally, so a macro value
            // containing unquoted commas becomes several arguments.
            arguments = macroParser.parseMacro(arguments, true);

            String scriptPath = (String) actionProps.get("script");
            String customSafeFolderPath = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
            String safeScriptsFolderPath = System.getProperty("server.dir") + File.separator + "Scripts"; //NO I18N
            if(customSafeFolderPath != null && !customSafeFolderPath.equals("")) {
            }
            // Relative script paths are resolved against the safe scripts folder
            if(!scriptPath.startsWith(safeScriptsFolderPath + File.separator)) {
                scriptPath = safeScriptsFolderPath + File.separator + scriptPath;
            }
            // Recorded before the path checks, so the audit of a rejected run still carries the
            // script, arguments and timeout.
            blockAuditProps.put("ads.incident_workflow.script", scriptPath);
            blockAuditProps.put("ads.incident_workflow.arguments", arguments);
            blockAuditProps.put("ads.incident_workflow.timeout", timeOutString);
            // Both paths are made absolute and normalized before the comparison, which removes ..
            // segments: with the folder at C:\srv\Scripts, a script of ..\x.bat becomes
            // C:\srv\x.bat and is rejected. Path.startsWith compares whole name elements, so a
            // sibling such as Scripts2 does not pass. An empty script name normalizes to the
            // folder itself and fails the equals test.
            Path safeScriptsFolder = Paths.get(safeScriptsFolderPath).toAbsolutePath().normalize();
            Path scriptLocation = Paths.get(scriptPath).toAbsolutePath().normalize();
            if (!scriptLocation.startsWith(safeScriptsFolder) || scriptLocation.equals(safeScriptsFolder)) {
                status.put("status", "false");
                blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString("ads.incident_workflow.file_not_found"));
                addExecutionAudit(3, rb.getString("ads.incident_workflow.file_not_found"), blockAuditProps);
                sIMFLogger.info("Script path is outside the scripts folder: " + scriptPath);
                // Rejections return before setDelegationAuditPropsFromBlockAuditProps and windUp,
                // reporting only through status "false" and addExecutionAudit with code 3.
                return;
            }
            scriptPath = scriptLocation.toString();
            // Any result other than "success" (compared case-insensitively) is a resource key
            // naming the reason, which is shown and audited.
            String message = OrchestrationUtil.validateScriptPath(scriptPath, rb);
            if (!message.equalsIgnoreCase("success")) {
                status.put("status", "false");
                blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString(message));
                addExecutionAudit(3, rb.getString(message), blockAuditProps);
                sIMFLogger.info("Script path validation failed: " + scriptPath + " : " + message);
                return;
            }
            File srcScriptFile = new File(scriptPath);
            String scriptFileName = srcScriptFile.getName();

            if (!srcScriptFile.exists()) {
                status.put("status", "false");
                blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString("ads.incident_workflow.file_not_found"));
                addExecutionAudit(3, rb.getString("ads.incident_workflow.file_not_found"), blockAuditProps);
                sIMFLogger.info("File Not Found: " + scriptFileName);
                return;
            }
            executeScriptLocally(scriptType, srcScriptFile, scriptFileName, arguments, workingDir, timeOut, status, blockAuditProps);
            // executionStatus is 2 only when executeScriptLocally ran without a timeout; the
            // success text embeds the captured script output through MessageFormat.
            if (executionStatus == 2) {
                message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script_result"), blockAuditProps.get("admp.deleg.hdt_deleg.script_execution_result_message"));
            } else {
                message = rb.getString("ads.incident_workflow.exec_status.completed_errors_occured");
            }
            executionStatusMsg = rb.getString(message);
        } catch(LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch(Exception ex) {
            ex.printStackTrace();
            status.put("status", "false");
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            String message = ex.getMessage();
            if (message == null) {
                message = ex.toString();
            }
            blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString(message));
            executionStatusMsg = rb.getString(message);
        }
        // Reached after a normal finish and after both handlers; it copies the block audit values
        // into the delegation audit before windUp reports the status.
        setDelegationAuditPropsFromBlockAuditProps();
        windUp(status);
    }

    /**
     * Builds the command from scriptType: powershell gives powershell -File "path", cmd gives cmd
     * /c path, and any other type except bat and exe is used as the interpreter name before the
     * path. Throws LocalizedException when the process cannot start and TimeoutException when the
     * timer fires first; both propagate to execute.
     */
    private void executeScriptLocally(String scriptType, File srcScriptFile, String scriptFileName, String arguments, String workingDir, int timeOut, Properties status, JSONObject blockAuditProps) throws Exception {
        boolean notInterrupted = true;
        ArrayList<String> command = new ArrayList();
        if ("powershell".equalsIgnoreCase(scriptType)) {
            command.add(scriptType);
            command.add("-File");
            command.add("\"" + srcScriptFile.toPath().toString() + "\"");
        } else {
            // bat and exe files are run directly, without an interpreter
            if (!scriptType.equalsIgnoreCase("bat") && !scriptType.equalsIgnoreCase("exe")) {
                if (scriptType.equalsIgnoreCase("cmd")) {
                    command.add(scriptType);
                    command.add("/c");
                } else {
                    command.add(scriptType);
                }
            }
            command.add(srcScriptFile.toPath().toString());
        }
        if (arguments.length() > 0) {
            // Split on commas that are outside double quotes
            String[] argumentsArr = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1);
            String doubleQuotes = "\"";
            String escapedDoubleQuotes = "\"\"";
            // Each piece is wrapped in quotes if it lacks a leading one, stripped of its first and
            // last character, then rewrapped with inner quotes doubled. For a,"b,c" the split
            // gives a and "b,c", which end as "a" and "b,c". The -1 limit keeps a trailing empty
            // piece, so x, yields "x" and "".
            for (int i=0; i<argumentsArr.length; i++){
                if (!argumentsArr[i].startsWith("\"")){
                    argumentsArr[i]="\""+ argumentsArr[i] +"\"";
                }
                argumentsArr[i]=argumentsArr[i].substring(1, argumentsArr[i].length()-1);
                argumentsArr[i] = "\""+argumentsArr[i].replaceAll(Pattern.quote(doubleQuotes),escapedDoubleQuotes)+"\"";
            }
            command.addAll(Arrays.asList(argumentsArr));
        }
        File directory = null;
        // The process always runs in Scripts\WorkingDirectory under server.dir, whatever
        // workingDir held. mkdir creates only the last folder, and if the directory is missing,
        // starting the process fails and is reported as a wrong command.
        workingDir = System.getProperty("server.dir") + File.separator + "Scripts"+ File.separator + "WorkingDirectory";
        directory = new File(workingDir);
        if (!directory.exists()) {
            directory.mkdir();
        }
        ProcessBuilder pb = new ProcessBuilder(command.toArray(new String[0]));
        pb.redirectErrorStream(true);
        pb.directory(directory);
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LocalizedException(rb.getString("ads.incident_workflow.wrong.cmd"));
        }
        // Closing the script's standard input gives it end-of-file at once, so a script that reads
        // input does not block on it.
        p.getOutputStream().close();
        StringBuilder buffer = new StringBuilder();
        try {
            Timer timer = new Timer();
            // The delay is timeOut seconds converted to milliseconds, for example 30 gives 30000.
            // When it elapses, InterruptCommand interrupts this thread and breaks it out of
            // waitFor or join.
            timer.schedule(new InterruptCommand(Thread.currentThread()), Long.valueOf(timeOut * 1000));
            // Reading the output on its own thread while this one waits keeps the pipe drained, so
            // a script with large output is not blocked writing to it.
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            col.start();
            try {
                p.waitFor();
                // Joining after waitFor makes sure the listener has appended the last lines before
                // the buffer is read below.
                col.join();
            } catch (InterruptedException ex) {
                notInterrupted = false;
                ex.printStackTrace();
                // Clears the interrupt flag so later blocking calls on this thread are not cut
                // short, then turns the timeout into a TimeoutException.
                Thread.interrupted();
                throw new TimeoutException(rb.getString("ads.incident_workflow.script.timeout"));
            } finally {
                timer.cancel();
            }
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString("admp.common.text.succesfully_executed"));
        blockAuditProps.put("admp.deleg.hdt_deleg.script_execution_result_message", buffer.toString());
        blockAuditProps.put("admp.orchestration.block.prop.end_time", DateTimeUtil.formatDate(System.currentTimeMillis(),loginId));
        if (notInterrupted) {
            executionStatus = 2;
        }
    }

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

    /**
     * Reads the process's merged output as UTF-8 lines into the shared StringBuilder, joining them
     * with \n and adding no trailing newline. A read failure is logged and keeps what was
     * collected so far.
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
                ex.printStackTrace();
                sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
                }
            }
        }
    }
}
