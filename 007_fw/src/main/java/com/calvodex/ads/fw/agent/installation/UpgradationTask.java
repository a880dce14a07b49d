/*
 * Upgrades the agent on a remote workstation by removing the installed version and then installing
 * the MSI package named in INSTALLATION_FILE_LOCATION. On Windows, if removal by the configured
 * GUID returns 20, the uninstall string is looked up in the workstation registry by the agent's
 * display name and run instead. Installation is attempted only after removal returns 16;
 * pre-action tasks run first, post-action tasks and an optional restart last. Status codes
 * accumulate in one Hashtable that the finally block stores under "upgrade" on every exit path.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradationTask extends AgentTask
{
	private String	agentGUID	= null;
	/**
	 * Set through setIsRestartNeededInMiddle; execute reads it only after the old agent has been
	 * removed.
	 */
	private boolean setIsRestartNeededInMiddle = false;

	public UpgradationTask(Properties workstationProp, Properties agentProperties)
	{
		super(workstationProp, agentProperties);

		workstationProp.getProperty("OBJECT_GUID");
		agentGUID = (String) agentProperties.getProperty("AGENT_GUID");
	}

	public void setIsRestartNeededInMiddle(boolean setIsRestartNeededInMiddle)
	{
		this.setIsRestartNeededInMiddle = setIsRestartNeededInMiddle;
	}	
	

	public Hashtable execute()
	{
		Logger logger = Logger.getLogger("ADSAgentInstall");
		logger.log(Level.INFO, "Upgradation started in : " + machineName);
		Hashtable returnStatusProp = new Hashtable();
		returnStatusProp.put("EXECUTION_STATUS", 7);
		try
		{
			// On Windows the new package location is checked before anything runs, so the old
			// agent is never removed when there is nothing to install; only EXECUTION_STATUS 7 is
			// returned and stored.
			if (!isMac() && agentProperties.get("INSTALLATION_FILE_LOCATION") == null)
			{
				logger.log(Level.INFO, "Installation file location not available for " + machineName + ". Hence cancelling execution.");
				return returnStatusProp;
			}
			if (!executePreActionTasks(returnStatusProp))
			{
				logger.log(Level.INFO, "PreAction failed in " + machineName + " and further operations are cancelled.");
				return returnStatusProp;
			}
			int uninstallationStatus = 19;
			String agentUninstallCommand = "";
			if (isMac())
			{
				agentUninstallCommand = "";
				uninstallationStatus = SSHHandler.executeCommand(machineName, userName, password, agentUninstallCommand);
			}
			else
			{
				// The removal command carries only the GUID and /qn; the additional MSI parameters
				// go to the install command further down.
				agentUninstallCommand = "msiexec.exe /x " + agentGUID + " /qn";
				logger.log(Level.INFO, "Agent uninstall command execution started in : " + machineName);
				uninstallationStatus = WindowsHandler.executeCommand(machineName, userName, password, agentUninstallCommand, true);
				// Code 20 triggers the registry fallback; any other code goes straight to the
				// success check below.
				if (uninstallationStatus == 20)
				{
					logger.log(Level.INFO, "Agent not installed for uninstallation. Hence, trying to get old agentGUID from registry in : " + machineName);
					
					try
					{
						// If this lookup throws, the variable still holds the first msiexec
						// command, so the empty check passes and that command is executed again.
						agentUninstallCommand = AgentNativeHandler.getUninstallString(machineName, domainName, getAgentDisplayName());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					// No usable uninstall string means the old version cannot be removed, so both
					// statuses are set to 7 and the upgrade stops before any install.
					if (agentUninstallCommand == null || agentUninstallCommand.equals(""))
					{
						logger.log(Level.INFO, "Couldn't get the agentGUID from registry in : " + machineName + ". Hence cancelling execution.");
						returnStatusProp.put("UNINSTALLATION_STATUS", 7);
						returnStatusProp.put("EXECUTION_STATUS", 7);
						return returnStatusProp;
					}
					else
					{
						logger.log(Level.INFO, "Agent uninstall command execution started again in : " + machineName + " and the command is : " + agentUninstallCommand);
						uninstallationStatus = WindowsHandler.executeCommand(machineName, userName, password, agentUninstallCommand, true);
					}
				}
			}

			// Only 16 is success; on any other code the install step is skipped entirely and the
			// code is kept in UNINSTALLATION_STATUS.
			if (uninstallationStatus != 16)
			{
				logger.log(Level.INFO, "Uninstallation failed in " + machineName);
				returnStatusProp.put("UNINSTALLATION_STATUS", uninstallationStatus);
				returnStatusProp.put("EXECUTION_STATUS", 7);
			}
			else
			{
				logger.log(Level.INFO, "Uninstallation successful in " + machineName);
				returnStatusProp.put("UNINSTALLATION_STATUS", 6);
				returnStatusProp.put("EXECUTION_STATUS", 6);

				if (setIsRestartNeededInMiddle)
				{
					int i = 0;
				}

				String  additionalParametersAsString    = "";
				additionalParametersAsString = getMsiParametersAsString(additionalParameters);

				int installationStatus           = 19;
				String agentInstallCommand = "";

				if (isMac())
				{
					agentInstallCommand = "";
					installationStatus = SSHHandler.executeCommand(machineName, userName, password, agentInstallCommand);
				}
				else
				{
					// The package path is quoted so a location containing spaces reaches msiexec
					// as one argument.
					agentInstallCommand = "msiexec.exe /i \"" + agentProperties.get("INSTALLATION_FILE_LOCATION") + "\" " + additionalParametersAsString + " /qn";
					logger.log(Level.INFO, "MSI Installation started in : " + machineName);
					installationStatus = WindowsHandler.executeCommand(machineName, userName, password, agentInstallCommand, true);
				}

				// On install failure EXECUTION_STATUS becomes 5 while UNINSTALLATION_STATUS stays
				// 6, so the map shows the old agent removed but the new one missing.
				if (installationStatus != 16)
				{
					logger.log(Level.INFO, "Installation failed in " + machineName);
					returnStatusProp.put("INSTALLATION_STATUS", installationStatus);
					returnStatusProp.put("EXECUTION_STATUS", 5);
				}
				else
				{
					logger.log(Level.INFO, "Installation successful in " + machineName);
					returnStatusProp.put("INSTALLATION_STATUS", 4);
					returnStatusProp.put("EXECUTION_STATUS", 4);

					// Post-action tasks run only after both removal and install returned 16; their
					// failure returns early with the statuses they left.
					if (!executePostActionTasks(returnStatusProp))
					{
						logger.log(Level.INFO, "PostAction execution failed in " + machineName);
						return returnStatusProp;
					}
					else
					{
						if (restartNeeded)
						{
							logger.log(Level.INFO, "Going to execute restart command in " + machineName);
							int restartStatus = restartWorkstation();
							logger.log(Level.INFO, "Restart operation finished in " + machineName + " restartStatus:" + restartStatus);
							returnStatusProp.put("RESTART_STATUS", restartStatus);
							// A restart result of 12 replaces the install's EXECUTION_STATUS 4;
							// other results leave 4 and are only recorded under RESTART_STATUS.
							if (restartStatus == 12)
							{
								logger.log(Level.INFO, "Restart_Up failed in " + machineName);
								returnStatusProp.put("EXECUTION_STATUS", 12);
								return returnStatusProp;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed, so the returned map reflects the last step
			// that completed, for example 6 after removal if the install command threw.
			e.printStackTrace();
		}
		finally
		{
			storeAgentExecutionStatus(returnStatusProp, "upgrade");
		}
		logger.log(Level.INFO, "Upgradation finished in : " + machineName);
		return returnStatusProp;
	}
}
