/*
 * Runs commands on a remote Windows machine by building an argument array for a remote-execution
 * executable and passing it to a process runner. Each argument array starts with the executable
 * name, then the target as \\machineName, then optional -h -u -p credentials and the command
 * wrapped in cmd /c. Most methods share one path through executeCommandInProcess, which polls the
 * started process and stores its error text, output and exit status in instance fields. That path
 * maps the exit status to a task result code, which isCompletedSuccessfully later reads.
 * executeRemoteCommand takes a separate path through CreateProcessHandler and leaves those fields
 * unchanged.
 */
package com.calvodex.ads.fw.agent.installation.executors;

import com.calvodex.ads.fw.agent.installation.CreateProcess;
import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PAExeImpl implements RemoteExecuteInterface {
    /**
     * These fields hold the outcome of the most recent call that waited for completion, so results
     * from separate calls on one instance overwrite each other.
     */
    private String errorMessage = "";
    private String outputMessage = "";
    private int processStatus = 0 ;
    /**
     * Starts at 21 and is returned unchanged by any call that does not wait for completion.
     */
    private int resultCode = 21;
    /**
     * Static and shared by every instance; it is set once in the static initializer and is
     * separate from the per-instance executorTechName.
     */
    private static String executorName;
    public static Logger logger ;
    private Long executorID;
    private String executorTechName;
    private Long priority;

    public Boolean isAgentCopyActionRequired() {
        return true;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public String getOutputMessage(){
        return outputMessage;
    }

    public static String getExecutorExeName() { 
        return executorName; 
    }
    
    /**
     * Defaults to ID 1, tech name "PAExec" and priority 1.
     */
    public PAExeImpl() {
        executorID = (long) 1;
        executorTechName = "PAExec";
        priority = (long) 1;
    }
    
    public PAExeImpl(Long executorID, String executorName, Long priority) {
        this.executorID = executorID;
        this.executorTechName = executorName;
        // Only priority gets a fallback of 1 when null; a null ID or name is stored as given.
        this.priority = priority != null ? priority : 1;
    }
    
    /**
     * Fills the result map, when one is given, with the error and output text after a waited run.
     */
    public int executeCommand(String machineName, String username , String password , String command , boolean toWaitForCompletion, HashMap result){
        ArrayList inputParams = new ArrayList();
        inputParams.add(executorName);
        // The Java literal "\\\\" yields two backslashes, so machine WS01 becomes \\WS01.
        inputParams.add("\\\\"+machineName);
        // Credentials are left out when username is null or contains the three characters hyphen,
        // backslash, hyphen; the run then carries no -u or -p arguments.
        if(username != null && !username.contains("-\\-") ) {
            inputParams.add("-h");
            inputParams.add("-u");
            inputParams.add(username);
            inputParams.add("-p");
            inputParams.add(password);
        }
        inputParams.add("cmd");
        inputParams.add("/c");
        // The whole command goes in as one double-quoted argument; quotes inside it are not
        // altered.
        inputParams.add("\""+command+"\"");
	String[] commandToExecute= new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(machineName, commandToExecute, toWaitForCompletion, result);
    }

    /**
     * Runs nothing and always returns 0.
     */
    @Override
    public int sanitizeArgsAndExecuteCommand(String machineName, String username , String password , String command , List<String> arguments, boolean toWaitForCompletion, HashMap result){
        /* This method is not supported as of now in this class */
        return 0;
    }

    public int installMsi(String machineName, String username, String password, String msiCommand, boolean toWaitForCompletion, HashMap additionalProperties) {
        // A missing copyStatusCode counts as 70, and only 79 lets the install go ahead. For
        // example, 70 is stored in resultCode and returned, so isCompletedSuccessfully reports
        // false.
        int copyStatusCode = (int) (additionalProperties.get("copyStatusCode") == null ? 70 : additionalProperties.get("copyStatusCode"));
        if(copyStatusCode != 79) {
            resultCode = copyStatusCode;
            return resultCode;
        }

        ArrayList inputParams = new ArrayList();
        inputParams.add(executorName);
        inputParams.add("\\\\"+machineName);
        if(username != null && !username.contains("-\\-") ) {
            inputParams.add("-h");
            inputParams.add("-u");
            inputParams.add(username);
            inputParams.add("-p");
            inputParams.add(password);
        }
        inputParams.add("cmd");
        inputParams.add("/c");
        // Unlike executeCommand, the MSI command is added unquoted, as built by the caller, for
        // example by constructRemoteCommand.
        inputParams.add(msiCommand);

        String[] commandToExecute = new String[inputParams.size()];
        inputParams.toArray(commandToExecute);

        // No result map is passed, so the error and output text are available only through the
        // getters.
        int res = executeCommandInProcess(machineName, commandToExecute, toWaitForCompletion);

        return res;
    }

    /**
     * Credentials are added whenever username is non-null, with no check for the
     * hyphen-backslash-hyphen sequence.
     */
    public int copyThenExecute(String machineName, String username , String password , String fileName, boolean toWaitForCompletion){
        ArrayList inputParams = new ArrayList();
        inputParams.add(executorName);
        inputParams.add("\\\\"+machineName);
        if(username != null) {
            inputParams.add("-h");
            inputParams.add("-u");
            inputParams.add(username);
            inputParams.add("-p");
            inputParams.add(password);
        }
        inputParams.add("cmd");
        inputParams.add("/c");
        inputParams.add("\""+fileName+"\"");
	String[] commandToExecute= new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(machineName, commandToExecute, toWaitForCompletion);
    }

    public int copyThenExecute(String machineName, String username , String password , String fileName, boolean toWaitForCompletion, String workingDir, HashMap result) {
        ArrayList inputParams = new ArrayList();
        inputParams.add(executorName);
        inputParams.add("\\\\"+machineName);
        if(username != null) {
            inputParams.add("-h");
            inputParams.add("-u");
            inputParams.add(username);
            inputParams.add("-p");
            inputParams.add(password);
        }
        // The optional -w working directory must come before cmd so it is read as an executor
        // option.
        if(workingDir != null) {
             inputParams.add("-w");
             inputParams.add(workingDir);
        }
        inputParams.add("cmd");
        inputParams.add("/c");
        inputParams.add("\""+fileName+"\"");
	String[] commandToExecute= new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(machineName, commandToExecute, toWaitForCompletion, result);
    }
    
    /**
     * Always sets -w to locationInWorkStation and runs filename through cmd /c in that directory.
     */
    public int copyFileToWorkstation(String machineName, String username , String password , String filename, String locationInWorkStation, boolean toWaitForCompletion){
        ArrayList inputParams = new ArrayList();
        inputParams.add(executorName);
        inputParams.add("\\\\"+machineName);
        if(username != null) {
            inputParams.add("-h");
            inputParams.add("-u");
            inputParams.add(username);
            inputParams.add("-p");
            inputParams.add(password);
        }
        inputParams.add("-w");
        inputParams.add(locationInWorkStation);
        inputParams.add("cmd");
        inputParams.add("/c");
        inputParams.add("\""+filename+"\"");
	String[] commandToExecute= new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
       return executeCommandInProcess(machineName, commandToExecute, toWaitForCompletion);
    }

    @Override
    public ProcessResponse executeRemoteCommand(String hostname, String user, String pass, String command, Boolean waitForComplete, Boolean redirectErrorStream) throws Exception {
        try {
            ArrayList<String> list = new ArrayList<>();
            // If server.home is unset, Paths.get receives null and throws NullPointerException,
            // which the catch below logs and rethrows.
            Path rootPath = Paths.get(System.getProperty("server.home"), "bin", getExecutorExeName());
            // The full executable path is quoted so a path with spaces stays one argument.
            list.add("\""+rootPath+"\"");
            list.add("\\\\" + hostname);
            // Here an empty username also skips credentials.
            if (user != null && !user.isEmpty()) {
                list.add("-h");
                list.add("-u");
                list.add(user);
                list.add("-p");
                list.add(pass);
            }
            list.add("cmd");
            list.add("/c");
            list.add("\"" + command + "\"");
            String[] cmd = new String[list.size()];
            list.toArray(cmd);
            CreateProcessHandler remobj = new CreateProcessHandler(cmd, waitForComplete,redirectErrorStream);
            return remobj.execute();
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Always returns null without running anything.
     */
    @Override public ProcessResponse sanitizeArgsAndExecuteRemoteCommand(String hostname, String user, String pass, String command, List<String> arguments,
                    Boolean waitForComplete, Boolean redirectErrorStream) throws Exception {
        // Not supported
        return null;
    }
    
    private int executeCommandInProcess(String machineName, String[] command, boolean toWaitForCompletion){
        return executeCommandInProcess(machineName,command,toWaitForCompletion,null);
    }

    private int executeCommandInProcess(String machineName, String[] command, boolean toWaitForCompletion, HashMap result){
        // The process runs on its own; this method only polls its finished flag.
        CreateProcess regCreateProc = new CreateProcess(command);
        regCreateProc.start();
        // The time budget is 600000 ms, polled every 3000 ms, so at most 200 sleeps. The do-while
        // always sleeps once, even for a fast process. If a sleep is interrupted, that pass does
        // not reduce the budget.
        int PAExecWaitTime = 600000;
        if(toWaitForCompletion){
            do {
                    try{
                        Thread.sleep(3000L);
                        PAExecWaitTime = PAExecWaitTime - 3000;
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
            } while ((!regCreateProc.finished) && PAExecWaitTime > 0);
            // Output and status are read even when the budget ran out before the process finished.
            errorMessage = regCreateProc.getErrorStream();
            outputMessage = regCreateProc.getOutputStream();
            processStatus = regCreateProc.getProcessStatus();
            
            if(result != null) {
                result.put("errorMessage", errorMessage);
                result.put("outputMessage", outputMessage);
            }
            logger.log(Level.INFO, "( {0} ) MachineName :: {1} - ProcessStatus :: {2} - ErrorMessage :: {3} - OutputMessage - {4}",
                                                                                                                             new Object[]{executorTechName, machineName, processStatus, errorMessage, outputMessage});
            resultCode = executionTaskResult(processStatus);
            return resultCode;
        } else{
            // Returns the code left by an earlier waited call, or the initial 21, without touching
            // the fields.
            return resultCode;
        }
    }
    
    // Maps the executor's process exit status to a task result code
    private int executionTaskResult(int processStatus) {
        // Mapping: -7→78, -6→17, -5→77, -4→76, 0→16, 1605→69, anything else→19. For example, exit
        // 0 gives 16, which isCompletedSuccessfully accepts, while exit 3010 gives 19.
        int processResultCode = 19;
        switch(processStatus){
            case -7 :
                processResultCode = 78;
                break;
            case -6 :
                processResultCode = 17;
                break;
            case -5
                : processResultCode = 77;
                break;
            case -4
                 : processResultCode = 76;
                 break;
            case 0 :
                processResultCode = 16;
                break;
            case 1605 :
                processResultCode = 69;
                break;
            default :
                processResultCode = 19;
        }
        return processResultCode;
    }
    
     /**
      * Builds a command such as msiexec.exe /i C:\a.msi INSTALLDIR="C:\x" /qn /norestart. A null
      * map yields only "msiexec.exe /i ", with no quiet switches. A missing file location appends
      * the text null. Properties follow HashMap iteration order, and null values are skipped.
      */
     @Override
    public String constructRemoteCommand(HashMap additionalParameters){
        StringBuilder remoteCommand = new StringBuilder();
        remoteCommand.append("msiexec.exe /i ");
        if(additionalParameters != null) {
            remoteCommand.append(additionalParameters.get("INSTALLATION_FILE_LOCATION") + " ");
            // Removes the key from the caller's own map so the loop does not emit it again as a
            // property.
            additionalParameters.remove("INSTALLATION_FILE_LOCATION");
            Iterator paramsIterator = additionalParameters.entrySet().iterator();
            while(paramsIterator.hasNext()) {
                Map.Entry paramKeyVsValue = (Map.Entry) paramsIterator.next();
                if(paramKeyVsValue.getValue() != null) {
                    remoteCommand.append(paramKeyVsValue.getKey()+"=\"" + escapeStr(paramKeyVsValue.getValue().toString())+ "\" ");
                }
            }
            remoteCommand.append("/qn /norestart");
        }
        return remoteCommand.toString();
    }
    
    @Override
    public Boolean isCompletedSuccessfully(){
        // 16 is the code mapped from exit status 0.
        return (16 == resultCode);
    }

    @Override
    public Long getExecutorID() { return executorID; }

    @Override
    public String getExecutorName() { return executorTechName; }

    @Override
    public Long getPriority() { return priority; }

    /**
     * Null input is returned as null. For example, say "hi" becomes say ""hi"", and line breaks
     * become spaces; a lone carriage return is kept.
     */
    public String escapeStr(String input){
        String ret = input;

        if(input != null){
            // CRLF is replaced first so it becomes a single space; replacing LF first would leave
            // a stray carriage return.
            ret = ret.replaceAll("\r\n"," ").replaceAll("\n", " ");
            ret = ret.replaceAll("\"", "\"\"");
        }
        return ret;
    }

    static {
        // Runs once at class load, before any instance exists, so every method can rely on
        // executorName and logger being set.
        executorName =  CommonUtil.getProductParamValue("CUSTOM_REM_EXE_M2_NAME");
        if(executorName == null) {
            executorName = "RemoteExecM2.exe";
        }
        logger = Logger.getLogger("ADSAgentInstall");
    }
}
