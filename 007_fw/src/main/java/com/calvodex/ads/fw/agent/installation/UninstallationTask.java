/*
 * Removes the agent from a remote workstation and reports the outcome as a Hashtable of status
 * codes. execute delegates to uninstall, which runs the pre-action tasks, then the platform's
 * removal command (SSH on Mac, msiexec with the agent GUID on Windows), and on success the
 * post-action tasks and an optional restart. The map starts at EXECUTION_STATUS 7 and is
 * overwritten only as steps succeed. Whatever it holds is persisted by storeAgentExecutionStatus
 * in the finally block, on early returns and after exceptions alike.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UninstallationTask extends AgentTask
{
	/**
	 * Taken from the AGENT_GUID agent property; on Windows it is the product code handed to
	 * msiexec /x, and a null or empty value cancels the run.
	 */
	private String	agentGUID	= null;

	public UninstallationTask(Properties workstationProp, Properties agentProperties)
	{
		super(workstationProp, agentProperties);

		workstationProp.getProperty("OBJECT_GUID");
		agentGUID = (String) agentProperties.getProperty("AGENT_GUID");
	}

	public Hashtable execute()
	{
		Hashtable resultantStatus = uninstall();
		return resultantStatus;
	}

	private Hashtable uninstall()
	{
		Logger logger = Logger.getLogger("ADSAgentInstall");
		logger.log(Level.INFO, "Uninstallation started in : " + machineName);
		Hashtable returnStatusProp = new Hashtable();
		// Starts as the failure value so any early return or exception leaves a failed execution
		// status in the stored map.
		returnStatusProp.put("EXECUTION_STATUS", 7);
		try
		{
			if (!executePreActionTasks(returnStatusProp))
			{
				logger.log(Level.INFO, "PreAction failed in " + machineName + " and further operations are cancelled.");
				return returnStatusProp;
			}
			int uninstallationStatus = 19;
			String agentUninstallCommand = "";
			String additionalParametersAsString = "";

			// Computed before the platform branch; only the Windows command uses it, placed
			// between the GUID and the quiet/no-restart switches.
			additionalParametersAsString = getMsiParametersAsString(additionalParameters);
			if (isMac())
			{
				agentUninstallCommand = "";
				uninstallationStatus = SSHHandler.executeCommand(machineName, userName, password, agentUninstallCommand);
			}
			else
			{
				// Without a GUID there is no msiexec target, so both statuses are set to 7 and the
				// method returns, with the finally block still storing them.
				if (agentGUID == null || agentGUID.equals(""))
				{
					logger.log(Level.INFO, "The agentGUID for the configured agent is null. Hence cancelling execution.");
					returnStatusProp.put("UNINSTALLATION_STATUS", 7);
					returnStatusProp.put("EXECUTION_STATUS", 7);
					return returnStatusProp;
				}
				else
				{
					agentUninstallCommand = "msiexec.exe /x " + agentGUID + " " + additionalParametersAsString + " /qn /norestart";
					logger.log(Level.INFO, "Agent uninstall command execution started in : " + machineName);
					uninstallationStatus = WindowsHandler.executeCommand(machineName, userName, password, agentUninstallCommand, true);
				}
			}

			// Only handler code 16 counts as success; any other code is copied unchanged into
			// UNINSTALLATION_STATUS while EXECUTION_STATUS stays 7.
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
				// Post-action tasks run only after a successful removal; if they fail the method
				// returns early, keeping whatever statuses they left in the map.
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
						// A restart result of 12 overrides EXECUTION_STATUS; any other result
						// keeps 6 and is only recorded under RESTART_STATUS.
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
		catch (Exception e)
		{
			// Exceptions are printed and not rethrown, so the caller still gets the map as it
			// stood when the failure occurred, for example EXECUTION_STATUS 7 if a handler threw.
			e.printStackTrace();
		}
		finally
		{
			storeAgentExecutionStatus(returnStatusProp, "uninstall");
		}
		logger.log(Level.INFO, "Uninstallation finished in : " + machineName);
		return returnStatusProp;
	}
}
