package com.calvodex.ads.fw.agent.installation;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class holds the task of Installation, which is assigned for a thread.
 */
public class InstallationTask extends AgentTask {

  //Constructor
  public InstallationTask(Properties workstationProp, Properties agentProperties) {
    super(workstationProp, agentProperties);
  }

  /**
   * Overridden this method to start the installation to workstation.
   * Also stores the installation status through storeAgentExecutionStatus.
   * @return Hashtable containing the operation status
   */
  @Override
  public Hashtable execute() {
    Logger logger = Logger.getLogger("ADSAgentInstall");
    logger.log(Level.INFO, "Installation started in : " + machineName);

    // Create Hashtable for storing the operation status
    Hashtable<String, Object> returnStatusProp = new Hashtable<String, Object>();
    // The initial value 5 is the same as in the failure branch, so early returns and exceptions
    // report it.
    returnStatusProp.put("EXECUTION_STATUS", 5);

    try {
      // 1. Execute Pre Actions if available
      boolean isPreTasksExecuted = executePreActionTasks(returnStatusProp);

      if (isPreTasksExecuted == false) {
        // Pre Tasks failed, Return the hashtable
        logger.log(Level.INFO, "PreAction failed in "+machineName+" and further operations are cancelled.");
        // The finally block still stores this status before the method returns.
        return returnStatusProp;
      }
      
      // 2. Execute operation actions for agent installation in workstation
      String agentInstallCommand = "";
      // The value 19 stays when the OS is neither mac nor windows.
      int installationStatus = 19;
      
      if (isMac()) {
        // Get Silent Install parameters
        agentInstallCommand = "";
        agentInstallCommand += getMsiParametersAsString(additionalParameters);

        // Execute the agent installation command through Wrapper
        installationStatus = SSHHandler.executeCommand(machineName, userName, password, agentInstallCommand);
      }
      // For Windows
      else if (InstallationUtil.isWindows(os)) {
        // Check whether agent is already installed or not
        if (isAgentInstalled() == false) {
          //set default parameters if no additonal params defined for install.
          if (additionalParameters == null) {
            // The default map is made only when the caller supplied none. It is kept in the task
            // field for later use.
            additionalParameters = new HashMap();
            additionalParameters.put("INSTALLATION_FILE_LOCATION",
                    agentProperties.get("INSTALLATION_FILE_LOCATION"));
          }

          JSONObject installationResponse = WindowsHandler.installMsi(Long.valueOf(Long.parseLong(agentProperties.getProperty("AGENT_ID"))), machineName, userName, password, additionalParameters, true);
          returnStatusProp.put("EXECUTION_TRACERT", installationResponse);
          installationStatus = installationResponse.getInt("EXECUTION_STATUS");
        }
        else {
          // An agent that is already installed gives 18, which is reported through the failure
          // branch below.
          installationStatus = 18;
        }
      }
      // Only 16 counts as success here.
      if (installationStatus != 16) {
        logger.log(Level.INFO, "Installation failed in " + machineName);
        // Operation failed
        returnStatusProp.put("INSTALLATION_STATUS", installationStatus);
        returnStatusProp.put("EXECUTION_STATUS", 5);
      }
      // 3. If operation successfully started for this workstation
      else {
        logger.log(Level.INFO, "Installation successful in " + machineName);
        returnStatusProp.put("INSTALLATION_STATUS", 4);
        returnStatusProp.put("EXECUTION_STATUS", 4);

        // Execute post actions if available
        boolean isPostTasksExecuted = executePostActionTasks(returnStatusProp);

        if (isPostTasksExecuted == false) {
          logger.log(Level.INFO, "PostAction execution failed in " + machineName);
          // EXECUTION_STATUS 4 is kept even though the post actions failed.
          return returnStatusProp;
        }
        // Check whether machine restart needed.
        if (restartNeeded) {
          logger.log(Level.INFO, "Going to execute restart command in " + machineName);
          int restartStatus = restartWorkstation();
          logger.log(Level.INFO, "Restart operation finished in " + machineName + " restartStatus:" + restartStatus);
          returnStatusProp.put("RESTART_STATUS", restartStatus);

          // Returns if restart failed
          if(restartStatus==12){
            logger.log(Level.INFO,"Restart_Up failed in "+machineName);
            returnStatusProp.put("EXECUTION_STATUS", 12);
            return returnStatusProp;
          }

        }
      }
    } catch (Exception e) {
      // The exception is swallowed. The returned map holds whatever values were set before the
      // failure.
      e.printStackTrace();
    } finally {
      // Store status in DB
      storeAgentExecutionStatus(returnStatusProp, "install");
    }
    logger.log(Level.INFO, "Installation finished in : " + machineName);
    return returnStatusProp;
  }
}
