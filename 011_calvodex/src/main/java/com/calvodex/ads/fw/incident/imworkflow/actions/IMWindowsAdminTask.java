/*
 * Runs a log off, shutdown or restart on a target device as an incident workflow block action,
 * taking a Windows or a Linux path from the hostOs input. The Windows path builds a cscript
 * command line for restartServer.vbs and hands the password over as a runtime input rather than as
 * an argument. processOutput then reads that script's output. The Linux path opens an SSH session,
 * maps the operation code to a poweroff or reboot command, and on failure retries once with common
 * credentials. Results are reported by setting "status" to "true" or "false" in the caller's
 * Properties and adding execution audit entries.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Block action whose execute method reads shutDownOption, isForced, destinationDevice, hostOs and
 * an optional domainName from the input map.
 */
public class IMWindowsAdminTask extends IMBlockAction {
    
    @Override
    public void execute(HashMap input, Properties status) {
    	try {
    		ArrayList<String> runtimeInputs = new ArrayList<String>();
	        String shutDownOption = (String) input.get("shutDownOption");
	        String isForced = (String) input.get("isForced");
	        String destinationDevice = (String) input.get("destinationDevice");
	        String hostOs = (String) input.get("hostOs");
	        // A forced request adds 4 to the base code. For example, shutDownOption "2" with
	        // isForced "true" gives 6, which is FORCE_RESTART. A null or non-numeric
	        // shutDownOption throws NumberFormatException, which the outer catch reports.
	        Integer operation = Integer.parseInt(shutDownOption);
	        operation = Boolean.parseBoolean(isForced) ? operation + 4 : operation;
	        String password = null;
	        
	        String operationReadable = getOperationReadable(operation);
	        // Codes outside the six known ones, such as 3 or 7, stop the action here, before any
	        // credential lookup or command is run.
	        if(operationReadable.equals("ERROR")) {
	        	status.put("status", "false");
	        	addExecutionAudit(3, rb.getString("ads.incident_workflow.unknown_operation"));
	        	return;
	        }
	        
	        // Even if its true (same host), the user has asked to execute the local workflow. So allow it.
	        if (com.calvodex.ads.fw.common.util.CommonUtil.isSameHost(destinationDevice) && (!EXECUTE_LOCAL_WORKFLOW)) { // No I18N
    	        status.put("status", "false"); // No I18N
    	        addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost", new String[]{operationReadable}));
	        }
    	    else {    	
	    	    // A null hostOs throws and is caught below. Any value other than windows or linux
	    	    // skips both branches, so status is not set and nothing is audited.
	    	    if(hostOs.equalsIgnoreCase("windows")) {
    	        Properties credentialDetails = new Properties();
    	        credentialDetails.setProperty("credentialType", "windows"); // No I18N
    	        credentialDetails.setProperty("destinationDevice", destinationDevice); // No I18N
    	        if (input.get("domainName") != null) {
    	            credentialDetails.setProperty("domainName", (String) input.get("domainName"));
    	        }
	                
    	        // The false flag asks for the normal credential lookup. The Linux retry passes
    	        // true when it falls back to common credentials.
    	        Properties credentials = IMUtil.getCredentials(credentialDetails, false);
    	        StringBuilder command = new StringBuilder();
    	        // The script path is quoted as a whole so spaces in server.home survive. Every
    	        // argument after it is also wrapped in double quotes, which is why checkArgument
    	        // rejects values containing quotes or line breaks.
    	        command.append("\""+System.getProperty("server.home")+File.separator + "bin" + File.separator + "adsf" + File.separator + SCRIPTNAME + "\""); // No I18N
    	        command.append(" \"//Nologo\""); // No I18N
    	        command.append(" \"/deviceName:"+checkArgument(destinationDevice)+"\""); // No I18N
    	        if (credentials != null && !credentials.isEmpty() && credentials.get("USERNAME") != null) {
    	            command.append(" "+"\"/userName:"+checkArgument(credentials.getProperty("USERNAME")) + "\""); // No I18N
    	    	    password = credentials.getProperty("PASSWORD"); // No I18N
    	            if (password != null && password.length() > 0) {
    	            	// Only the flag goes on the command line. The password itself travels in
    	            	// runtimeInputs, which is passed to ProcessUtil with the command.
    	            	command.append(" \"/runtimePassword\""); // No I18N and No SS
    	            	runtimeInputs.add(password);
                    }
    	    	}
    	        else { // Use no_login as username and password. No I18N and No SS
    	        	addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway")); // No I18N
    	        	command.append(" \"/userName:no_login\""); // No I18N and No SS
    	        	command.append(" \"/password:no_login\""); // No I18N and No SS
    	        }
    	        command.append(" \"/operation:"+operation+"\""); // No I18N and No SS
    	        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.windows_device_operation", new String[]{operationReadable, destinationDevice}));
    	        // This is reachable only when EXECUTE_LOCAL_WORKFLOW allowed the same host. The
    	        // run then waits 60 seconds first. An interrupted sleep is only logged and
    	        // execution continues.
    	        if(com.calvodex.ads.fw.common.util.CommonUtil.isSameHost(destinationDevice)){
    	        	try{Thread.sleep(60000);}catch(Exception e){logger.log(Level.INFO,"Thread sleep interrupted while executing IMWindowsAdminTask",e); }
    	        }
    	        HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "cscript", command.toString(), runtimeInputs);
    	        processOutput(resultMap,status, operation);
    	    } else if(hostOs.equalsIgnoreCase("linux")) {
    	    	shutdownLinux(destinationDevice, operation, status);
    	    }
          }
    	} catch (Exception ex) {
            status.put("status", "false"); // No I18N
            addExecutionAudit(3, ex.getMessage());
            logger.log(Level.INFO, "", ex);
        }
    }

	/**
	 * Runs the chosen operation over SSH and audits the command and its outcome. Exceptions
	 * propagate to execute's catch.
	 */
	private void shutdownLinux(String destinationDevice, int operation, Properties status) throws Exception {
		Properties credentialDetails = new Properties();
		credentialDetails.setProperty("credentialType", "linux"); // No I18N
		credentialDetails.setProperty("destinationDevice", destinationDevice); // No I18N
		
		Properties credentials = IMUtil.getCredentials(credentialDetails, false);
	    // Defaults to port 22. The literal string "null" is treated as no port. A non-numeric PORT
	    // throws NumberFormatException.
	    Integer port = 22;
	    if (credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))) { // No I18N
	        port = Integer.parseInt((String)credentials.get("PORT")); // No I18N
	    } 
	    String userName = credentials.getProperty("USERNAME"); // No I18N
		String password = credentials.getProperty("PASSWORD"); // No I18N
		// Falls back to AUTH_CHALLENGE when no PASSWORD is stored.
		if (password == null)
			password = credentials.getProperty("AUTH_CHALLENGE"); // No I18N
	
		SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password, port);
		String linuxDistribution = sshSession.getLinuxDistribution();
		
        // poweroff is the default. On FreeBSD only the restart codes switch to reboot, and forced
        // variants add nothing. On Linux RESTART gives reboot, while FORCE_SHUTDOWN and
        // FORCE_RESTART add -f. Both log off codes, for example 4, still run poweroff.
        String command = "poweroff"; // No I18N
        if(linuxDistribution.equalsIgnoreCase("freebsd")) { // In freebsd
        	switch(operation) {
	        	case LOG_OFF: 
	        	case FORCE_LOG_OFF: break;
	        	case SHUTDOWN:
	        	case FORCE_SHUTDOWN: break;
	        	case RESTART:
	        	case FORCE_RESTART: command = "reboot"; // No I18N
	        						break;
        	}
        } else { // In linux
	        switch(operation) {
	        	case LOG_OFF: break;
	        	case SHUTDOWN: break;
	        	case RESTART: command = "reboot"; // No I18N
            				  break;
	        	case FORCE_LOG_OFF: break;
	        	case FORCE_SHUTDOWN: command = "poweroff -f"; // No I18N
    					 		 break;
	        	case FORCE_RESTART: command = "reboot -f"; // No I18N
	        						break;
	        }
        }
		addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.executing_command_on_machine", new String[]{ command, destinationDevice }));
		
		HashMap result = sshSession.initAndExecuteCommand(command);
		
		// An executionStatus of 0 is treated as success. Any other value goes to the error
		// handling and possible retry.
		int executionStatus = (Integer) result.get("executionStatus"); // No I18N
		if(executionStatus == 0) {
			status.put("status", "true"); // No I18N
			addExecutionAudit(2, rb.getString("ads.incident_workflow.executed"));
		} else {
			String errorMessage = new String();
			// A non-empty errorMessage takes precedence over outputMessage. The chosen text is
			// then used as a resource bundle key through rb.getString.
			if(result.get("errorMessage") != null && (result.get("errorMessage").toString()).length() != 0) { // No I18N
			    errorMessage = (String) result.get("errorMessage"); // No I18N
			}
			else {
                errorMessage = (String) result.get("outputMessage"); // No I18N
			}
			status.put("status", "false"); // No I18N
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage)); // No I18N
            
            // The retry happens only when isCommonCred is present and false, so credentials
            // already marked as common are not tried twice. The value must be a Boolean for this
            // cast. The port from the first lookup is reused.
            if(credentials.get("isCommonCred") != null && !(Boolean) credentials.get("isCommonCred")) { // Try executing with common cred
            	addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred")); // No I18N
            	credentials = IMUtil.getCredentials(credentialDetails, true);
            	// With no usable common username the method returns, and status stays "false" from
            	// the failed first attempt.
            	if(credentials == null || credentials.get("USERNAME") == null || ((String) credentials.get("USERNAME")).length() == 0) { // No I18N
            		addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred")); // No I18N
            		return;
            	}
        		userName = credentials.getProperty("USERNAME"); // No I18N
        		password = credentials.getProperty("PASSWORD"); // No I18N
        		if (password == null)
        			password = credentials.getProperty("AUTH_CHALLENGE"); // No I18N

        		SSHConnectionProvider sshSession1 = new SSHConnectionProvider(destinationDevice, userName, password, port);
        		
        		// The retry session is driven explicitly with connect, executeCommandGetOutput and
        		// disconnect, unlike the first attempt's initAndExecuteCommand.
        		sshSession1.connect();
        		result = sshSession1.executeCommandGetOutput(command); // No I18N
        		sshSession1.disconnect();
        		
        		if( ( (Integer) result.get("executionStatus")) == 0) {
        			status.put("status", "true"); // No I18N
        			addExecutionAudit(2, rb.getString((String) result.get("outputMessage"))); // No I18N
        		} else {
        			status.put("status", "false"); // No I18N
        			if(result.get("errorMessage") != null && (result.get("errorMessage").toString()).length() != 0) { // No I18N
        			    errorMessage = (String) result.get("errorMessage"); // No I18N
        			}
        			else {
                        errorMessage = (String) result.get("outputMessage"); // No I18N
        			}
        			addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage)); // No I18N
        		}
        		// Closes the first session once the retry has finished.
        		sshSession.disconnect();
            }
		}
	}

	/**
	 * Each value is embedded inside double quotes on the cscript command line, so a quote, CR or
	 * LF could end or split the argument. For example, ops"admin throws IllegalArgumentException.
	 * A null value passes through unchanged.
	 */
	private static String checkArgument(String value) {
		if (value != null && (value.indexOf('"') != -1 || value.indexOf('\r') != -1 || value.indexOf('\n') != -1)) {
			throw new IllegalArgumentException("Invalid command line argument: " + value); // No I18N
		}
		return value;
	}

	/**
	 * Maps each of the six operation codes to its localized label. Any other code returns the
	 * "ERROR" marker, which execute checks for.
	 */
	private String getOperationReadable(int operationCode) {
		switch(operationCode) {
			case LOG_OFF: return rb.getString("ads.incident_workflow.log_off"); // No I18N
			case SHUTDOWN: return rb.getString("ads.incident_workflow.shutdown"); // No I18N
			case RESTART: return rb.getString("ads.incident_workflow.restart"); // No I18N
			case FORCE_LOG_OFF: return rb.getString("ads.incident_workflow.log_off_force"); // No I18N
			case FORCE_SHUTDOWN: return rb.getString("ads.incident_workflow.shutdown_force"); // No I18N
			case FORCE_RESTART: return rb.getString("ads.incident_workflow.restart_force"); // No I18N
			default : return "ERROR"; // No I18N
        }
	}

	/**
	 * Expects "messages" and "errorMessage" as ArrayLists and "exitCode" as an Integer in the map
	 * from ProcessUtil.
	 */
	protected void processOutput(HashMap resultMap,Properties status, int operation) {
		ArrayList resultArr = (ArrayList)resultMap.get("messages"); // No I18N
		// ArrayList.toString joins every line, so a single substring test checks all output lines
		// before the loop locates the first offending line.
		String resultStr = resultArr.toString();
		String errorStr = (((ArrayList)resultMap.get("errorMessage")).toString()); // No I18N
		int exitCode = ((Integer)resultMap.get("exitCode")).intValue(); // No I18N
		// Any "Error #" line counts as a failure, except the "Error #  NO INSTANCE" form with two
		// spaces. Only the first such line is audited.
		if(resultStr.indexOf("Error #") != -1 && resultStr.indexOf("Error #  NO INSTANCE")==-1) {
			String result = new String();
			for(int i=0 ;i<resultArr.size();i++){
				result = (String)resultArr.get(i);
				if(result.indexOf("Error #") != -1 && result.indexOf("Error #  NO INSTANCE")==-1) {
					status.put("status","false");
					addExecutionAudit(3, result);
					return;
				}
			}  
		}
		else {
			// For a plain LOG_OFF that exits with code 0, a stderr mention of the script at (26,
			// 3) is reported as success, with the no_user_logged_in message audited.
			if(errorStr.indexOf("restartServer.vbs(26, 3)")!= -1 && operation == LOG_OFF && exitCode==0){//NO I18N
				status.put("status","true");
				addExecutionAudit(3, rb.getString("ads.incident_workflow.no_user_logged_in")); // No I18N
				return;
			}
			// The first output line must start with "Restart_Server:". Take, for example,
			// "Restart_Server: host: Ret Code:5 - Access denied". The pattern captures "5" and
			// "Access denied", giving status false and an audit ending in "5Access denied". A line
			// that does not match the pattern leaves status unset.
			if(resultArr!=null && resultArr.size()!=0 && ((String)resultArr.get(0)).startsWith("Restart_Server:")){//NO I18N
				Pattern p = Pattern.compile(": Ret Code:([\\d]+) - (.*)");//NO I18N
				Matcher m = p.matcher((String)resultArr.get(0));
				if(m.find()){
					if(Integer.parseInt(m.group(1)) == 0){
						addExecutionAudit(2, rb.getString("ads.incident_workflow.executed")); // No I18N
						status.put("status","true");
					}
					else{
						addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+m.group(1)+m.group(2)); // No I18N
						status.put("status","false");
					}
				}
			}
			else{
				status.put("status", "false"); // No I18N
				addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured"));
			}
		}
	}

	/**
	 * Resolved under server.home/bin/adsf when the command is built.
	 */
	private static final String SCRIPTNAME = "restartServer.vbs"; // No I18N

	/**
	 * Each forced code equals its base code plus 4, matching the adjustment made from isForced in
	 * execute.
	 */
	private static final int LOG_OFF   = 0;
	private static final int SHUTDOWN  = 1;
	private static final int RESTART   = 2;
	private static final int FORCE_LOG_OFF   = 4;
	private static final int FORCE_SHUTDOWN  = 5;
	private static final int FORCE_RESTART   = 6;

	/**
	 * Read once when the class loads. Boolean.parseBoolean yields false for a missing value or
	 * anything other than "true" (case-insensitive).
	 */
	private static final boolean EXECUTE_LOCAL_WORKFLOW = Boolean.parseBoolean(CommonUtil.getProductParamValue("EXECUTE_LOCAL_WORKFLOW")); // By default, dont execute
}
