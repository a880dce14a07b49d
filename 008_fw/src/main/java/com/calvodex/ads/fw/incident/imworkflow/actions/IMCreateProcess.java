/*
 * Starts a command on a target host as a workflow block. It chooses a Windows or a Unix path from
 * the stored credential TYPE, or from os.name for the local host. The Windows path passes the
 * command and the createProcess.vbs script to WMIUtil. The other path adds nohup and runs the
 * command locally through ProcessUtil or remotely over SSH in startDir. Each path sets the status
 * property and writes audits, and a failed SSH run with device credentials is retried with shared
 * linux credentials.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.SSHHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WMIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMCreateProcess extends IMBlockAction {
    /**
     * Script name passed to WMIUtil on the Windows path.
     */
    private static final String SCRIPTNAME = "createProcess.vbs";
    @Override
    public void execute(HashMap input, Properties status) {
        try {
                    String destinationDevice = (String) input.get("destinationDevice");
		    String operation = (String) input.get("operation");
		    String processCmd = (String)input.get("processCmd");
                    String startDir = (String) input.get("startDir");
                    Properties credentialDetails = new Properties();
                    credentialDetails.setProperty("destinationDevice",destinationDevice);
                    // Credentials are fetched by device only; their TYPE decides the OS branch
                    // below.
                    Properties credentials = IMUtil.getCredentials(credentialDetails, false);
                    addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow.process_on",new String[] {rb.getString("ads.incident_workflow.starting"),processCmd,destinationDevice}));
                    // An empty start directory becomes null; a null startDir input throws here and
                    // is reported by the catch.
                    startDir = startDir.length() == 0 ? null : startDir;
		    String osName = new String();
                    if (credentials!=null && credentials.get("TYPE") != null) {
			osName = (String) credentials.get("TYPE");
		    }
		    // For the local host the JVM's os.name replaces the stored TYPE.
		    if (CommonUtil.isSameHost(destinationDevice)) {
			osName = System.getProperty("os.name");
		    }
		    // Any name containing windows, ignoring case, takes the WMI path; everything else,
		    // including an empty name, takes the Unix path.
		    if (osName.toLowerCase().contains("windows")) {
			createWindowsProcess(credentials, destinationDevice, processCmd, startDir, status);
		    } else {
                        // When the name is neither Linux nor Unix, for example empty because no
                        // TYPE was stored, credentials are fetched again with credentialType
                        // linux.
                        if(!osName.equalsIgnoreCase("Linux") && !osName.equalsIgnoreCase("Unix"))
                        {
                            credentialDetails.setProperty("credentialType","linux");
                            credentials =  IMUtil.getCredentials(credentialDetails, false);
                        }
			createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);
		    }
            }
	    catch(Exception ex)
	    {   status.put("status", "false");
	        addExecutionAudit(3,ex.getMessage());
	        logger.log(Level.INFO, "", ex);
	    }
            
    }
    private void createLinuxProcess(Properties credentials, String destinationDevice, String processCmd, String startDir, Properties status) throws Exception
    {
	String command = processCmd;
	// nohup is added unless already present so the command survives the end of the session; for
	// example, ./run.sh becomes nohup ./run.sh.
	if (!processCmd.startsWith("nohup")) {
	    command = "nohup " + processCmd;
	}
	if (CommonUtil.isSameHost(destinationDevice)) {
            // Local run: exit code 0 means started; any other code is audited together with the
            // collected messages.
            HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(false, command,"");
	    Integer exitCode = (Integer) resultMap.get("exitCode");
            ArrayList<String> resultArr = (ArrayList<String>) resultMap.get("messages");
            if (exitCode==0) {
	       addExecutionAudit(2,rb.getString("ads.incident_workflow.process_started"));
	       status.put("status", "true");
	    } else {
               status.put("status", "false");
	       addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code",new String[] {exitCode.toString()})+". "+resultArr.toString()); 
	    }
	}else {
	    // The SSH port defaults to 22 unless the credentials carry PORT_NUMBER, which must parse
	    // as an integer.
	    Integer port = 22;
            if (credentials.get("PORT_NUMBER") != null) {
                port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
            }
	    String userName = credentials.getProperty("USERNAME");
            String password = credentials.getProperty("PASSWORD");
            HashMap result = SSHHandler.changeDirExecuteCommand(destinationDevice, userName, password, command, port,startDir);
            int returnCode = (Integer)result.get("executionStatus");
            if (returnCode == 0) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
                status.put("status", "true");
            } else {
		String errorMessage = new String();
		// sometimes we wont get an error message from ssh, then we set the output as error message
		if (result.get("errorMessage") == null || result.get("errorMessage").toString().length() == 0) {
		    errorMessage = (String) result.get("output");
		} else {
                    errorMessage = (String) result.get("errorMessage");
                    // A session timeout is reported as success, since the command started with
                    // nohup may still be running.
                    if (errorMessage.equalsIgnoreCase("SSH session timed out")) {
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.process_started"));
                        status.put("status", "true");
                        return;
                    } 
	        }
		// The error text is used as a key into the bundle.
		addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ". " + rb.getString(errorMessage));
                status.put("status", "false");
                // Only credentials marked as not common trigger a retry with the shared linux
                // credentials, fetched with true; the retry then writes its own status over the
                // false set above.
                if (credentials.get("isCommonCred") != null && !(boolean) credentials.get("isCommonCred")){
                    addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
                    Properties credentialDetails = new Properties();
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, true);
                    // The retry runs only when a non-empty USERNAME comes back; otherwise an audit
                    // says no common credential exists.
                    if (credentials.get("USERNAME") != null && ((String) credentials.get("USERNAME")).length() != 0) {
                        createLinuxProcess(credentials, destinationDevice, processCmd, startDir, status);

                    } else {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
		    }
		}
	   }
	}
    }
    private void createWindowsProcess(Properties credentials, String destinationDevice, String processCmd, String startDir, Properties status) throws Exception
    {
	// WMIUtil returns a map whose boolean status decides success; statusMessage, when present, is
	// looked up in the bundle and added to the error audit.
	HashMap resultMap = WMIUtil.createNewProcess(SCRIPTNAME, credentials, destinationDevice, processCmd, startDir);
	boolean isExecuted = (boolean) resultMap.get("status");
	if (isExecuted)
	{   status.put("status", "true");
	    addExecutionAudit(2,rb.getString("ads.incident_workflow.process_started"));           
	}
	else
	{   
	   status.put("status", "false");	    
	   String errorMessage = rb.getString("ads.incident_workflow.error_occured");
	   if (resultMap.get("statusMessage")!=null)
	   {
	       errorMessage = errorMessage + " " + rb.getString((String)resultMap.get("statusMessage"));
	   }
	   addExecutionAudit(3, errorMessage);
	}
    }
}
