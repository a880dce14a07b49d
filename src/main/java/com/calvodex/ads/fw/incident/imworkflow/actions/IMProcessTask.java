/*
 * Tests whether a named process is running on a remote device, or stops it, and records the result
 * in the caller's status properties and in the execution audit. execute looks up the device's
 * credentials and uses their TYPE to choose a path. The Windows path runs a local script through
 * cscript and reads process counts from its output lines. The Linux path runs pidof, and kill when
 * stopping, over SSH and judges the result by the exit code. "status" tells whether the action
 * succeeded, and a test that finds no process also sets "statusInternal" to false.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMProcessTask extends IMBlockAction {

	private static final String SCRIPTNAME = "processTask.vbs";
	/**
	 * Operation codes read from the input's "operation" entry; the Windows script receives the
	 * same code unchanged.
	 */
	private static final String TEST_PROCESS = "0";
	private static final String STOP_PROCESS = "1";



	public IMProcessTask(){
	}

	@Override
	public void execute(HashMap input,Properties status) {
		try{
			String operation = (String) input.get("operation");
			String destinationDevice = (String) input.get("destinationDevice");
			String processName = (String) input.get("processName");
			String arguments = null;
			String path	= null;
			if (input.get("arguments") != null) {
				arguments = (String) input.get("arguments");
			}
			if (input.get("path") != null) {
				path = (String) input.get("path");
			}
			Properties credentialDetails = new Properties();
			credentialDetails.setProperty("destinationDevice", destinationDevice);
			String operationReadable = getOperationReadable(operation);
			Properties credentials = IMUtil.getCredentials(credentialDetails, false);
			// Starts empty so that missing credentials or a missing TYPE fall through to the Linux
			// branch.
			String osName = new String();
			if (credentials != null && credentials.get("TYPE") != null) {
				osName = (String) credentials.get("TYPE");
			}

			addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.process_on", new String [] {operationReadable, processName, destinationDevice}));
			if (osName.equalsIgnoreCase("windows")) {
				doWindowsProcessAction	(credentials, destinationDevice, processName, arguments, path, operation, status);
			}
			else {
				// Any other type, including an empty one, triggers a second lookup of linux-type
				// credentials before the SSH attempt.
				if (!osName.equalsIgnoreCase("Linux") && !osName.equalsIgnoreCase("Unix")) {
					credentialDetails.setProperty("credentialType", "linux");
					credentials = IMUtil.getCredentials(credentialDetails, false);
				}
				doLinuxProcessAction(credentials, destinationDevice, processName, arguments, path, operation, status);
			}

		}catch(Exception ex){
			status.put("status", "false");
			ex.printStackTrace();
			addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+": "+ex.getMessage());
			logger.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
		}
	}

	private void doLinuxProcessAction(Properties credentials, String destinationDevice, String processName, String arguments, String path, String operation, Properties status) throws Exception{

		// SSH defaults to port 22 unless the credentials carry a PORT_NUMBER string.
		Integer port = 22;
		if (credentials.get("PORT_NUMBER") != null) {
			port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
		}
		String userName = credentials.getProperty("USERNAME");
		String password = credentials.getProperty("PASSWORD");
		String command = new String();

		switch (operation) {
		case TEST_PROCESS:
			command = "pidof " + shellQuote(processName);
			break;
		case STOP_PROCESS:
			// Because of &&, kill runs only when pidof matched something, so a non-zero exit
			// covers both "nothing to stop" and a failed kill.
			command = "pids=$(pidof " + shellQuote(processName) + ") && kill $pids";
			break;

		default:
			break;
		}
		HashMap result =  SSHHandler.executeCommandGetOutput(destinationDevice, userName, password, command, port);
		int returnCode = (int) result.get("executionStatus");
		// Exit code 0 means pidof found a match, or kill signalled the processes that pidof found.
		if (returnCode == 0) { // pid is present
			if (operation.equals(TEST_PROCESS)) {
				addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
			}
			else {
				addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
			}
			status.put("status", "true");
			return;
		}
		else {
			// For a test, finding no process is a valid result: the action succeeds, and
			// statusInternal records the negative answer.
			if (operation.equals(TEST_PROCESS)) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
				status.put("status", "true");
				status.put("statusInternal", "false");
				return;
			}
			String errorMessage = new String();
			// Prefers a non-empty errorMessage from the SSH result over the command's normal
			// output.
			if (result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0) {
				errorMessage = (String) result.get("errorMessage");
			}
			else {
				errorMessage = (String) result.get("outputMessage");

			}
			if (result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + errorMessage);
			}
			else {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
			}
			status.put("status", "false");
			// When the device-specific credentials are explicitly marked as not common, the action
			// is retried once with the common linux credentials. That retry uses the same
			// operation and status.
			if (credentials.get("isCommonCred") !=null && !(boolean) credentials.get("isCommonCred")) {
				addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
				Properties credentialDetails = new Properties();
				credentialDetails.setProperty("credentialType", "linux");
				credentials = IMUtil.getCredentials(credentialDetails, true);
				// The retry runs only when the common credentials have a non-empty user name.
				if (credentials.get("USERNAME") != null && ((String) credentials.get("USERNAME")).length() != 0) {
					doLinuxProcessAction(credentials, destinationDevice, processName, arguments, path, operation, status);
				}
				else {
					addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
				}
			}
		}

	}

	// Wraps a value in single quotes so the remote shell treats it as one literal argument
	private static String shellQuote(String value) {
		// Closes the quote, adds an escaped quote and reopens it, e.g. O'Brien becomes
		// 'O'\''Brien'; a null value becomes the literal text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// cscript cannot pass a double quote inside a quoted argument, so keep each value within its own quotes
	static String stripQuotes(String value) {
		// For example, a "b" becomes a b, so the value can be wrapped in one pair of quotes
		// without breaking the switch.
		return String.valueOf(value).replace("\"", "");
	}

	private void doWindowsProcessAction(Properties credentials, String destinationDevice, String processName, String arguments, String path, String operation, Properties status) {

		StringBuilder command = new StringBuilder();
		// Each switch is wrapped in its own double quotes, so spaces in the server path or in
		// values stay inside one argument.
		command.append("\""+System.getProperty("server.home")+File.separator+"bin"+File.separator+"adsf"+File.separator+SCRIPTNAME+"\"");
		command.append(" \"//Nologo\"");
		command.append(" \"/deviceName:"+stripQuotes(destinationDevice)+"\"");
		// Keeps only the last path segment, e.g. C:\Tools\app.exe becomes app.exe; a full path
		// belongs in the path input.
		if (processName.contains("\\")) {
			processName = processName.substring(processName.lastIndexOf("\\")+1);
		}
		else if (processName.contains("/")) {
			processName = processName.substring(processName.lastIndexOf("/")+1);
		}

		// Values in this list are passed to the script's input; the /runtimePassword switch tells
		// the script to read the password there.
		ArrayList<String> runtimeInputs = new ArrayList<String>();
		if(credentials!=null && !credentials.isEmpty() && credentials.get("USERNAME") != null){
			// The user name is not passed through stripQuotes, so a double quote in it breaks the
			// argument quoting. The password goes to the script's input, not its command line.
			command.append(" \"/userName:"+credentials.getProperty("USERNAME")+"\"");
			String password = credentials.getProperty("PASSWORD");
			if (password != null && password.length() > 0) {
				command.append(" \"/runtimePassword\"");
				runtimeInputs.add(password);
			}
		}
		else {
			// Without usable credentials the script still runs, with placeholder login values.
			command.append(" \"/userName:"+"no_login"+"\"");
			command.append(" \"/password:"+"no_login"+"\"");
			addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
		}

		if (arguments != null && arguments.length() > 0) {
			command.append(" \"/arguments:"+stripQuotes(arguments)+"\"");
			command.append(" \"/matchArgs:"+"true"+"\"");
		}
		else {
			command.append(" \"/matchArgs:"+"false"+"\"");
		}
		if (path != null && path.length() > 0) {
			command.append(" \"/path:"+stripQuotes(path)+"\"");
			command.append(" \"/matchPath:"+"true"+"\"");
		}
		else {
			command.append(" \"/matchPath:"+"false"+"\"");
		}
		command.append(" \"/processName:"+stripQuotes(processName)+"\"");
		command.append(" \"/operation:"+stripQuotes(operation)+"\"");
		// Each element of the result list is one output line of the script.
		ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString(), runtimeInputs);
		String resultStr = resultArr.toString();
		// A NO INSTANCE error means no process matched, so it is left for the count check. The
		// joined text is scanned first, and then the first line with any other error is audited,
		// which fails the action.
		if(resultStr.indexOf("Error #")!=-1 && resultStr.indexOf("Error #  NO INSTANCE") == -1){
			for(int i=0;i<resultArr.size();i++){
				String result = (String)resultArr.get(i);
				if(result.indexOf("Error #")!=-1 && result.indexOf("Error #  NO INSTANCE") == -1){
					status.put("status", "false");
					addExecutionAudit(3, result);
					return;
				}
			}
		}

		// The first output line is expected to carry Process_Count:N.
		int count = getCount(resultArr, 0, "Process_Count");

		switch (operation) {
		case TEST_PROCESS:
			if (count == 0) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
				status.put("status", "true");
				status.put("statusInternal", "false");
			}
			else {
				addExecutionAudit(2, rb.getString("ads.incident_workflow.process_running"));
				status.put("status", "true");
				status.put("statusInternal", "true");
			}
			break;
		case STOP_PROCESS:
			if (count == 0) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.noactive_process"));
				status.put("status", "false");
			}
			else {
				// The last line carries Terminated_Count:N. For example, if 3 processes are found
				// but 2 are terminated, the lines in between are audited as errors, yet status is
				// still true.
				int termCount = getCount(resultArr, resultArr.size()-1, "Terminated_Count");
				if (termCount == count) {
					addExecutionAudit(2, rb.getString("ads.incident_workflow.process_stopped"));
					status.put("status", "true");
				}
				else {
					for (int i=1;i<resultArr.size()-1;i++) {
						addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + (String) resultArr.get(i));
					}
					status.put("status", "true");
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the number after "type:" in the line at index, e.g. "Process_Count:4" gives 4, and
	 * returns 0 when there is no such line or no match.
	 */
	protected int getCount(ArrayList resultArr, int index, String type) {
		if (resultArr.size()> index) {
			Matcher m = Pattern.compile(type+":([\\d]+)").matcher((String)resultArr.get(index));
			if (m.find()) {
				return (Integer.parseInt(m.group(1)));
			}
		}
		return 0;

	}


	/**
	 * Maps "0" and "1" to localized verbs for the audit message; any other code gives ERROR.
	 */
	private String getOperationReadable(String operationCode) {
		switch (operationCode) {
		case TEST_PROCESS:
			return rb.getString("ads.incident_workflow.testing");
		case STOP_PROCESS:
			return rb.getString("ads.incident_workflow.stopping");
		default:
			return "ERROR";
		}
	}

}
