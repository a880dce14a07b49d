/*
 * Tests whether a named process is running on a target device, or stops it, and reports the
 * outcome through audit entries and the "status" and "statusInternal" keys of the caller's
 * Properties. execute reads the request, looks up credentials and picks an OS from the credential
 * type or, for the local host, the JVM's os.name. Windows targets go to a VBScript run through
 * cscript. Other targets use pidof and pkill, or a per-PID working-directory match when a path is
 * given, either locally or over SSH. Operation "0" tests and "1" stops; a test that finds nothing
 * leaves "status" true but sets "statusInternal" false.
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

public class IMProcessTask extends IMBlockAction{
    
	/**
	 * VBScript that cscript runs from server.home/bin/adsf for every Windows target.
	 */
	private static final String SCRIPTNAME="processTask.vbs";
	/**
	 * Operation code for checking whether the process runs.
	 */
	private static final String TEST_PROCESS = "0";
	/**
	 * Operation code for terminating the matching processes.
	 */
	private static final String STOP_PROCESS = "1";

    /**
     * Reads operation, destinationDevice, processName and the optional arguments and path from
     * input. Any exception thrown below, including from the helpers, is caught here: status
     * becomes "false" and the message is audited at level 3.
     */
    @Override
    public void execute(HashMap input, Properties status) {
        try {
            String operation = (String) input.get("operation");
            String destinationDevice=(String)input.get("destinationDevice");
            String processName= (String)input.get("processName");
            String arguments=null;
            String path=null;
            if(input.get("arguments")!=null){
            	arguments=(String)input.get("arguments");
            }
            if(input.get("path")!=null){
            	path=(String)input.get("path");
            }
            
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice", destinationDevice);
            String operationReadable = getOperationReadable(operation);
            // The lookup may return null, or credentials without TYPE, so osName can stay an empty
            // string and fall through to the Linux branch.
            Properties credentials = IMUtil.getCredentials(credentialDetails, false); 
            String osName = new String();
            /* Credentials may not be returned if no protocol is set.
             * The device might also have no credentials and we can have iWorkflow running on Built-In Protocol.*/
            
            if(credentials != null && credentials.get("TYPE") != null) {
            	osName = (String) credentials.get("TYPE");
            } 
            // For the local host the JVM's own os.name wins over the credential type, so a Windows
            // server always takes the cscript route for itself.
            if(CommonUtil.isSameHost(destinationDevice)) {
               osName = System.getProperty("os.name");
            }
            
            this.addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.process_on", new String[] {operationReadable, processName, destinationDevice}));
            // A case-insensitive substring match, so any type containing "windows" counts as
            // Windows. Every other value, including an empty one, is handled as Linux/Unix.
            if(osName.toLowerCase().contains("windows")) {
                this.doWindowsProcessAction(credentials, destinationDevice, processName, arguments, path, operation, status);
            } else {
            	if(! (osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("Unix"))) { // If device has no credentials or no protocol is set, for Built-In use linux cred
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
            	}
            	// Without a path the process is matched by name alone. With a path, each PID's
            	// working directory must also contain that path.
            	if(path==null){
            		this.doLinuxProcessAction(credentials, destinationDevice, processName, arguments, path, operation,status);
            	}else{
            		this.linuxProcessCheckPath(credentials, destinationDevice, processName, path, operation, status);
            	}
            }
        } catch(Exception ex) {
            status.put("status", "false");
            logger.log(Level.INFO, "", ex);
            this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ": " + ex.getMessage());
        }
    }
    
    /**
     * Lists PIDs with pidof, then runs pwdx on each PID and treats it as a match when the output
     * contains path. A test returns at the first match. A stop kills every matching PID and
     * records any kill that fails. The local and remote branches share this logic and differ only
     * in how commands run and which key holds the exit code.
     */
    private void linuxProcessCheckPath(Properties credentials, String destinationDevice, String processName,String path,String operation, Properties status) throws Exception{
    	boolean isLocalHost = CommonUtil.isSameHost(destinationDevice);
    	Integer exitCode=0;
    	HashMap resultMap=new HashMap();
        if(isLocalHost){
        	// Locally the exit code is under "exitCode" and the output lines are under "messages".
        	// pidof exits nonzero when no process has that name.
        	resultMap=ProcessUtil.executeAndGetOutputAndExitCode(false, "pidof "+shellQuote(processName), "");
        	exitCode=(Integer) resultMap.get("exitCode");
        	if(exitCode==0){
         	   ArrayList<String> resultArr = (ArrayList)resultMap.get("messages");
        	   String outputMessage=(String)resultArr.get(0);
        	   // pidof prints all PIDs on one space-separated line, e.g. "812 640" becomes
        	   // ["812","640"].
        	   String[] pidArr= outputMessage.split(" ");
        	   boolean processFound=false;
        	   boolean errorPresent=false;
        	   int i=0;
	           for(i=0;i<pidArr.length;i++){
	        	   resultMap=ProcessUtil.executeAndGetOutputAndExitCode(false, "pwdx "+pidArr[i], "");
	        	   resultArr = (ArrayList)resultMap.get("messages");
	        	   // pwdx prints "PID: directory". The substring test means a path of "/opt" also
	        	   // matches a process in "/opt/app".
	        	   outputMessage=(String)resultArr.get(0);
	        	   if(outputMessage.contains(path)){
	        		   processFound=true;
	        		   if(operation.equals(TEST_PROCESS)){
	                		this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
	                		status.put("status", "true");
	                		return;
	        		   }else{
	        			   // kill is run with no signal option, and only its exit code decides
	        			   // success.
	        			   resultMap=ProcessUtil.executeAndGetOutputAndExitCode(false, "kill "+pidArr[i], "");
	        			   exitCode=(Integer) resultMap.get("exitCode");
	        			   if(exitCode!=0){
	        				 this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " +(String)resultMap.get("outputMessage"));
	        				 status.put("status", "false");
	        				 // Once any kill fails, the final "stopped" message is suppressed and
	        				 // status stays "false", even though later PIDs are still killed.
	        				 errorPresent=true;
	        			   }else{
	        			   logger.log(Level.INFO, "Error in process task :: " + resultMap);
	        			   }
	        		   }
	        	   }
	           }
        	   // No PID had a matching directory, so both operations report success. A test also
        	   // marks statusInternal false to signal that nothing is running.
        	   if(!processFound){
     				status.put("status", "true");
    	        	if(operation.equals(TEST_PROCESS)){
    	        		this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
    				    status.put("statusInternal", "false"); //INTERNAL_VALIDATION
    	        	}else if(operation.equals(STOP_PROCESS)){
    	        		this.addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
    	        	}
        	   }
        	   if(processFound && (!errorPresent)){
	        			   this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
	        			   status.put("status", "true");
	        		   }
    		}else if(operation.equals(TEST_PROCESS)){
    			this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
    			status.put("status", "true");
			    status.put("statusInternal", "false");  //INTERNAL_VALIDATION
    		}else if(operation.equals(STOP_PROCESS)){
    			this.addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
    			status.put("status", "true");
    		}
    	}else{ //Other than local host
    		// The port comes from PORT unless it is absent or the literal text "null". Any other
    		// non-numeric value makes parseInt throw, which execute reports as a failure.
    		Integer port = 22;  // Default SSH port
            if(credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))) {
            	port = Integer.parseInt((String)credentials.get("PORT"));
            }
            String userName = credentials.getProperty("USERNAME");
            String password = credentials.getProperty("PASSWORD");
            // AUTH_CHALLENGE is used as the password when no PASSWORD is stored.
            if(password == null) {
            	password = credentials.getProperty("AUTH_CHALLENGE");
            }
            SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);
            try {
    	    // This call opens the session and runs the first command. Later pwdx and kill calls
    	    // reuse the session through executeCommandGetOutput. The exit code is under
    	    // "executionStatus" and the text under "outputMessage".
    	    resultMap = sshSession.initAndExecuteCommand("pidof "+shellQuote(processName));
    	    exitCode=(Integer) resultMap.get("executionStatus");
    	    if(exitCode==0){
    	    	String outputMessage=(String)resultMap.get("outputMessage");
    	    	String[] pidArr= outputMessage.split(" ");
     		    boolean processFound=false;
     		    boolean errorPresent=false;
     		    int i=0;
		        for(i=0;i<pidArr.length;i++){
		        	resultMap=sshSession.executeCommandGetOutput("pwdx "+pidArr[i]);
		        	outputMessage=(String) resultMap.get("outputMessage");
		        	if(outputMessage.contains(path)){
		        		processFound=true;
		        		if(operation.equals(TEST_PROCESS)){
		        			this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
		        			status.put("status", "true");
		        			return;
		        		}else{
		        			resultMap=sshSession.executeCommandGetOutput("kill "+pidArr[i]);
		        			exitCode=(Integer) resultMap.get("executionStatus");
		        			if(exitCode!=0){
		        				this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " +(String)resultMap.get("outputMessage"));
		            		    status.put("status", "false");
		            		    errorPresent=true;
		        			}else{
		        				logger.log(Level.INFO, "Error in process task :: "+resultMap);
		        			}
		        		}
		        	}
		        }
		        if(!processFound){
		        	status.put("status", "true");
		        	if(operation.equals(TEST_PROCESS)){
		        		this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
					    status.put("statusInternal", "false");  //INTERNAL_VALIDATION
		        	}else if(operation.equals(STOP_PROCESS)){
		        		this.addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
		        	}
		        }
		        if(processFound && (!errorPresent)){
	       			   this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
	       			   status.put("status", "true");
	       		}
    	    }else if(operation.equals(TEST_PROCESS)){
    			this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
    			status.put("status", "true");
    			status.put("statusInternal", "false");  //INTERNAL_VALIDATION
    		}else if(operation.equals(STOP_PROCESS)){
       			this.addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
       			status.put("status", "true");
    		}
            } finally {
                sshSession.disconnect();
            }
    	}
    }

    /**
     * Builds pidof for a test or pkill for a stop from the quoted process name. arguments and path
     * are not part of the command and are only handed on to the retry call. An unknown operation
     * leaves the command empty.
     */
    private void doLinuxProcessAction(Properties credentials, String destinationDevice, String processName, String arguments, String path, String operation, Properties status) throws Exception{
    	String command = new String();
        switch(operation) {
	        case TEST_PROCESS:
	             command = "pidof " + shellQuote(processName);
	             break;
	        case STOP_PROCESS:
	             command = "pkill " + shellQuote(processName);
	             break;
        }
        if(CommonUtil.isSameHost(destinationDevice)) {
        	HashMap resultMap = new HashMap();
            Integer exitCode = 0;
            // pkill exits nonzero when nothing matches. Checking with pidof first lets an
            // already-stopped process be reported as success instead of as an error code.
            if(operation.equals(STOP_PROCESS)){
            	// checking process already stopped
            	resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "pidof " +shellQuote(processName),"");
            	exitCode = (Integer)resultMap.get("exitCode");
            	if(exitCode != 0){  
            		this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
            		status.put("status", "true");  
            		return;
            	}
            }
            resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, command,"");
            exitCode = (Integer)resultMap.get("exitCode");
            ArrayList<String> resultArr = (ArrayList)resultMap.get("messages");
            if(exitCode == 0) {
            	if(operation.equals(TEST_PROCESS)){
            		this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
            	}else{
            		this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
            	}
            	status.put("status", "true");
            }else{
            	// A test that finds nothing is still a successful action. Only statusInternal
            	// records that no process is running.
            	if(operation.equals(TEST_PROCESS)){
            		this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
            		status.put("status", "true");  
        		    status.put("statusInternal", "false");  //INTERNAL_VALIDATION
            		return; 
            	}
        		// A failed stop audits the exit code together with the output lines.
        		status.put("status", "false");
        		this.addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {exitCode.toString()}) + ". " + resultArr.toString());
            }
            return;
        } 
        // The port and password rules are the same as in the path-matching method.
        Integer port = 22;  // Default SSH port
        if(credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))) {
        	port = Integer.parseInt((String)credentials.get("PORT"));
        }
        String userName = credentials.getProperty("USERNAME");
        String password = credentials.getProperty("PASSWORD");
        if(password == null) {
        	password = credentials.getProperty("AUTH_CHALLENGE");
        }
        SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);
        // A single command is run, and the session is closed before its result is inspected.
        HashMap result = sshSession.initAndExecuteCommand(command);
        sshSession.disconnect();
        int returnCode = (Integer)result.get("executionStatus");
        if(returnCode == 0) {
            if(operation.equals(TEST_PROCESS)){
             	this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
            }else{
            	this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
            }
            status.put("status", "true");
        } else {
        	if(operation.equals(TEST_PROCESS)){
        		this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
        		status.put("status", "true"); 
        		status.put("statusInternal", "false");  //INTERNAL_VALIDATION
        		return;
        	}
            // Prefers a non-empty errorMessage and otherwise uses outputMessage. When there is no
            // error text, the nonzero code is audited as no active process.
            String errorMessage = new String();
            if(result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0) {
                errorMessage = (String)result.get("errorMessage");
            } else {
                errorMessage = (String)result.get("outputMessage");
            }
            if(result.get("errorMessage") != null &&  result.get("errorMessage").toString().length() != 0) {
                this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + errorMessage);
            }else{
            	this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
            	
            }
            status.put("status", "false");
            // When the device-specific credentials failed (isCommonCred false), the method fetches
            // the common Linux credentials with the flag true and recurses, but only if they carry
            // a non-empty USERNAME. The retry then overwrites the "false" status.
            if(credentials.get("isCommonCred") != null && ! (Boolean)credentials.get("isCommonCred")) {
                this.addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("credentialType", "linux");
                credentials = IMUtil.getCredentials(credentialDetails, true);
                if(credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length() != 0) {
                    this.doLinuxProcessAction(credentials, destinationDevice, processName, arguments, path, operation,status);
                } else {
                    this.addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                }
            }
        }
    }
    
    /**
     * Assembles a cscript command line in which every value sits in its own double-quoted
     * argument. It runs the command and reads the output lines: any "Error #" line other than a
     * no-instance report, Process_Count on the first line and Terminated_Count on the last line.
     */
    private void doWindowsProcessAction(Properties credentials, String destinationDevice, String processName, String arguments, String path, String operation, Properties status) {
        StringBuilder command = new StringBuilder();
        // The script location is built from the server.home system property.
        command.append("\"" + System.getProperty("server.home")    /* No I18N */
                + File.separator + "bin"        /* No I18N */
                + File.separator + "adsf"       /* No I18N */
                + File.separator + SCRIPTNAME + "\"");   /* No I18N */
        command.append(" \"//Nologo\"");            /* No I18N */
        command.append(" \"/deviceName:" + stripQuotes(destinationDevice) + "\"");   /* No I18N */
        String password = null;
        ArrayList<String> runtimeInputs = new ArrayList<String>();
        
       /* Strip directory path from process name */
        if(processName.contains("\\")) {
        	// Only the file name is sent, e.g. "C:\apps\svc.exe" becomes "svc.exe".
        	processName=processName.substring(processName.lastIndexOf("\\")+1);     //No I18N
        } else if(processName.contains("/")) {
        	processName=processName.substring(processName.lastIndexOf("/")+1);     //No I18N
        }
        // The user name goes on the command line. A non-empty password is not placed there: it is
        // passed through runtimeInputs, and the /runtimePassword flag marks that.
        if(credentials != null && ! credentials.isEmpty() && credentials.get("USERNAME") != null) {
            command.append(" \"/userName:" + credentials.getProperty("USERNAME") + "\"");   /* No I18N */
            password = credentials.getProperty("PASSWORD");
            if(password != null && password.length() > 0) {
                command.append(" \"/runtimePassword\"");    /* No I18N */
                runtimeInputs.add(password);
            }
        } else {
            /*
             * No credential details available; placeholder user name and password are passed to the script.
            */
            command.append(" \"/userName:no_login\"");    /* No I18N */
            command.append(" \"/password:no_login\"");     /* No I18N */
            this.addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }
        // The matchArgs and matchPath flags tell the script whether to compare arguments and path
        // at all.
        if(arguments != null && arguments.length() > 0) {
            command.append(" \"/arguments:" + stripQuotes(arguments) + "\"");    /* No I18N */
            command.append(" \"/matchArgs:true\"");    /* No I18N */
        } else {
            command.append(" \"/matchArgs:false\""); /* No I18N */
        }
        if(path != null && path.length() > 0) {
            command.append(" \"/path:" + stripQuotes(path) + "\"");    /* No I18N */
            command.append(" \"/matchPath:true\""); /* No I18N */
        } else {
            command.append(" \"/matchPath:false\""); /* No I18N */
        }
        command.append(" \"/processName:" + stripQuotes(processName) + "\"");    /* No I18N */
        command.append(" \"/operation:" + stripQuotes(operation) + "\"");    /* No I18N */
        // Returns the script's output as a list of lines, with the runtime inputs supplied to the
        // process.
        ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString(), runtimeInputs);   /* No I18N */
        String resultStr = resultArr.toString();
        // The quick check on the joined text avoids scanning when no line has an error. "Error #
        // NO INSTANCE" (two spaces) is excluded, so a no-instance report falls through to the
        // count logic. The first real error line ends the method with status "false".
        if(resultStr.indexOf("Error #") != -1 && resultStr.indexOf("Error #  NO INSTANCE") == -1) {   /* No I18N */
            for(int i=0; i<resultArr.size(); i++) {
                String result = (String)resultArr.get(i);
                if(result.indexOf("Error #") != -1 && result.indexOf("Error #  NO INSTANCE") == -1) {   /* No I18N */
                    status.put("status", "false");  /* No I18N */
                    this.addExecutionAudit(3, result);
                    return;
                }
            }
        }
        // Process_Count is read from the first output line and defaults to 0 when absent.
        int count = this.getCount(resultArr, 0, "Process_Count");
        switch(operation) {
          case TEST_PROCESS:
               if(count == 0) {
                   this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
                   status.put("status", "true");
        		   status.put("statusInternal", "false");  //INTERNAL_VALIDATION
               } else {
                   this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
                   status.put("status", "true");
        		   status.put("statusInternal", "true");  //INTERNAL_VALIDATION
               }
               break;
          case STOP_PROCESS:
              // For a stop on Windows, finding no process is reported as status "false".
              if(count == 0) {
                  this.addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
                  status.put("status", "false");
              } else {
                  // Terminated_Count is read from the last line. With count 3 and termCount 3 the
                  // stop succeeds. With termCount 2, every line between the first and last is
                  // audited as an error, yet status is still set "true".
                  int termCount = this.getCount(resultArr, resultArr.size() - 1, "Terminated_Count");
                  if(termCount == count) {
                      this.addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
                      status.put("status", "true");
                  } else {
                      for(int i=1; i<resultArr.size()-1; i++) {
                          this.addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + (String)resultArr.get(i));
                      }
                      status.put("status", "true");
                  }
              }
              break;
        }
    }
    
    /**
     * Applies the regex type + ":(\d+)" to the line at index and returns the first number found.
     * For example, "Process_Count:4" gives 4. An index past the end or no match gives 0. Digits
     * beyond the int range make parseInt throw.
     */
    protected int getCount(ArrayList resultArr, int index, String type) {
        if(resultArr.size() > index) {
            Matcher m = Pattern.compile(type + ":([\\d]+)").matcher((String)resultArr.get(index));  /* No I18N */
            if(m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return 0;
    }
    
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * one literal word, e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    // cscript cannot pass a double quote inside a quoted argument, so keep each value within its own quotes
    static String stripQuotes(String value) {
        // String.valueOf turns null into "null" instead of throwing. Every double quote is
        // removed, e.g. a"b becomes ab.
        return String.valueOf(value).replace("\"", "");
    }
    
    /**
     * Maps an operation code to the localized verb used in the opening audit. Any other code
     * yields "ERROR", and a null code makes the string switch throw, which execute reports as a
     * failure.
     */
    private String getOperationReadable(String operationCode) {
       switch(operationCode) {
           case TEST_PROCESS:
               return rb.getString("ads.incident_workflow.testing");
           case STOP_PROCESS:
               return rb.getString("ads.incident_workflow.stopping");
       }
       return "ERROR";
    }
}
