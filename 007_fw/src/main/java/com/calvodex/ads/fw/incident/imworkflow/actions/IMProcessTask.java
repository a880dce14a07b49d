/*
 * Tests whether a named process is running on a target device, or stops it, and reports the
 * outcome through audit entries and the "status" key (sometimes also "statusInternal") of the
 * caller's Properties. execute reads the inputs and fetches credentials, then picks the OS from
 * the JVM's os.name for the local host or from the credential TYPE otherwise. Windows targets go
 * to a VBScript run through cscript. Other targets use pidof/pkill, or pidof, pwdx and kill when a
 * path is given. Local commands run through ProcessUtil, remote ones over SSH using USERNAME,
 * PASSWORD and an optional PORT_NUMBER that defaults to 22.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMProcessTask extends IMBlockAction {
	/**
	 * Script file name, resolved under server.home/bin/adsf when the Windows command line is
	 * built.
	 */
	private static final String SCRIPTNAME 		= "processTask.vbs";
	/**
	 * Operation codes compared with the input's "operation" value; for any other code no command
	 * is selected and the readable label becomes "ERROR".
	 */
	private static final String TEST_PROCESS 	= "0"; 
	private static final String STOP_PROCESS 	= "1";
    
	@Override
	public void execute(HashMap input, Properties status ) {
		try {
			String operation			= (String)input.get("operation");
			String destinationDevice	= (String) input.get("destinationDevice"); 
			String processName			= (String)input.get("processName");
			String arguments			= null;
			String path					= null;
			
			if(input.get("arguments") != null) {
				arguments = (String)input.get("arguments");
			}
			if(input.get("path") != null) {
				path = (String)input.get("path");
			}
			Properties credentialDetails = new Properties();
			credentialDetails.setProperty("destinationDevice",destinationDevice);
			
			String operationReadable = this.getOperationReadable(operation);
			Properties credentials  = IMUtil.getCredentials(credentialDetails,false);
			
			// osName starts empty, so a remote device with no credential TYPE takes the
			// non-Windows branch.
			String osName = new String();
			if(credentials != null && credentials.get("TYPE") != null) {
				osName = (String) credentials.get("TYPE");
			}
			// For the local machine the JVM's os.name replaces the credential type, so a local
			// "Windows 10" selects the Windows branch whatever the stored type is.
			if(CommonUtil.isSameHost(destinationDevice))
			{
				osName = System.getProperty("os.name");
			}
			addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.process_on", new String[] {operationReadable, processName, destinationDevice}));
						
			if(osName.toLowerCase().contains("windows") ) {
                doWindowsProcessAction(credentials,destinationDevice,processName,arguments,path,operation,status);				
            }else {
				// When the type is neither Linux nor Unix (for example empty), credentials are
				// fetched again with credentialType "linux", and these replace the first set for
				// the SSH calls.
				if(!osName.equalsIgnoreCase("Linux") && !osName.equalsIgnoreCase("Unix")) {
					credentialDetails.setProperty("credentialType", "linux");
					credentials  = IMUtil.getCredentials(credentialDetails,false);
				}
				// Without a path, processes are matched by name only; with a path, each matching
				// pid's working directory must also contain it.
				if(path == null)
				{
					doLinuxProcessAction(credentials, destinationDevice, processName, arguments, path, operation, status);
				}
				else
				{
					linuxProcessCheckPath(credentials, destinationDevice, processName, path, operation, status);
				}
            }
		}catch(Exception ex) {
			status.put("status" , "false");
			logger.log(Level.INFO,"",ex);
			addExecutionAudit(3,rb.getString("ads.incident_workflow.error_occured")+": "+ex.getMessage());
		}
	}

	/**
	 * Both branches follow the same steps: list pids with pidof, run pwdx on each, and treat a pid
	 * as matching when the output contains path as a substring. Test returns at the first match;
	 * stop kills every match. The local branch reads "exitCode" and the first line of "messages",
	 * while the remote branch reads "executionStatus" and "outputMessage".
	 */
	private void linuxProcessCheckPath(Properties credentials, String destinationDevice, String processName, String path, String operation, Properties status) throws Exception{
		boolean isLocalHost = CommonUtil.isSameHost(destinationDevice);
		Integer exitCode = 0;
		HashMap resultMap = new HashMap();
		ArrayList<String> resultArr;
		String outputMessage;
		if(isLocalHost)
		{
			resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "pidof "+processName, "");
			exitCode = (Integer)resultMap.get("exitCode");
			// A nonzero pidof exit means no process has that name, which is handled by the else
			// branch below.
			if(exitCode == 0)
			{
				resultArr = (ArrayList)resultMap.get("messages");
				outputMessage = resultArr.get(0);
				// pidof prints all pids on one space-separated line, so "812 4031" leads to two
				// pwdx calls.
				String[] pidArr = outputMessage.split(" ");
				boolean processFound = false;
				boolean errorPresent = false;
				for (int i = 0; i < pidArr.length; i++) 
				{
					resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "pwdx " + pidArr[i], "");
					resultArr = (ArrayList) resultMap.get("messages");
					outputMessage = resultArr.get(0);
					// pwdx prints "pid: directory", so the substring check compares the path
					// against the working directory.
					if(outputMessage.contains(path))
					{
						processFound = true;
						if (operation.equals(TEST_PROCESS)) 
						{
							addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
							status.put("status" , "true");
							return;
						}
						resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "kill " + pidArr[i], "");
						exitCode = (Integer) resultMap.get("exitCode");
						// A failed kill sets status "false" and errorPresent, but the loop goes on
						// to the remaining pids.
						if (exitCode != 0) 
						{
							addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + (String) resultMap.get("outputMessage"));
							status.put("status", "false");
							errorPresent = true;
						}
						else
						{
							logger.log(Level.INFO, "Error in process task :: " + resultMap);
						}
					}
				}
				// No pid ran in the path. Status is "true" in both modes, and for a test
				// statusInternal "false" records "not running" apart from step failure.
				if(!processFound)
				{
					status.put("status", "true");
					if(operation.equals(TEST_PROCESS))
					{
						addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
						status.put("statusInternal", "false");
					}
					else if(operation.equals(STOP_PROCESS))
					{
						addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
					}
				}
				// The stopped message is written only when at least one pid matched and none of
				// its kills failed.
				if (processFound && !errorPresent) {
					addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
					status.put("status" , "true");
				}
			} 
			else 
			{
				if(operation.equals(TEST_PROCESS))
				{
					addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status", "true");
					status.put("statusInternal", "false");
				}
				else if(operation.equals(STOP_PROCESS))
				{
					addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status", "true");
				}
			}
		}
		else
		{
			// A PORT_NUMBER that is not an integer throws NumberFormatException, which ends in
			// execute's catch.
			Integer port = 22;

			if (credentials.get("PORT_NUMBER") != null) 
			{
				port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
			}
			String userName = (String) credentials.getProperty("USERNAME");
			String password = (String) credentials.getProperty("PASSWORD");
			// Only the process name is single-quoted for the remote shell; the pids passed to pwdx
			// and kill come from pidof's own output.
			resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "pidof " + quoteShellArg(processName), port);
			exitCode = (Integer) resultMap.get("executionStatus");
			if(exitCode == 0)
			{
				outputMessage = (String)resultMap.get("outputMessage");
				String[] pidArr = outputMessage.split(" ");
				boolean processFound = false;
				boolean errorPresent = false;
				for (int i = 0; i < pidArr.length; i++) 
				{
					resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "pwdx " + pidArr[i], port);
					outputMessage = (String) resultMap.get("outputMessage");
					if(outputMessage.contains(path))
					{
						processFound = true;
						if (operation.equals(TEST_PROCESS)) 
						{
							addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
							status.put("status" , "true");
							return;
						}
						resultMap = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, "kill " + pidArr[i], port);
						exitCode = (Integer) resultMap.get("executionStatus");
						if (exitCode != 0) 
						{
							addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + (String) resultMap.get("outputMessage"));
							status.put("status", "false");
							errorPresent = true;
						}
						else
						{
							logger.log(Level.INFO, "Error in process task :: " + resultMap);
						}
					}
				}
				if(!processFound)
				{
					status.put("status", "true");
					if(operation.equals(TEST_PROCESS))
					{
						addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
						status.put("statusInternal", "false");
					}
					else if(operation.equals(STOP_PROCESS))
					{
						addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
					}
				}
				if (processFound && !errorPresent) {
					addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
					status.put("status" , "true");
				}
			} 
			else 
			{
				if(operation.equals(TEST_PROCESS))
				{
					addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status", "true");
					status.put("statusInternal", "false");
				}
				else if(operation.equals(STOP_PROCESS))
				{
					addExecutionAudit(2, rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status", "true");
				}
			}
		}
	}
	
	/**
	 * Test maps to pidof and stop to pkill. command holds the raw name for local runs and
	 * remoteCommand the quoted name for SSH. An unknown operation leaves both empty.
	 */
	private void doLinuxProcessAction(Properties credentials, String destinationDevice, String processName, String arguments, String path, String operation, Properties status) throws Exception
	{
		String command = new String();
		String remoteCommand = new String();
		switch(operation)
		{
			case TEST_PROCESS:
				command = "pidof " + processName;
				remoteCommand = "pidof " + quoteShellArg(processName);
				break;
			case STOP_PROCESS:
				command = "pkill " + processName;
				remoteCommand = "pkill " + quoteShellArg(processName);
				break;
			default:
				break;
		}
		if(CommonUtil.isSameHost(destinationDevice))
		{
			HashMap resultMap = new HashMap();
			Integer exitCode = 0;
			// For a local stop, pidof runs first; if nothing is running, the step reports stopped
			// with status "true" and never calls pkill.
			if(operation.equals(STOP_PROCESS))
			{
				resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, "pidof "+processName, "");
				exitCode = (Integer)resultMap.get("exitCode");
				if(exitCode != 0)
				{
					addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
					status.put("status", "true");
					return;
				}
			}
			resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, command, "");
			exitCode = (Integer)resultMap.get("exitCode");
			ArrayList<String> resultArr = (ArrayList)resultMap.get("messages");
			// Exit 0 means pidof found the process or pkill signalled at least one.
			if(exitCode == 0)
			{
				if(operation.equals(TEST_PROCESS))
				{
					addExecutionAudit(2,rb.getString("ads.incident_workflow.process_running"));
				}
				else
				{
					addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
				}
				status.put("status", "true");
			}
			else
			{
				// A test that finds nothing is not a failure (status "true", statusInternal
				// "false"). A failed stop audits the exit code followed by the output lines.
				if(operation.equals(TEST_PROCESS))
				{
					addExecutionAudit(3,rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status", "true");
					status.put("statusInternal", "false");
				}
				else {
					status.put("status", "false");
					addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.error_code", new String[] {exitCode.toString()})+ ". "+resultArr.toString());
				}
			}
			return;
		}
		Integer port = 22;

		if (credentials.get("PORT_NUMBER") != null) {
			port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
		}
		String userName 		 = (String) credentials.getProperty("USERNAME");
		String password 		 = (String) credentials.getProperty("PASSWORD");
		HashMap result = SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, remoteCommand, port);
		int returnCode = (int) result.get("executionStatus");
		// Remote results follow the same mapping as local ones, using "executionStatus" as the
		// exit code.
		if (returnCode == 0) {
			if(operation.equals(TEST_PROCESS))
			{
				addExecutionAudit(2,rb.getString("ads.incident_workflow.process_running"));
			}
			else
			{
				addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
			}
			status.put("status","true");
		} 
		else {
			if(operation.equals(TEST_PROCESS))
			{
				addExecutionAudit(3,rb.getString("ads.incident_workflow.noactive_process"));
				status.put("status", "true");
				status.put("statusInternal", "false");
				return;
			}
			// errorMessage is preferred when non-empty, with outputMessage as the fallback. The
			// audit shows the error text only in the first case and otherwise reports that no
			// active process was found.
			String errorMessage = new String();
			if(result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0) {
				errorMessage = (String)result.get("errorMessage");
			}else{
				errorMessage = (String)result.get("outputMessage");
			}
			if(result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0) {
				addExecutionAudit(3,rb.getString("ads.incident_workflow.error_occured")+ ". "+ errorMessage );
			}else {
				addExecutionAudit(3,rb.getString("ads.incident_workflow.noactive_process"));
			}
			status.put("status", "false");
			// When the credentials carry isCommonCred false, the common linux credentials (second
			// argument true) are fetched and the whole action recurses with them if they have a
			// non-empty USERNAME. The recursive call's status replaces the "false" set just above.
			if(credentials.get("isCommonCred") != null && (!(Boolean)credentials.get("isCommonCred"))){
				addExecutionAudit(2,rb.getString("ads.incident_workflow.executing_with_common_cred"));
				Properties credentialDetails = new Properties();
				credentialDetails.setProperty("credentialType", "linux");
				credentials  = IMUtil.getCredentials(credentialDetails,true);
				if( credentials.get("USERNAME") != null && ((String)credentials.get("USERNAME")).length() != 0) {
					this.doLinuxProcessAction(credentials,destinationDevice,processName,arguments, path, operation, status);	
				}else{
					addExecutionAudit(3 , rb.getString("ads.incident_workflow.no_common_cred"));
				}
			}
		}
		
	}

	/**
	 * Builds a cscript command of named "/key:value" switches, each wrapped in double quotes. The
	 * password is not placed on the command line: "/runtimePassword" is added and the password is
	 * passed through runtimeInputs. The script's output is then read as "Process_Count:N" in the
	 * first line and "Terminated_Count:N" in the last.
	 */
	private void doWindowsProcessAction(Properties credentials,String destinationDevice,String processName, String arguments, String path, String operation,Properties status) {
		StringBuilder command = new StringBuilder();
		command.append("\"" + System.getProperty("server.home") + File.separator + "bin" + File.separator +  "adsf" + File.separator + SCRIPTNAME + "\"");
		command.append(" \"//Nologo\"");
		command.append(" \"/deviceName:"+stripQuotes(destinationDevice)+"\"");
		
		// Only the executable name after the last backslash, or else the last slash, is sent, so
		// C:\apps\svc.exe becomes svc.exe.
		if(processName.contains("\\")){
			processName = processName.substring(processName.lastIndexOf("\\")+1);
		}else if(processName.contains("/")){
			processName = processName.substring(processName.lastIndexOf("/")+1);
		}
		
		ArrayList<String> runtimeInputs = new ArrayList<String>();
		// Without a USERNAME, placeholder no_login values are sent and an audit entry notes that
		// the step tries anyway.
		if(credentials!=null && !credentials.isEmpty() && credentials.get("USERNAME")!= null) {
			command.append(" \"/userName:"+credentials.getProperty("USERNAME")+"\"");
			String password = credentials.getProperty("PASSWORD");
			if(password != null && password.length() > 0) {
				command.append(" \"/runtimePassword\"");
				runtimeInputs.add(password);
			}
		}else{
			command.append(" \"/userName:no_login\"");
			command.append(" \"/password:no_login\"");
			addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
		}
		
		if(arguments!= null && arguments.length()>0) {
			command.append(" \"/arguments:"+stripQuotes(arguments)+"\"");
			command.append(" \"/matchArgs:true\"");
		}else {
			command.append(" \"/matchArgs:false\"");
		}
		
		if(path != null && path.length()>0) {
			command.append(" \"/path:"+stripQuotes(path)+"\"");
			command.append(" \"/matchPath:true\"");
		}else {
			command.append(" \"/matchPath:false\"");
		}
		
		command.append(" \"/processName:"+stripQuotes(processName)+"\"");
		command.append(" \"/operation:"+stripQuotes(operation)+"\"");
		
		ArrayList resultArr =  ProcessUtil.executeAndGetOutput(false, "cscript", command.toString(), runtimeInputs);
		String resultStr = resultArr.toString();
		// Any line with "Error #", other than one with "Error #  NO INSTANCE" (two spaces), ends
		// the step with status "false" and that line audited. The check on the joined list only
		// decides whether to scan the lines at all.
		if(resultStr.indexOf("Error #") != -1 && resultStr.indexOf("Error #  NO INSTANCE") == -1)
		{
			for(int i=0; i<resultArr.size(); i++ )
			{
				String result = (String)resultArr.get(i);
				if(result.indexOf("Error #") != -1 && result.indexOf("Error #  NO INSTANCE") == -1)
				{
					status.put("status", "false");
					addExecutionAudit(3,result);
					return;
				}
			}
		}
		// The count comes from the first output line; a missing line or a line without the pattern
		// yields 0.
		int count = getCount(resultArr, 0, "Process_Count");
		
		switch(operation) {
			
			case TEST_PROCESS:
				if(count == 0) {
					addExecutionAudit(3,rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status", "true");
					status.put("statusInternal", "false");
				}else{
					addExecutionAudit(2,rb.getString("ads.incident_workflow.process_running"));
					status.put("status", "true");
					status.put("statusInternal", "true");
				}
				break;
			case STOP_PROCESS:
				// For a stop, finding no instances sets status "false", whereas a test that finds
				// none keeps status "true".
				if(count == 0) {
					addExecutionAudit(3,rb.getString("ads.incident_workflow.noactive_process"));
					status.put("status","false");
				}else{
					// The terminated count is read from the last line. For example,
					// Process_Count:3 with Terminated_Count:2 audits every line between the first
					// and last as an error, yet status stays "true".
					int termCount = getCount(resultArr , resultArr.size()-1 , "Terminated_Count");
					if(termCount == count) {
						addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
						status.put("status" , "true");
					}else {
						for(int i=1;i<resultArr.size()-1;i++) {
							addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+". "+(String)resultArr.get(i) );
						}
						status.put("status", "true");
					}
				}
				break;
		}		
	}	
	
	/**
	 * Applies the regex type + ":(\d+)" to the element at index and returns the first match as an
	 * int, so "Process_Count:4" gives 4. An index past the end or no match returns 0.
	 */
	protected int getCount(ArrayList resultArr, int index, String type) {
		if(resultArr.size() > index) {
			Matcher m = Pattern.compile(type+":([\\d]+)").matcher((String)resultArr.get(index));  
			if(m.find()) {
				return Integer.parseInt(m.group(1));
			}
		}
		return 0;
	}
 	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so it's becomes 'it'\''s'; null becomes ''.
	 */
	private static String quoteShellArg(String value) {
		if (value == null) {
			return "''";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

	// cscript cannot pass a double quote inside a quoted argument, so keep each value within its own quotes
	private static String stripQuotes(String value) {
		// String.valueOf makes a null value the text "null" rather than throwing.
		return String.valueOf(value).replace("\"", "");
	}

	/**
	 * Maps the operation code to the localized label used in the first audit entry. A null code
	 * makes the switch throw NullPointerException, which execute catches.
	 */
	private String getOperationReadable(String operationCode){
		switch(operationCode) {
			case TEST_PROCESS:
				return rb.getString("ads.incident_workflow.testing");
			case STOP_PROCESS:
			 	return rb.getString("ads.incident_workflow.stopping");
			default:
				return "ERROR";
		}
	
	}
	
}
