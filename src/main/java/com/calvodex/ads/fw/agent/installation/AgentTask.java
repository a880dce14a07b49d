/*
 * Base for tasks run against one remote workstation: the constructor pulls name, credentials, OS
 * and address from the workstation properties, and each subclass's execute returns a status table.
 * Helpers run pre- and post-action command lists, reboot and wait for the machine, test whether
 * the agent is installed and record the final outcome. Copy, command and reboot steps go over SSH
 * for Mac workstations and through WindowsHandler otherwise, and status code 16 marks a successful
 * remote step. The pre/post helpers and storeAgentExecutionStatus share the caller's status table
 * through its EXECUTION_STATUS entry.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AgentTask {
	protected String machineName = null;
	protected String workstationGUID = "";
	protected String domainName = null;
	protected String userName = null;
	protected String password = null;
	protected String os = null;
	protected String workstationIP = "";
	protected RemoteCommand preActions = null;
	protected RemoteCommand postActions = null;
	protected boolean restartNeeded = false;
	protected Properties agentProperties = null;
	protected HashMap additionalParameters = null;
	protected String executionStatus = "";
	protected int generationID;
	protected Properties workstationProp = null;
	/**
	 * Default SSH port used by createSession; the constructor does not change it.
	 */
	protected int port = 22;

	/**
	 * Opens and connects an SSH session with the stored machine name, credentials and port; the
	 * caller owns the returned session and must hand it to destroySession. If connect fails, the
	 * created provider is disconnected before the exception is rethrown.
	 */
	protected SSHConnectionProvider createSession() throws Exception {
		SSHConnectionProvider sshsession = null;
		try {
			sshsession = new SSHConnectionProvider(this.machineName, this.userName, this.password, this.port);
			sshsession.connect();
			return sshsession;
		} catch (Exception e) {
			destroySession(sshsession);
			throw e;
		}
	}

	protected void destroySession(SSHConnectionProvider sshsession) {
		sshsession.disconnect();
	}

	/**
	 * Properties.getProperty returns null for an absent key, so workstationGUID and workstationIP
	 * can end up null despite their empty-string initial values.
	 */
	protected AgentTask(Properties workstationProp, Properties agentProperties) {
		this.machineName = workstationProp.getProperty("WORKSTATION_NAME");
		this.workstationGUID = workstationProp.getProperty("OBJECT_GUID");
		this.domainName = workstationProp.getProperty("DOMAIN_NAME");
		this.userName = workstationProp.getProperty("USERNAME");
		this.password = workstationProp.getProperty("PASSWORD");
		this.os = workstationProp.getProperty("OS");
		this.workstationIP = workstationProp.getProperty("WORKSTATION_IP");
		this.agentProperties = agentProperties;
		this.workstationProp = workstationProp;
	}

	/**
	 * Each subclass runs its operation here and returns a status table; the helpers below put keys
	 * such as EXECUTION_STATUS and PREACTION_STATUS into such a table.
	 */
	public abstract Hashtable execute();

	public void setPreActions(RemoteCommand preActions) {
		this.preActions = preActions;
	}

	public void setPostActions(RemoteCommand postActions) {
		this.postActions = postActions;
	}

	public void setAdditionalParameters(HashMap additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	public void setIsRestartNeeded(boolean restartNeeded) {
		this.restartNeeded = restartNeeded;
	}

	public void setGenerationID(int generationID) {
		this.generationID = generationID;
	}

	public String getWorkstationGUID() {
		return workstationGUID;
	}

	public int getGenerationID() {
		return generationID;
	}

	/**
	 * Maps a remote run's text to a numeric code. It returns 16 only when errorMessage is null or
	 * empty and the output holds the success marker. Otherwise it returns the first output marker
	 * matched below, then 21 if errorMessage contains timeExceeds, else 19. outputMessage must be
	 * non-null in every case, since it is searched either in the condition or in the marker
	 * checks.
	 */
	public static int executionTaskResult(String errorMessage, String outputMessage) {
		if ((errorMessage != null && !errorMessage.equals(""))
				|| (outputMessage.indexOf("Remote command returned 0(0x0)") == -1)) {
			// Checks run top to bottom and the first hit wins, so order decides the code when
			// several markers appear. Example: errorMessage null and output containing Remote
			// command returned 87 misses the success case, matches none of the earlier markers and
			// returns 24.
			if (outputMessage.indexOf("Initiating Connection to Remote Service . . .  Failed") != -1)
				return 17;
			if (outputMessage.indexOf("Remote command returned 1638") != -1)
				return 18;
			if (outputMessage.indexOf("1605(0x645)") != -1)
				return 20;
			// This check and the later four-digit ones match the digits anywhere in the output,
			// not only after Remote command returned.
			if (outputMessage.indexOf("3010") != -1)
				return 22;

			if (outputMessage.indexOf("Remote command returned 13") != -1)
				return 23;
			if (outputMessage.indexOf("Remote command returned 87") != -1)
				return 24;
			if (outputMessage.indexOf("1601") != -1)
				return 25;
			if (outputMessage.indexOf("1602") != -1)
				return 26;
			if (outputMessage.indexOf("1603") != -1)
				return 27;
			if (outputMessage.indexOf("1604") != -1)
				return 28;
			if (outputMessage.indexOf("1606") != -1)
				return 29;
			if (outputMessage.indexOf("1607") != -1)
				return 30;
			if (outputMessage.indexOf("1608") != -1)
				return 31;
			if (outputMessage.indexOf("1609") != -1)
				return 32;
			if (outputMessage.indexOf("1610") != -1)
				return 33;
			if (outputMessage.indexOf("1611") != -1)
				return 34;
			if (outputMessage.indexOf("1612") != -1)
				return 35;
			if (outputMessage.indexOf("1613") != -1)
				return 36;
			if (outputMessage.indexOf("1614") != -1)
				return 37;
			if (outputMessage.indexOf("1615") != -1)
				return 38;
			if (outputMessage.indexOf("1616") != -1)
				return 39;
			if (outputMessage.indexOf("1618") != -1)
				return 40;
			if (outputMessage.indexOf("1619") != -1)
				return 41;
			if (outputMessage.indexOf("1620") != -1)
				return 42;
			if (outputMessage.indexOf("1621") != -1)
				return 43;
			if (outputMessage.indexOf("1622") != -1)
				return 44;
			if (outputMessage.indexOf("1623") != -1)
				return 45;
			if (outputMessage.indexOf("1624") != -1)
				return 46;
			if (outputMessage.indexOf("1625") != -1)
				return 47;
			if (outputMessage.indexOf("1626") != -1)
				return 48;
			if (outputMessage.indexOf("1627") != -1)
				return 49;
			if (outputMessage.indexOf("1628") != -1)
				return 50;
			if (outputMessage.indexOf("1629") != -1)
				return 51;
			if (outputMessage.indexOf("1630") != -1)
				return 52;
			if (outputMessage.indexOf("1631") != -1)
				return 53;
			if (outputMessage.indexOf("1632") != -1)
				return 54;
			if (outputMessage.indexOf("1633") != -1)
				return 55;
			if (outputMessage.indexOf("1634") != -1)
				return 56;
			if (outputMessage.indexOf("1635") != -1)
				return 57;
			if (outputMessage.indexOf("1636") != -1)
				return 58;
			if (outputMessage.indexOf("1637") != -1)
				return 59;
			if (outputMessage.indexOf("1639") != -1)
				return 60;
			if (outputMessage.indexOf("1640") != -1)
				return 61;
			if (outputMessage.indexOf("1641") != -1)
				return 62;
			if (outputMessage.indexOf("1642") != -1)
				return 63;

			// Reached only when no output marker matched; a timeout hint in errorMessage gives 21
			// rather than the generic 19.
			if (errorMessage != null && errorMessage.indexOf("timeExceeds") != -1)
				return 21;
			return 19;
		}
		return 16;
	}

	/**
	 * Runs preActions if set and stores the per-task messages under PREACTION_STATUS. A 0 result
	 * sets EXECUTION_STATUS to 1 and returns false so the caller can stop. A 0 means a
	 * stop-on-failure task failed, or custom code returned 0 or threw. With no preActions the
	 * table is untouched and true is returned.
	 */
	protected boolean executePreActionTasks(Hashtable<String, Object> returnStatusProp) throws Exception {
		Logger logger =Logger.getLogger("ADSAgentInstall");
		if (this.preActions != null) {
			logger.log(Level.INFO,"PreActions execution started in : "+this.machineName);
			ArrayList preActionExecutionStatus = new ArrayList();
			int returnedPreActionStatus = processRemoteProcessExecutionTasks(this.preActions, preActionExecutionStatus);
			returnStatusProp.put("PREACTION_STATUS", preActionExecutionStatus);

			if (returnedPreActionStatus == 0) { // Don't continue
				returnStatusProp.put("EXECUTION_STATUS", Integer.valueOf(1));
				return false;
			}
		}
		return true;
	}

	/**
	 * Same flow as executePreActionTasks applied to postActions, storing messages under
	 * POSTACTION_STATUS and setting EXECUTION_STATUS to 3 on a 0 result.
	 */
	protected boolean executePostActionTasks(Hashtable<String, Object> returnStatusProp) throws Exception {
		Logger logger =Logger.getLogger("ADSAgentInstall");
		if (this.postActions != null) {
			logger.log(Level.INFO,"PostActions execution started in : "+this.machineName);
			ArrayList postActionExecutionStatus = new ArrayList();
			int returnedPostActionStatus = processRemoteProcessExecutionTasks(this.postActions,
					postActionExecutionStatus);
			returnStatusProp.put("POSTACTION_STATUS", postActionExecutionStatus);

			if (returnedPostActionStatus == 0) { // Don't continue
				returnStatusProp.put("EXECUTION_STATUS", Integer.valueOf(3));
				return false;
			}
		}
		return true;
	}

	/**
	 * Treats the agent as installed only when the uninstall string found for AGENT_DISPLAY_NAME
	 * contains AGENT_GUID; a lookup exception is printed and yields false.
	 */
	protected boolean isAgentInstalled() {
		Logger.getLogger("ADSAgentInstall");
		String agentGUID = this.agentProperties.getProperty("AGENT_GUID");
		String agentDisplayName = this.agentProperties.getProperty("AGENT_DISPLAY_NAME");
		String outputMessage = null;
		try {

			outputMessage = AgentNativeHandler.getUninstallString(this.workstationProp, this.domainName,
					agentDisplayName);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (outputMessage != null && outputMessage.contains(agentGUID)) {
			return true;
		}

		return false;
	}

	/**
	 * Issues a reboot and then polls reachability. Returns 13 when the machine went down and came
	 * back, and 12 when it went down but did not return in time or pinging raised an IOException.
	 * Returns 11 when it never became unreachable, and 10 when the restart was not issued, the
	 * name did not resolve or another exception occurred.
	 */
	protected int restartWorkstation() {

		int applyRestartStatus = 10;
		// AGENT_ID must be a parseable long; this parse sits outside any try block, so a
		// NumberFormatException escapes the method.
		Long agentID = Long.parseLong(this.agentProperties.getProperty("AGENT_ID"));
		try {
			if (isMac()) {
				SSHConnectionProvider sshConnectionProvider = createSession();
				applyRestartStatus = sshConnectionProvider.executeCommand("").getExecutionStatusCode();
				destroySession(sshConnectionProvider);
			} else {
				JSONObject executionCmdStatus = WindowsHandler.executeCommand(agentID, this.machineName, this.userName,
						this.password, "shutdown /t 0 /r /f", true);
				applyRestartStatus = executionCmdStatus.getInt("EXECUTION_STATUS");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return applyRestartStatus;
		}
		// Only status 16 from the restart command goes on to polling; any other status becomes 10.
		if (applyRestartStatus != 16) {
			return 10;
		}
		InetAddress dcInetAddr = null;
		int restartWaitTime;
		int currentElapsedTime;
		try {
			// Resolved before polling, so an unknown host returns 10 at once.
			dcInetAddr = InetAddress.getByName(this.machineName);
			// Check if the machine is turned off
			restartWaitTime = 900;
			currentElapsedTime = 0;
		} catch (UnknownHostException ex) {
			return 10;
		}
		try {
			do {
				// With a 15000 ms timeout, each failed isReachable call takes about 15 seconds,
				// matching the increment below; after a fast reply the loop sleeps 15 seconds.
				if (!dcInetAddr.isReachable(15000)) {
					// The inner loop keeps the same elapsed counter, so time spent waiting for
					// shutdown shortens the wait for the return. Example: going down at elapsed
					// 300 leaves inner pings at 300 through 900, 41 in all, before 12.
					do {
						if (dcInetAddr.isReachable(15000)) {
							// Machine is reachable again: successfully restarted
							return 13;
						}
						// Machine isn't reachable yet
						currentElapsedTime += 15;
					} while (currentElapsedTime <= restartWaitTime);
					return 12;
				}
				// The machine still answers, so it has not shut down yet; wait and count another
				// 15 s.
				Thread.sleep(15000);
				currentElapsedTime += 15;
			} while (currentElapsedTime <= restartWaitTime);
			return 11;
		} catch (IOException e) {
			e.printStackTrace();
			return 12;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 10;
	}

	/**
	 * Runs one RemoteCommand: its custom code if flagged, otherwise the tasks listed for this.os
	 * in order, adding a message per task to executionStatusList. Returns 0 when a task marked
	 * isStopExecutionOnFailure fails, leaving later tasks unrun. Returns 2 when the list finishes,
	 * and for custom code whatever it returned.
	 */
	protected int processRemoteProcessExecutionTasks(RemoteCommand executionTaskObj, ArrayList executionStatusList)
			throws Exception {
		Logger logger =Logger.getLogger("ADSAgentInstall");
		// Parsed before any branch, so a missing or non-numeric AGENT_ID throws out of this
		// method.
		Long agentID = Long.parseLong(this.agentProperties.getProperty("AGENT_ID"));
		if (executionTaskObj.isToUseCustomizedCode()) {
			// Stays 0 if the custom code throws, which the pre/post helpers read as stop.
			int executionStatus = 0;
			try {
				logger.log(Level.INFO,"Custom code going to be called for the Preactions in "+this.machineName);
				executionStatus = executionTaskObj.executeCustomizedCode(); // Custom code other than copy,
																			// execute, registry etc.
				executionStatusList.add("Customized code called successfully. ");
			} catch (Exception e) {
				executionStatusList.add("Customized code execution failed. ");
				e.printStackTrace();
			}
			return executionStatus;
		}
		ArrayList<RemoteCommand.ExecutionTask> executionTasks = executionTaskObj.getExecutionTasks(this.os);

		logger.log(Level.INFO,"Pre/Post actions execution started in "+this.machineName);

		// Operation codes other than 0 to 3 match no branch and are skipped without adding a
		// message.
		for (int i = 0; i < executionTasks.size(); i++) {

			if (executionTasks.get(i).operation == 0) { // Copy/Move the specified file from adsfw server to the
														// workstations.
				String filename = executionTasks.get(i).value1;
				String locationInWorkstation = executionTasks.get(i).value2;
				// Starts at the failure code 19, so a copy call that throws still counts as
				// failed; only 16 counts as success.
				int returnStatus = 19;
				if (isMac()) {
					SSHConnectionProvider sshConnectionProvider = createSession();
					returnStatus = sshConnectionProvider.putFile(filename, locationInWorkstation);
					destroySession(sshConnectionProvider);
				} else {
					try {
						JSONObject copyTaskStatus = WindowsHandler.copyFileToWorkstation(agentID, this.machineName,
								this.userName, this.password, filename, locationInWorkstation, true);

						// getInt throws when EXECUTION_STATUS is absent, and the catch then leaves
						// 19.
						returnStatus = copyTaskStatus.getInt("EXECUTION_STATUS");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (returnStatus == 16) {
					logger.log(Level.INFO,"Copied " + filename + " to the location " + locationInWorkstation + ". ");
					executionStatusList
							.add("Copied " + filename + " to the location " + locationInWorkstation + ". ");
				} else {
					executionStatusList
							.add("Copy task failed(" + filename + " to the location " + locationInWorkstation + "). ");
					if (executionTasks.get(i).isStopExecutionOnFailure) {
						logger.log(Level.INFO,
								"Copy task failed (" + filename + " to the location " + locationInWorkstation
										+ "). Going to stop further execution. ");
						return 0;
					}
					logger.log(Level.INFO,
							"Copy task failed(" + filename + " to the location " + locationInWorkstation + "). ");
				}
			} else if (executionTasks.get(i).operation == 1) { // Remotely executes the specified command in the
																// workstations.
				String commandToExecute = executionTasks.get(i).value1;
				int returnStatus = 19;
				try {
					if (isMac()) {
						SSHConnectionProvider sshConnectionProvider = createSession();
						returnStatus = sshConnectionProvider.executeCommand(commandToExecute).getExecutionStatusCode();
						destroySession(sshConnectionProvider);
					} else {
						JSONObject executionCmdStatus = WindowsHandler.executeCommand(agentID, this.machineName,
								this.userName, this.password, commandToExecute, true);
						returnStatus = executionCmdStatus.getInt("EXECUTION_STATUS");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (returnStatus == 16) {

					logger.log(Level.INFO,"Executed the command (" + commandToExecute + ") successfully. ");
					executionStatusList.add("Executed the command (" + commandToExecute + ") successfully. ");

				} else {

					executionStatusList.add("Execution of the command (" + commandToExecute + ") failed. ");
					if (executionTasks.get(i).isStopExecutionOnFailure) {
						logger.log(Level.INFO,"Execution of the command (" + commandToExecute
								+ ") failed. Going to stop further execution.");
						return 0;
					}
					logger.log(Level.INFO,"Execution of the command (" + commandToExecute + ") failed.");
				}
			} else if (executionTasks.get(i).operation == 2) { // Remotely modifies the windows registry of the specified
																// workstations
				String hKey = executionTasks.get(i).value1;
				String registryPath = executionTasks.get(i).value2;
				String key = executionTasks.get(i).value3;
				String value = executionTasks.get(i).value4;
				int returnStatus = 19;
				// On a non-Windows OS the registry task is skipped: no call, no message and no
				// stop, even with isStopExecutionOnFailure set.
				if (InstallationUtil.isWindows(this.os)) {
					returnStatus = WindowsHandler.writeRegistry(this.machineName, this.domainName, this.userName,
							this.password, hKey, registryPath, key, value);

					if (returnStatus == 16) {
						
						logger.log(Level.INFO,"write registry successful for " + hKey+"\\"+registryPath+"\\"+key+ " and its value-"+value);
						executionStatusList.add("write registry successful. ");
					} else {
						executionStatusList.add("write registry failed. ");
						if (executionTasks.get(i).isStopExecutionOnFailure) {
							logger.log(Level.INFO,"write registry failed for " + hKey+"\\"+registryPath+"\\"+key+ " and its value-"+value
									+ ". Going to stop further execution.");
							return 0;
						}
						logger.log(Level.INFO,"write registry failed for " + hKey+"\\"+registryPath+"\\"+key+ " and its value-"+value + ".");
					}
				}
			} else if (executionTasks.get(i).operation == 3) { // Copies and Executes the specified files: Copy and
																// Execute
				String fileName = executionTasks.get(i).value1;
				int returnStatus = 19;
				try {
					if (isMac()) {
						SSHConnectionProvider sshConnectionProvider = createSession();
						returnStatus = sshConnectionProvider.copyThenExecute(fileName);
						destroySession(sshConnectionProvider);
					} else {
						JSONObject executionStatus = WindowsHandler.copyThenExecute(agentID, this.machineName,
								this.userName, this.password, fileName, true);
						// optInt returns 0 for a missing key, which is not 16, so an absent status
						// counts as a failure.
						returnStatus = executionStatus.optInt("EXECUTION_STATUS");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (returnStatus == 16) {
					logger.log(Level.INFO, "The file " + fileName + " copied and executed successfully.");
					executionStatusList.add("Remote file execution successful. ");
				} else {
					executionStatusList.add("Remote file execution failed. ");
					if (executionTasks.get(i).isStopExecutionOnFailure) {
						logger.log(Level.INFO,
								"CopyThenExecute task failed for " + fileName + ". Going to stop further execution.");
						return 0;
					}
					logger.log(Level.INFO, "CopyThenExecute task failed for " + fileName + ".");
				}
			}
		}
		// Reached when every task either succeeded or failed without the stop flag.
		return 2;
	}

	/**
	 * Joins the values stored under Integer keys 0 to size-1, each followed by a space; example
	 * {0=a, 1=b} gives a b with a trailing space. Other keys are never read, and each index
	 * missing from the map adds the text null.
	 */
	protected String getMsiParametersAsString(HashMap additionalParameters) {
		String paramString = "";
		if (additionalParameters != null) {
			for (int i = 0; i < additionalParameters.size(); i++) {
				paramString = paramString + additionalParameters.get(i) + " ";
			}
		}
		return paramString;
	}

	/**
	 * Turns EXECUTION_STATUS into a success flag and message for
	 * InstallationUtil.addAgentExecutionStatus. Codes 4 and 6 succeed with no message, while 5 and
	 * 7 fail with the stored INSTALLATION_STATUS or UNINSTALLATION_STATUS. Code 1 fails, and 3 and
	 * 12 succeed, each with the code as message; any other code fails with an empty message.
	 * Returns 0 in every case; a missing EXECUTION_STATUS throws on intValue and is printed.
	 */
	protected int storeAgentExecutionStatus(Hashtable<String, Object> returnStatusProp, String operation) {

		try {
			Integer executionStatus = (Integer) returnStatusProp.get("EXECUTION_STATUS");
			boolean isSuccessOperation = false;
			String statusMessage = "";
			if (executionStatus.intValue() == 4) {
				isSuccessOperation = true;
			} else if (executionStatus.intValue() == 5) {
				isSuccessOperation = false;
				// String.valueOf on an absent entry gives the text null rather than throwing.
				statusMessage = String.valueOf(returnStatusProp.get("INSTALLATION_STATUS"));
			} else if (executionStatus.intValue() == 6) {
				isSuccessOperation = true;

			} else if (executionStatus.intValue() == 7) {
				isSuccessOperation = false;
				statusMessage = String.valueOf(returnStatusProp.get("UNINSTALLATION_STATUS"));
			} else if (executionStatus.intValue() == 1) {
				isSuccessOperation = false;
				statusMessage = String.valueOf(1);
			} else if (executionStatus.intValue() == 3) {
				isSuccessOperation = true;
				statusMessage = String.valueOf(3);
			} else if (executionStatus.intValue() == 12) {
				isSuccessOperation = true;
				statusMessage = String.valueOf(12);
			}
			InstallationUtil.addAgentExecutionStatus(this.workstationProp,
					this.agentProperties.getProperty("AGENT_ID"), operation, isSuccessOperation, statusMessage);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}

	/**
	 * Decides the transport in the helpers above: Mac workstations go over SSH, any other OS
	 * through WindowsHandler.
	 */
	protected boolean isMac() {
		return InstallationUtil.isMac(this.os);
	}
	
	protected String getAgentDisplayName() {
		return agentProperties.getProperty("AGENT_DISPLAY_NAME");
	}
}
