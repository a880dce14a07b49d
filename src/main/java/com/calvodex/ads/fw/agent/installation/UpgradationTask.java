/*
 * Upgrades the agent by uninstalling it and then installing it again, and returns a status map. On
 * Windows, the uninstall uses the known agent GUID, and when that attempt returns 20 it retries
 * with the uninstall string found in the registry by display name. The install step runs only
 * after an uninstall status of 16, using the configured installation file. The post-action tasks
 * and an optional restart follow only a successful install, and the finally block stores the map
 * under "upgrade".
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpgradationTask extends AgentTask {
	private String agentGUID=null;
	private boolean setIsRestartNeededInMiddle=false;
	
	public void setIsRestartNeededInMiddle(boolean isNeed) {
		this.setIsRestartNeededInMiddle = isNeed;
	}
	
	public UpgradationTask(Properties workstationProp,Properties agentProperties){
		super(workstationProp,agentProperties);
		workstationProp.getProperty("OBJECT_GUID");		
		agentGUID = agentProperties.getProperty("AGENT_GUID");
	}
	
	@Override
	public Hashtable execute(){
		Logger logger = Logger.getLogger("ADSAgentInstall");
		logger.log(Level.INFO,"Upgradation started in : "+machineName);
		Hashtable<String, Object> returnStatusProp = new Hashtable<String, Object>();		
		// Default 7, kept for pre-action failures, an early return or an exception; a failed
		// install later sets 5.
		returnStatusProp.put("EXECUTION_STATUS", 7);
		// Parsed outside the try, so a missing or non-numeric AGENT_ID throws out of execute
		// before the finally block, and no status is stored.
		Long agentID = Long.parseLong(agentProperties.getProperty("AGENT_ID"));
		try {
			// On Windows, the install file is checked before any pre-action or uninstall runs,
			// since the msiexec /i step needs it; this return still goes through the finally
			// block.
			if(!isMac() && agentProperties.get("INSTALLATION_FILE_LOCATION")==null) {
				logger.log(Level.INFO,"Installation file location not available for "+machineName+". Hence cancelling execution.");
				return returnStatusProp;
			}
			boolean preActionExecutionStatus = executePreActionTasks(returnStatusProp);
			if(!preActionExecutionStatus) {
				logger.log(Level.INFO,"PreAction failed in "+machineName+" and further operations are cancelled.");
				return returnStatusProp;
			}
			String agentUninstallCommand="";
			int uninstallationStatus = 19;
			if(isMac()){
				agentUninstallCommand="";
				SSHConnectionProvider sshConnectionProvider=createSession();
				uninstallationStatus=sshConnectionProvider.executeCommand(agentUninstallCommand).getExecutionStatusCode();
				destroySession(sshConnectionProvider);		
			}
			else{
				// Unlike the install step, this command carries no extra parameters.
				agentUninstallCommand="msiexec.exe /x "+agentGUID+" /qn";
				logger.log(Level.INFO,"Agent uninstall command execution started in : "+machineName);
				JSONObject uninstallationResponse=WindowsHandler.executeCommand(agentID,machineName, userName, password, agentUninstallCommand,true);
				returnStatusProp.put("EXECUTION_TRACERT", uninstallationResponse);				
				uninstallationStatus=uninstallationResponse.getInt("EXECUTION_STATUS");
				// Agent not installed under the known GUID: fall back to the uninstall string from the registry
				if(uninstallationStatus == 20) {
					logger.log(Level.INFO,"Agent not installed for uninstallation. Hence, trying to get old agentGUID from registry in : "+machineName);
					try {
						agentUninstallCommand = AgentNativeHandler.getUninstallString(machineName, domainName, getAgentDisplayName());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Stops before any install, with both statuses 7, when the registry gives no
					// uninstall string.
					if(agentUninstallCommand==null || agentUninstallCommand.equals("")){
						logger.log(Level.INFO,"Couldn't get the agentGUID from registry in : "+machineName+". Hence cancelling execution.");
						returnStatusProp.put("UNINSTALLATION_STATUS", 7);
						returnStatusProp.put("EXECUTION_STATUS", 7);
						return returnStatusProp;
					}
					logger.log(Level.INFO,"Agent uninstall command execution started again in : "+machineName+" and the command is : "+agentUninstallCommand);
					uninstallationResponse=WindowsHandler.executeCommand(agentID,machineName, userName, password, agentUninstallCommand,true);
					// The retry's response replaces the first attempt's trace.
					returnStatusProp.put("EXECUTION_TRACERT", uninstallationResponse);
					uninstallationStatus=uninstallationResponse.getInt("EXECUTION_STATUS");
				}
			}
			// After a failed uninstall, no install is attempted.
			if(uninstallationStatus!=16){
				logger.log(Level.INFO,"Uninstallation failed in "+machineName);
				returnStatusProp.put("UNINSTALLATION_STATUS", uninstallationStatus);
				returnStatusProp.put("EXECUTION_STATUS", 7);
			}
			else{
				logger.log(Level.INFO,"Uninstallation successful in "+machineName);					
				returnStatusProp.put("UNINSTALLATION_STATUS", 6);
				returnStatusProp.put("EXECUTION_STATUS", 6);
				if(setIsRestartNeededInMiddle) {
					
				}
				String additionalParametersAsString = getMsiParametersAsString(additionalParameters);
				String agentInstallCommand="";
				int installationStatus = 19;
				if(isMac()){
					agentInstallCommand="";
					SSHConnectionProvider sshConnectionProvider=createSession();
					installationStatus=sshConnectionProvider.executeCommand(agentInstallCommand).getExecutionStatusCode();
					destroySession(sshConnectionProvider);		
				}
				else{
					// Example: location C:\a b\agent.msi and parameters P give msiexec.exe /i
					// "C:\a b\agent.msi" P /qn; the quotes keep a path with spaces as one
					// argument.
					agentInstallCommand="msiexec.exe /i \""+agentProperties.get("INSTALLATION_FILE_LOCATION")+"\" "+additionalParametersAsString +" /qn";
					logger.log(Level.INFO,"MSI Installation started in : "+machineName);
					JSONObject installationResponse=WindowsHandler.executeCommand(agentID,machineName, userName, password, agentInstallCommand,true);
					returnStatusProp.put("EXECUTION_TRACERT", installationResponse);
					installationStatus=installationResponse.getInt("EXECUTION_STATUS");					
				}
				// UNINSTALLATION_STATUS stays 6 here, so the map shows a successful uninstall
				// followed by a failed install with EXECUTION_STATUS 5.
				if(installationStatus!=16){
					logger.log(Level.INFO,"Installation failed in "+machineName);
					returnStatusProp.put("INSTALLATION_STATUS", installationStatus);
					returnStatusProp.put("EXECUTION_STATUS", 5);
				}
				else{
					logger.log(Level.INFO,"Installation successful in "+machineName);
					// Overwrites the EXECUTION_STATUS 6 set after the uninstall.
					returnStatusProp.put("INSTALLATION_STATUS", 4);
					returnStatusProp.put("EXECUTION_STATUS", 4);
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
						// Restart status 12 replaces EXECUTION_STATUS; other restart results leave
						// it at 4.
						if(restartStatus == 12) {
							logger.log(Level.INFO,"Restart_Up failed in "+machineName);
							returnStatusProp.put("EXECUTION_STATUS", 12);
							return returnStatusProp;
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			storeAgentExecutionStatus(returnStatusProp, "upgrade");
		}
		logger.log(Level.INFO,"Upgradation finished in : "+machineName);
		return returnStatusProp;
	}

}
