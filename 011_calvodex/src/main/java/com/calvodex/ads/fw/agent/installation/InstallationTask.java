/*
 * Installs the agent on one workstation and returns a status map. It first runs the pre-action
 * tasks, then installs through an SSH session on Mac or through WindowsHandler.installMsi on
 * Windows. Only a status code of 16 counts as success, and only success runs the post-action tasks
 * and an optional restart. The finally block stores the map under "install" on every exit path,
 * including early returns and swallowed exceptions.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstallationTask extends AgentTask{
	public InstallationTask(Properties workstationProp,Properties agentProperties){
		super(workstationProp, agentProperties);
	}
		
	@Override
	public Hashtable execute(){
		Logger logger = Logger.getLogger("ADSAgentInstall");
		logger.log(Level.INFO,"Installation started in : "+machineName);
		Hashtable<String, Object> returnStatusProp = new Hashtable<String, Object>();		
		// This default stays when pre-actions fail or an exception is thrown, so those paths
		// report 5.
		returnStatusProp.put("EXECUTION_STATUS", 5);
		try {
			boolean preActionExecutionStatus = executePreActionTasks(returnStatusProp);
			if(!preActionExecutionStatus) {
				logger.log(Level.INFO,"PreAction failed in "+machineName+" and further operations are cancelled.");
				return returnStatusProp;
			}
			String agentInstallCommand="";
			// 19 is kept when the OS is neither Mac nor Windows, so that case goes to the failure
			// branch and is reported as INSTALLATION_STATUS 19.
			int installationStatus = 19;
			if(isMac()){
				getMsiParametersAsString(additionalParameters);
				agentInstallCommand="";
				SSHConnectionProvider sshConnectionProvider=createSession();
				installationStatus=sshConnectionProvider.executeCommand(agentInstallCommand).getExecutionStatusCode();
				destroySession(sshConnectionProvider);		
			}
			else if(InstallationUtil.isWindows(os)){
				if(!isAgentInstalled()){
					// With no caller-supplied parameters, the map passed to installMsi holds only
					// the installation file location from the agent properties.
					if(additionalParameters==null){
						additionalParameters = new HashMap();
						additionalParameters.put("INSTALLATION_FILE_LOCATION",agentProperties.get("INSTALLATION_FILE_LOCATION"));
					}	
					// A missing or non-numeric AGENT_ID throws NumberFormatException here, which
					// is caught below and leaves EXECUTION_STATUS at 5.
					JSONObject installationResponse=WindowsHandler.installMsi(Long.valueOf(Long.parseLong(agentProperties.getProperty("AGENT_ID"))), machineName, userName, password, additionalParameters,true);
					returnStatusProp.put("EXECUTION_TRACERT", installationResponse);					
					installationStatus=installationResponse.getInt("EXECUTION_STATUS");
				}
				else{
					// An agent that is already installed yields 18, which is not 16, so it is
					// reported through the failure branch.
					installationStatus=18;
				}	
			}
			if(installationStatus!=16){
				logger.log(Level.INFO,"Installation failed in "+machineName);
				returnStatusProp.put("INSTALLATION_STATUS", installationStatus);
				returnStatusProp.put("EXECUTION_STATUS", 5);
			}
			else{
				logger.log(Level.INFO,"Installation successful in "+machineName);
				returnStatusProp.put("INSTALLATION_STATUS", 4);
				returnStatusProp.put("EXECUTION_STATUS", 4);
				// The map is passed to the post-action tasks, so they can add their own entries
				// before it is stored.
				boolean postActionExecutionStatus = executePostActionTasks(returnStatusProp);
				if(!postActionExecutionStatus) {
					logger.log(Level.INFO,"PostAction execution failed in "+machineName);
					return returnStatusProp;
				}
				if(restartNeeded) {
					logger.log(Level.INFO,"Going to execute restart command in "+machineName);
					int restartStatus = restartWorkstation();
					logger.log(Level.INFO,"Restart operation finished in "+machineName+" restartStatus:"+restartStatus);
					returnStatusProp.put("RESTART_STATUS", restartStatus);
					// Only restart status 12 overrides EXECUTION_STATUS; any other restart result
					// leaves it at 4.
					if(restartStatus == 12) {
						logger.log(Level.INFO,"Restart_Up failed in "+machineName);
						returnStatusProp.put("EXECUTION_STATUS", 12);
						return returnStatusProp;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			storeAgentExecutionStatus(returnStatusProp, "install");
		}
		logger.log(Level.INFO,"Installation finished in : "+machineName);
		return returnStatusProp;
	}

}
