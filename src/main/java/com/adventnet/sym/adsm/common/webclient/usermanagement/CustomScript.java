/*
 * Runs an external script command on a worker thread and waits up to a timeout, returning the
 * script's output or a localized status message. runThread refuses in demo mode. Otherwise it
 * records an audit entry holding the command and a script-type label taken from the file
 * extension, then starts the validating thread, or the unchecked subclass when the safe-execution
 * parameter is "false". The worker threads write result, executionSuccess and
 * scriptExecutionStatus on the enclosing object, and close the audit row through auditId and
 * auditObj, so the audit must be set up before the thread starts.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.admin.customscript.CustomScriptAuditUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScript
{

    /**
     * Other fields such as isCustomFunction, source, module and auditProps keep their defaults;
     * scriptExecutionStatus starts empty so a caller reading it after a normal run gets "".
     */
    public CustomScript(AdventNetResourceBundle rb, Long timeOut, String command){
        this.rb = rb;
        this.timeOut = timeOut;
        this.command = command;
        this.scriptExecutionStatus="";
    }

    public CustomScript(AdventNetResourceBundle ars, Long timeOut, String command, Boolean isCustomFunction, String source,String module, JSONObject auditProps){
        this(ars,timeOut,command);
        this.isCustomFunction=isCustomFunction.booleanValue();
        // For custom functions the default "Success" result is cleared, so a run that prints
        // nothing returns an empty string rather than a success message.
        this.result = isCustomFunction? "": this.result;
        this.auditProps = auditProps;
        this.module=module;
        this.source=source;
        this.scriptExecutionStatus= "";
    }


    /**
     * Blocks the caller until the worker ends or the timeout passes, then returns result. With a
     * timeout of -1 it polls every 100 ms with no limit; otherwise join waits timeOut seconds plus
     * 1 ns, e.g. timeOut 5 waits about 5000 ms. Any Exception is printed and swallowed, so the
     * caller still gets the current result, which starts as "Success".
     */
    public String runThread()
    {
        
        try{
            if(CommonUtil.isDemo())
            {
                return rb.getString("admp.common.text.custom_script_disabled_in_demo");
            }
            CustomScriptThread thread = new CustomScriptThread(this);
            // Only the text "false", in any letter case, switches to the unchecked thread; any
            // other value keeps the validating one.
            if(ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION").equalsIgnoreCase("false")){
                thread = new CustomScriptUnSafeThread(this);
            }
            encoding = I18NUtil.getDefaultCSVCharEncoding(CommonUtil.ADMIN_LOGIN_ID);//User encoding for CSV is used for Custom Script encoding as well
            System.out.println("Starting CustomScriptThread ...");
            // Auditing happens before start so that auditId and auditObj already exist when the
            // worker writes the outcome into the audit row.
            auditProps=auditProps==null?new JSONObject():auditProps;
            auditProps.put("SCRIPT_COMMAND",command);
            auditProps.put("SCRIPT_FORMAT",getFileType());
            auditCustomScriptExecution();
            thread.start();
            long startTime = System.currentTimeMillis();
            try
            {
                // -1 means no limit: wait as long as the thread is alive.
                if(timeOut.equals(-1L))
                {
                    while(thread.isAlive())
                        Thread.sleep(100L);
                } else
                {
                    thread.join((long)(timeOut * 1000L), 1);
                }
                
            }
            catch(InterruptedException ee)
            {
                ee.printStackTrace();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            System.out.println("CustomScriptThread ::" + thread.getName());
            // The elapsed-time test alone changes nothing; only a thread that is still alive
            // replaces the result. With timeOut -1 the loop above has already seen the thread die.
            if(thread.isAlive() || (System.currentTimeMillis() - startTime) > (timeOut*1000))
            {
                if(thread.isAlive())
                {
                    System.out.println("Custom script Thread alive......");
                    try
                    {
                        // A script still running at the timeout counts as successful. result
                        // becomes the background message, or "" for custom functions, and the
                        // status holds a resource key rather than translated text.
                        executionSuccess = true;
                        this.result = isCustomFunction? "": rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script_running_background");
                        this.scriptExecutionStatus= "admp.admin.server_settings.env_script_var.script_exe_timeout_exceeded";
                    }
                    catch(SecurityException se)
                    {
                        se.printStackTrace();
                    }
                }
            }
            thread = null;
        }
        catch(IllegalThreadStateException ite)
        {
            ite.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

  
    /**
     * Derives the audit label for the script type from the first token of command. For example,
     * run.ps1 -x resolves to the safe folder's run.ps1 and, if that file exists, yields
     * "ads.incident_workflow.powershell". A missing file or a name without a dot gives "". Other
     * extensions such as ".py" are returned raw. An empty command makes get(0) throw, which is
     * caught, so the result is "".
     */
    private String getFileType() {
        String fileType = "";
        try {
            String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
            // The default safe folder is the Scripts directory under the server.dir property; a
            // non-empty CUSTOM_SCRIPT_SAFE_FOLDER parameter replaces it.
            File safeFolder = new File(System.getProperty("server.dir")+File.separator+"Scripts");
            if( safeFolderValue != null && !safeFolderValue.equals("") ) {
                safeFolder = new File(safeFolderValue);
            }
            ArrayList<String> cmdArr = new ArrayList();
            // A token is either a run opened by ' or " and closed by the same quote not preceded
            // by a backslash, or a run of non-space characters. For example, a.bat "x y" z gives
            // [a.bat, "x y", z], with the quotes kept.
            Pattern regex = Pattern.compile("([\"']).*?(?<!\\\\)\\1|\\S+");
            Matcher regexMatcher = regex.matcher(command);
            while (regexMatcher.find()) {
                cmdArr.add(regexMatcher.group());
            }
            String fileName = cmdArr.get(0);// the first cmd argument is considered as script file name
            if(fileName.startsWith("\"") && fileName.endsWith("\"")) {
                fileName = fileName.substring(1,fileName.length()-1);
            }

            if(!ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION").equalsIgnoreCase("false")){
                // Only a bare name with a dot and no backslash is looked up in the safe folder; in
                // unsafe mode the name is checked as given, relative to the working directory.
                if (fileName.indexOf("\\") == -1 && fileName.indexOf(".") != -1) {
                    fileName = safeFolder.getAbsolutePath()+File.separator+fileName;
                }
            }

            File file = new File(fileName);
            if(file.exists()) {
                fileName = file.getName();
                if(fileName.indexOf(".") !=-1 ) {// to restrict without extension
                    // Takes the text from the last dot, so a.b.ps1 gives .ps1.
                    fileType = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                }
            }
            switch(fileType.toLowerCase()){
                case ".vbs":
                     fileType = "ads.incident_workflow.vbs";
                     break;
                case ".ps1":
                    fileType= "ads.incident_workflow.powershell";
                    break;
                case ".bat":
                    fileType = "ads.incident_workflow.batch";
                    break;
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileType;
    }

    /**
     * Errors are printed and swallowed, so the script still runs even when no audit row was
     * created.
     */
    private void auditCustomScriptExecution() throws DataAccessException {
        try {
            auditObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
            auditId = CustomScriptAuditUtil.auditCustomScriptExecution(rb, auditObj, source, module, isCustomFunction, auditProps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getScriptExecutionStatus() {
        return scriptExecutionStatus;
    }


    /**
     * Validating worker. It rejects any token containing "..", and requires the first token to be
     * an existing .ps1, .bat or .vbs file whose real path lies under the safe folder. It then runs
     * the command with the safe folder as working directory and collects stdout and stderr
     * together.
     */
    private class CustomScriptThread extends Thread
    {
        /**
         * Replaced by the constructor argument; messages are looked up through that object's rb.
         */
        CustomScript customScript = new CustomScript();
        /**
         * This field hides the enclosing class's encoding for code in this class and its subclass,
         * so the readers in both run methods use this value.
         */
        String encoding = I18NUtil.getDefaultCSVCharEncoding(CommonUtil.ADMIN_LOGIN_ID);
     
        public CustomScriptThread(CustomScript customScript)
            {
                this.customScript = customScript;
                super.setName("CustomScriptActionThread");
                
            }

        public void run()
        {   
            // The audit gets this success text unless the script printed output, in which case the
            // output itself is audited; the exception handlers below set result and status but
            // leave auditResult alone.
            String auditResult = customScript.rb.getString("admp.common.text.success");
            try
            {
                String output = "";
                Process process = null;
                String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
                File safeFolder = new File(System.getProperty("server.dir")+File.separator+"Scripts");
                if( safeFolderValue != null && !safeFolderValue.equals("") ) {
                    safeFolder = new File(safeFolderValue);
                }
                List<String> commandList = new ArrayList<>();
                // A null command ends the thread without updating the audit row.
                if (command == null){
                    return;
                }
                
                JSONObject commandDetails = getProcessedCommand(command,safeFolder);
                // For a rejected command, the localized reason becomes result and the audit row is
                // closed here, since the return skips the final update below.
                if (commandDetails.getBoolean("IS_VALID_COMMAND") == false) {
                    result = commandDetails.getString("ERROR_MSG");
                    CustomScriptAuditUtil.updateCustomScriptExecutionResult(auditId, result, auditObj);
                    return;
                }
                JSONArray jsonArray = (JSONArray) commandDetails.get("COMMAND_LIST");
                for(Object cmdStr : jsonArray) {
                    commandList.add(cmdStr.toString());
                }
                ProcessBuilder processBuilder= new ProcessBuilder(commandList);
                processBuilder.directory(safeFolder);
                processBuilder.environment();
                // Merging stderr into stdout lets the single reader below drain both streams, so
                // the process cannot stall on a full error pipe.
                processBuilder.redirectErrorStream(true);
                process = processBuilder.start();
                // Closing stdin makes a script that reads input see end-of-stream instead of
                // waiting.
                process.getOutputStream().close();
                String str = null;
                BufferedReader outputStream = new BufferedReader(new InputStreamReader(process.getInputStream(),encoding));
                // Reads until the process closes its output, appending each line with a newline.
                while((str = outputStream.readLine()) != null) 
                {
                    output += str + "\n";
                }
                outputStream.close();
            
                // With no output, result keeps its earlier value ("Success", or "" for custom
                // functions) and executionSuccess stays false.
                if(!output.equalsIgnoreCase(""))
                {
                    result = output;
                    auditResult = output;
                    executionSuccess = true;
                }
                process.destroy();
            }
            catch(IOException ie)
            {
                result = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.ioexception_occured_execution_script");
                scriptExecutionStatus = result;
                ie.printStackTrace();
            }
            catch(SecurityException se)
            {
                result = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.security_exception_occured_execution_script");
                scriptExecutionStatus = result;
                se.printStackTrace();
            }
            catch(Exception e)
            {
                result = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exception_occured_execution_script");
                scriptExecutionStatus = result;
                e.printStackTrace();
            }
            System.out.println("CustomScript Execution finished...");
            CustomScriptAuditUtil.updateCustomScriptExecutionResult(auditId, auditResult, auditObj);
            System.out.println("Result:" + auditResult);
        }

        /*
         * Extracts commands and process it with appropriate escape.
         * For PowerShell, single quotes or double quotes(escape double quote with accent(`) ) can be used 
         * For other scripts, double quotes (escape with additional double quote) can be used 
         */
        private JSONObject getProcessedCommand(String command, File safeFolder) {
            // The returned object always carries IS_VALID_COMMAND and ERROR_MSG; COMMAND_LIST is
            // added only when every check passes, and run reads it only after the validity test.
            JSONObject commadDetails = new JSONObject();
            commadDetails.put("IS_VALID_COMMAND", Boolean.TRUE);
            commadDetails.put("ERROR_MSG","");
            List<String> commandList = new ArrayList<>();
            ArrayList<String> cmdArr = getScriptCommandArray(command);
            String fileType = "";
            for(int i = 0 ; i < cmdArr.size() ; i++){
                String commandStr = cmdArr.get(i).trim();

                // ".." is refused in every token, not only the file name, so an argument such as
                // 1..5 also fails.
                if (commandStr.contains("..")) { // to restrict directory traversal 
                    commadDetails.put("IS_VALID_COMMAND", Boolean.FALSE);
                    commadDetails.put("ERROR_MSG", MessageFormat.format(customScript.rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script.restricted_string"),".."));                  
                    return commadDetails;
                }

                if (i == 0) {
                    
                    String fileName = cmdArr.get(i);// the first cmd argument is considered as script file name
                    if(fileName.startsWith("\"") && fileName.endsWith("\"")) {
                        fileName = fileName.substring(1,fileName.length()-1);
                    }
                    // A name containing a backslash is used as given; a bare name with a dot is
                    // looked up in the safe folder.
                    if (fileName.indexOf("\\") == -1 && fileName.indexOf(".") != -1) {
                        fileName = safeFolder.getAbsolutePath()+File.separator+fileName;
                    }
                    File file = new File(fileName);
                    if(file.exists()) {
                        if(file.isFile()) {
                            // The script path goes in wrapped in double quotes; the interpreter
                            // words are inserted in front of it further down.
                            commandList.add("\""+ fileName +"\"");
                            try {
                                // toRealPath resolves links, and startsWith compares whole path
                                // elements, so a file under a sibling folder such as Scripts2 does
                                // not match Scripts.
                                Path filePath = file.toPath().toRealPath();
                                Path safeFolderPath = safeFolder.toPath();
                                if(!filePath.startsWith(safeFolderPath)){
                                    // The file path is not in safe folder or sub directories
                                    commadDetails.put("IS_VALID_COMMAND", Boolean.FALSE);
                                    commadDetails.put("ERROR_MSG", customScript.rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script.invalid_file_location"));
                                    return commadDetails;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        fileName = file.getName();
                        if(fileName.indexOf(".") !=-1 ) {// to restrict without extension
                            fileType = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                        }
                    }
                    // A missing file leaves fileType empty, so such a command is rejected here.
                    if((!fileType.equalsIgnoreCase(".ps1") && !fileType.equalsIgnoreCase(".bat") && !fileType.equalsIgnoreCase(".vbs"))) {
                        commadDetails.put("IS_VALID_COMMAND", Boolean.FALSE);
                        commadDetails.put("ERROR_MSG", customScript.rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script.invalid_first_argument"));
                        return commadDetails;
                    }
                    // The list becomes powershell -File "path" for .ps1, cscript "path" for .vbs,
                    // and only the quoted path for .bat.
                    if(fileType.equalsIgnoreCase(".ps1")) {
                        commandList.add(0, "powershell");
                        commandList.add(1, "-File");
                    } else if(fileType.equalsIgnoreCase(".vbs")) {
                        commandList.add(0, "cscript");
                    }
                } else {
                    
                    // fileType was fixed by the first token and applies to every later argument.
                    if (fileType.equalsIgnoreCase(".ps1")) {
                        // A '...' argument keeps its single quotes and gets only the inner-quote
                        // escaping. Any other argument is escaped and wrapped in double quotes,
                        // e.g. a"b becomes "a`\"b".
                        if(cmdArr.get(i).startsWith("'") && cmdArr.get(i).endsWith("'")){// single quoted argument
                            commandList.add(psEscape(cmdArr.get(i)));
                            
                        }else{
                            commandList.add("\"" + psEscape(cmdArr.get(i)) + "\"");
                        }
                        
                    } else {
                        // double quotes are escaped by doubling them
                        String doubleQuotes = "\"";
                        String escapedDoubleQuotes = "\"\"";
                        // Only a token wrapped in double quotes is unwrapped first; the inner
                        // quotes are then doubled. For example, "a \"b\"" becomes "a \""b\""" and
                        // plain x becomes "x".
                        if (isDoubleQuoted(cmdArr.get(i))) {
                            String argument =  cmdArr.get(i);
                            argument = argument.substring(1,argument.length()-1);
                            commandList.add("\"" + argument.replaceAll(Pattern.quote(doubleQuotes), escapedDoubleQuotes) + "\"");
                            
                        } else {
                            commandList.add("\"" + cmdArr.get(i).replaceAll(Pattern.quote(doubleQuotes), escapedDoubleQuotes) + "\"");
                        }
                    }
                    
                }
            }
            commadDetails.put("COMMAND_LIST", commandList);
            return commadDetails;
            
        }

        /**
         * Uses the same splitting as getFileType. An empty command gives an empty list, and
         * getProcessedCommand then returns a valid result with an empty COMMAND_LIST.
         */
        private ArrayList<String> getScriptCommandArray(String command){
            ArrayList<String> cmdArr = new ArrayList();
            Pattern regex = Pattern.compile("([\"']).*?(?<!\\\\)\\1|\\S+");
            Matcher regexMatcher = regex.matcher(command);
            while (regexMatcher.find()) {
                cmdArr.add(regexMatcher.group());
            }
            return cmdArr;
        }
               

         /**
          * Returns false for a token with a backslash not followed by a quote, such as "C:\x".
          */
         private Boolean isDoubleQuoted(String str){
            // whole string wrapped in double quotes, inner double quotes only as \"
            Pattern regex = Pattern.compile("\"([^\\\\\"]|\\\\\")*\"");
            Matcher regexMatcher = regex.matcher(str);
            return regexMatcher.matches();
        }
        
        

        /**
         * Strips one pair of surrounding double quotes, then turns each remaining " into a
         * backtick, backslash and quote; e.g. "a"b" becomes a`\"b.
         */
        private String psEscape(String value) {
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }

            String escapedValue = value.replace("\"", "`\\\"");
            return escapedValue;
        }
    }

    /**
     * Worker used when safe execution is off. It runs the tokens as given, in the server's working
     * directory, with no safe-folder, ".." or extension checks and no interpreter added; only
     * arguments after a .ps1 file token are re-quoted.
     */
    @Deprecated
    private class CustomScriptUnSafeThread extends CustomScriptThread
    {
        
        public CustomScriptUnSafeThread(CustomScript customScript) {
            super(customScript);
        }

        public void run()
        {
            try
            {
                String output = "";
                Process process = null;
                List<String> commandList = new ArrayList<>();
                if (command == null){
                    return;
                }
                
                ArrayList<String> cmdArr = super.getScriptCommandArray(command);
                String fileType="";
                for(int i = 0 ; i < cmdArr.size() ; i++){
                     // The quoting test runs before this token can set fileType, so the token
                     // naming the .ps1 file is added unchanged and only the tokens after it are
                     // escaped.
                     if (fileType.equalsIgnoreCase(".ps1")) {
                        if(cmdArr.get(i).startsWith("'") && cmdArr.get(i).endsWith("'")){// single quoted argument
                            commandList.add(super.psEscape(cmdArr.get(i)));
                            
                        }else{
                            commandList.add("\"" + super.psEscape(cmdArr.get(i)) + "\"");
                        }
                        
                    } else {
                        commandList.add(cmdArr.get(i));
                    }
                    // look for the script file until its type is known
                    if(fileType == ""){
                            try {
                                String fileName = cmdArr.get(i);
                                if(fileName.startsWith("\"") && fileName.endsWith("\"")) {
                                    fileName = fileName.substring(1,fileName.length()-1);
                                }

                                File file = new File(fileName);
                                if(file.exists()) {
                                    fileName = file.getName();
                                    if(fileName.indexOf(".") !=-1 ) {// to restrict without extension
                                        fileType = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                                    }
                                }
                            } catch (Exception e) { }
                        }
                }
                process = new ProcessBuilder(commandList).start();
                process.getOutputStream().close();
            
                // Error lines are collected only if the stream is ready now or after a one-second
                // wait; otherwise they are skipped and only stdout is read.
                BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream(),encoding));
                String str = null;
                if(!error.ready())
                {
                    this.sleep(1000L);
                }
                if(error.ready())
                {
                    while((str = error.readLine()) != null) 
                    {
                        output += str + "\n";
                    }
                }
                error.close();
            
                BufferedReader outputStream = new BufferedReader(new InputStreamReader(process.getInputStream(),encoding));
                while((str = outputStream.readLine()) != null) 
                {
                    output += str + "\n";
                }
                outputStream.close();
            
                // Unlike the validating thread, this path leaves executionSuccess unchanged and
                // audits result itself, which is the output, the error message or the earlier
                // value.
                if(!output.equalsIgnoreCase(""))
                {
                    result = output;
                }
                process.destroy();
            }
            catch(IOException ie)
            {
                result = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.ioexception_occured_execution_script");
                ie.printStackTrace();
            }
            catch(SecurityException se)
            {
                result = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.security_exception_occured_execution_script");
                se.printStackTrace();
            }
            catch(Exception e)
            {
                result = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exception_occured_execution_script");
                e.printStackTrace();
            }
            System.out.println("CustomScript Execution finished...");
            CustomScriptAuditUtil.updateCustomScriptExecutionResult(auditId, result, auditObj);
            System.out.println("Result:" + result);
        }
    }

	/**
	 * Shared with the worker threads: they read rb, command, auditId and auditObj and write
	 * result, executionSuccess and scriptExecutionStatus.
	 */
	public AdventNetResourceBundle rb = null;
    /**
     * Seconds that runThread waits; -1 waits until the thread ends.
     */
    public Long timeOut = 1L;  
    private String command = "";
    /**
     * Returned unchanged when the script prints nothing and no error occurs.
     */
    private String result = "Success";
    String encoding = "UTF-8";
    public boolean executionSuccess = false;
    public boolean isCustomFunction = false;
    public JSONObject auditProps = new JSONObject();
    public String source ,module;
    public Long auditId;
    public DataObject auditObj;
    String scriptExecutionStatus;

    /**
     * Leaves every field at its default; the worker thread builds one as its placeholder field
     * before the constructor replaces it.
     */
    public CustomScript()
    {
    }

}
