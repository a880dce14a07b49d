/*
 * Disables USB on a remote machine by running a VBScript through cscript, passing the device name
 * and, when found, stored Windows credentials. execute builds the quoted command line and audits
 * progress. processOutput then reads the script's output lines and sets "status" to "true" or
 * "false", with a matching audit entry.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMDisableUSBDevice extends IMBlockAction {
	private static final String SCRIPTNAME = "blockUSB.vbs";

	public void execute(HashMap input, Properties status) {
		try {
			String destinationDevice = (String) input.get("destinationDevice");
			// Every argument is wrapped in double quotes, so a device name that holds one is
			// rejected before any credentials are fetched.
			if (destinationDevice != null && destinationDevice.indexOf('"') != -1) {
				status.put("status", "false");
				addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured"));
				return;
			}
			Properties credentialDetails = new Properties();
			credentialDetails.setProperty("credentialType", "windows");
			credentialDetails.setProperty("destinationDevice", destinationDevice);
			if (input.get("domainName") != null) {
				credentialDetails.setProperty("domainName", (String) input.get("domainName"));
			}
			Properties credentials = IMUtil.getCredentials(credentialDetails, false);
			ArrayList<String> runtimeInputs = new ArrayList<String>();
			StringBuilder command = new StringBuilder();
			command.append("\"" + System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + SCRIPTNAME + "\"");
			command.append(" \"//Nologo\"");
			command.append(" \"/deviceName:" + destinationDevice + "\"");

			// Without usable credentials the script still runs with no_login placeholders, and a
			// status-2 note records the attempt.
			if (credentials == null || credentials.isEmpty() || credentials.get("USERNAME") == null) {
				command.append(" \"/userName:no_login\"");
				command.append(" \"/password:no_login\"");
				addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
			}
			else {
				command.append(" \"/userName:" + credentials.getProperty("USERNAME") + "\"");
				String password = credentials.getProperty("PASSWORD");
				// The password never goes on the command line; only the /runtimePassword flag is
				// added, and the password travels in runtimeInputs. An empty password adds
				// neither.
				if (password != null && password.length() > 0) {
					command.append(" \"/runtimePassword\"");
					runtimeInputs.add(password);
				}
			}
			addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.disable_usb_on", new String[] { destinationDevice }));
			ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString(), runtimeInputs);

			processOutput(resultArr, status);
		}
		catch (Exception ex) {
			status.put("status", "false");
			addExecutionAudit(3, ex.toString());
			ex.printStackTrace();
		}
	}

	protected void processOutput(ArrayList resultArr, Properties status) {
		Matcher m;
		// Scans the joined output first: a line containing "Error #", other than the "Error #  NO
		// INSTANCE" form, fails the block, and the first such line becomes the audit message.
		String resultStr = resultArr.toString();
		if (resultStr.indexOf("Error #") != -1 && resultStr.indexOf("Error #  NO INSTANCE") == -1) {
			String result = new String();
			for (int i = 0; i < resultArr.size(); i++) {
				result = (String) resultArr.get(i);
				if (result.indexOf("Error #") != -1 && result.indexOf("Error #  NO INSTANCE") == -1) {
					status.put("status", "false");
					addExecutionAudit(3, result);
					return;
				}
			}
		}
		else if (resultArr != null && resultArr.size() != 0 && ((String) resultArr.get(0)).startsWith("Block_USB:")) {

			// Example: "Block_USB: Ret Code:0 - Done" gives code 0 and success; "Block_USB: Ret
			// Code:5 - Access denied" fails with "Access denied" appended. A first line starting
			// with Block_USB: that does not match leaves status unset.
			Pattern p = Pattern.compile(": Ret Code:([\\d]+) - (.*)");
			m = p.matcher((String) resultArr.get(0));
			if (m.find()) {
				if (Integer.parseInt(m.group(1)) == 0) {
					addExecutionAudit(2, rb.getString("ads.incident_workflow.disable_usb"));
					status.put("status", "true");
				}
				else {
					addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + m.group(2));
					status.put("status", "false");
				}
			}
		}
		else {
			status.put("status", "false");
			addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured"));
		}

	}
}
