/*
 * Starts a command on a remote device as a workflow step. execute fetches stored credentials for
 * the device and picks a path from their TYPE. Windows goes through a WMI helper with a VBScript.
 * Anything else goes over SSH, after Linux-type credentials are fetched again whenever TYPE is
 * neither Linux nor Unix. Each path sets "status" and writes audit rows, and the SSH path can
 * retry with common Linux credentials after a failure.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.WMIUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMCreateProcess extends IMBlockAction {
	private static final String SCRIPTNAME = "createProcess.vbs";

	public void execute(HashMap input, Properties status) {
		try {
			String operation = (String) input.get("operation");
			String destinationDevice = (String) input.get("destinationDevice");
			String processCmd = (String) input.get("processCmd");
			String startDir = (String) input.get("startDir");
			Properties credentialDetails = new Properties();
			credentialDetails.setProperty("destinationDevice", destinationDevice);
			Properties credentials = IMUtil.getCredentials(credentialDetails, false);
			addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.process_on", new String[] { rb.getString("ads.incident_workflow.starting"), processCmd, destinationDevice }));
			// An empty start directory becomes null, so the helpers get no directory rather than
			// an empty one.
			if (startDir.length() == 0) {
				startDir = null;
			}
			// A missing TYPE leaves this empty, which sends the block down the SSH path.
			String osName2 = new String();
			if (credentials != null && (credentials.get("TYPE") != null)) {
				osName2 = (String) credentials.get("TYPE");
			}
			if (osName2.equalsIgnoreCase("windows")) {
				createWindowsProcess(credentials, destinationDevice, processCmd, startDir, status);
			}
			else {
				if (!(osName2.equalsIgnoreCase("Linux")) && !(osName2.equalsIgnoreCase("Unix"))) {
					credentialDetails.setProperty("credentialType", "linux");
					credentials = IMUtil.getCredentials(credentialDetails, false);
				}
				createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
			}
		}
		catch (Exception ex) {
			status.put("status", "false");
			addExecutionAudit(3, ex.getMessage());
			logger.log(Level.INFO, "Exception Occurred :: " + ex.toString());
		}
	}

	private void createLinuxProcess(Properties credentials, String destinationDevice, String processCmd, String startDir, Properties status) throws Exception {
		String command = processCmd;
		// nohup is prefixed unless it is already there, so the started process ignores the hangup
		// sent when the SSH session closes.
		if (!processCmd.startsWith("nohup")) {
			command = "nohup " + processCmd;
		}
		// The port is 22 unless the credentials carry PORT_NUMBER; that value is parsed, and a
		// non-numeric one throws into execute's catch.
		Integer port = 22;
		if ((credentials.get("PORT_NUMBER")) != null) {
			port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
		}
		String userName = credentials.getProperty("USERNAME");
		String password = credentials.getProperty("PASSWORD");
		HashMap result = SSHHandler.changeDirExecuteCommand(destinationDevice, userName, password, command, port, startDir);

		int returnCode = (Integer) result.get("executionStatus");
		if (returnCode == 0) {
			addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
			status.put("status", "true");
		}
		else {
			String errorMessage = new String();
			if (result.get("errorMessage") != null && result.get("errorMessage").toString().length() != 0) {
				errorMessage = (String) result.get("errorMessage");
				// A timed-out SSH session counts as a started process, not as a failure.
				if (errorMessage.equalsIgnoreCase("SSH session timed out")) {
					addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
					status.put("status", "true");
					return;
				}
			}
			else {
				// With no error message, the command output is audited instead.
				errorMessage = (String) result.get("output");
			}
			addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + errorMessage);
			status.put("status", "false");
			// When device-specific credentials failed, status is already "false". Common Linux
			// credentials are then fetched and the method calls itself with them, which can
			// overwrite status with "true".
			if ((credentials.get("isCommonCred") != null) && !(Boolean) credentials.get("isCommonCred")) {
				addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
				Properties credentialDetails = new Properties();
				credentialDetails.setProperty("credentialType", "linux");

				credentials = IMUtil.getCredentials(credentialDetails, true);
				if (credentials.get("USERNAME") == null || ((String) credentials.get("USERNAME")).length() == 0) {
					addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
				}
				else {
					createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
				}
			}
		}
	}

	private void createWindowsProcess(Properties credentials, String destinationDevice, String processCmd, String startDir, Properties status) throws Exception {
		HashMap resultMap = WMIUtil.createNewProcess(SCRIPTNAME, credentials, destinationDevice, processCmd, startDir);
		boolean isExecuted = (Boolean) resultMap.get("status");
		if (isExecuted) {
			status.put("status", "true");
			addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
		}
		else {
			status.put("status", "false");
			String errorMessage = rb.getString("ads.incident_workflow.error_occured");
			// statusMessage from the WMI helper is a resource key; it is resolved through the
			// bundle and appended to the generic error text.
			if (resultMap.get("statusMessage") != null) {
				errorMessage = errorMessage + " " + rb.getString((String) resultMap.get("statusMessage"));
			}
			addExecutionAudit(3, errorMessage);
		}
	}
}
