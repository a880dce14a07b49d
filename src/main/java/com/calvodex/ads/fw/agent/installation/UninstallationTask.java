/*
 * Removes the agent from one workstation and returns a status map. After the pre-action tasks
 * succeed, it runs an SSH command on Mac, or on Windows an "msiexec /x" with the agent GUID
 * through WindowsHandler.executeCommand. Status 16 counts as success and leads to the post-action
 * tasks and an optional restart. The finally block stores the map under "uninstall" on every exit
 * path.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UninstallationTask extends AgentTask {
	/**
	 * Read from AGENT_GUID; on Windows, execution is refused when this is null or empty.
	 */
	private String agentGUID = null;

	public UninstallationTask(Properties workstationProp,Properties agentProperties){
		super(workstationProp, agentProperties);
		workstationProp.getProperty("OBJECT_GUID");		
		agentGUID = agentProperties.getProperty("AGENT_GUID");		
	}
	
	@Override
	public Hashtable execute(){
		Hashtable resultantStatus=uninstall();
		return resultantStatus;
	}
	
	private Hashtable uninstall(){
		Logger logger = Logger.getLogger("ADSAgentInstall");
		logger.log(Level.INFO,"Uninstallation started in : "+machineName);
		Hashtable<String, Object> returnStatusProp = new Hashtable<String, Object>();		
		// Pre-action failures and swallowed exceptions leave this default of 7.
		returnStatusProp.put("EXECUTION_STATUS",7);
		try {
			boolean preActionExecutionStatus = executePreActionTasks(returnStatusProp);
			if(!preActionExecutionStatus) {
				logger.log(Level.INFO,"PreAction failed in "+machineName+" and further operations are cancelled.");
				return returnStatusProp;
			}
			// Built before the OS branch; only the Windows command uses it.
			String additionalParametersAsString = getMsiParametersAsString(additionalParameters);
			String agentUninstallCommand="";
			// 19 remains only if neither branch assigns a status.
			int uninstallationStatus = 19;
			if(isMac()){
				agentUninstallCommand="";
				SSHConnectionProvider sshConnectionProvider=createSession();
				uninstallationStatus=sshConnectionProvider.executeCommand(agentUninstallCommand).getExecutionStatusCode();
				destroySession(sshConnectionProvider);		
			}
			else{
				// Returns early with both statuses 7; the finally block still stores the map.
				if(agentGUID==null || agentGUID.equals("")){
					logger.log(Level.INFO,"The agentGUID for the configured agent is null. Hence cancelling execution.");
					returnStatusProp.put("UNINSTALLATION_STATUS", 7);
					returnStatusProp.put("EXECUTION_STATUS", 7);
					return returnStatusProp;
				}
				// Example: GUID G and parameters "A=1" give "msiexec.exe /x G A=1 /qn /norestart".
				agentUninstallCommand="msiexec.exe /x "+agentGUID+" "+additionalParametersAsString+" /qn /norestart";
				logger.log(Level.INFO,"Agent uninstall command execution started in : "+machineName);
				// A missing or non-numeric AGENT_ID throws here and is caught below, keeping
				// EXECUTION_STATUS 7.
				JSONObject unintallationResponse=WindowsHandler.executeCommand(Long.valueOf(Long.parseLong(agentProperties.getProperty("AGENT_ID"))),machineName, userName, password, agentUninstallCommand,true);
				returnStatusProp.put("EXECUTION_TRACERT", unintallationResponse);				
				uninstallationStatus=unintallationResponse.getInt("EXECUTION_STATUS");
			}
			// Any code other than 16, including 19, is recorded as UNINSTALLATION_STATUS with
			// EXECUTION_STATUS 7.
			if(uninstallationStatus!=16){
				logger.log(Level.INFO,"Uninstallation failed in "+machineName);
				returnStatusProp.put("UNINSTALLATION_STATUS", uninstallationStatus);
				returnStatusProp.put("EXECUTION_STATUS", 7);
			}
			else{
				logger.log(Level.INFO,"Uninstallation successful in "+machineName);					
				returnStatusProp.put("UNINSTALLATION_STATUS", 6);
				returnStatusProp.put("EXECUTION_STATUS", 6);
				// Post-actions receive the map and run only after a successful uninstall.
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
					// Restart status 12 replaces EXECUTION_STATUS; other restart results leave it
					// at 6.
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
			storeAgentExecutionStatus(returnStatusProp, "uninstall");
		}
		logger.log(Level.INFO,"Uninstallation finished in : "+machineName);
		return returnStatusProp;
	}

}
