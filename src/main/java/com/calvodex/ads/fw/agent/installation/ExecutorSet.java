package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class holds the set of machines in which agent has to be installed,
 * uninstalled, or upgraded. Tasks for the machines are handed out one at a
 * time, either in parallel or sequentially.
 */
public class ExecutorSet {

  //
  // Fields
  //
  public static final int EXECUTION_NOT_STARTED = 0;
  public static final int EXECUTION_RUNNING = 1;
  public static final int EXECUTION_COMPLETED = 2;

  // Contains full details of workstations
  private Hashtable<String, Properties> machineDetails = new Hashtable<String, Properties>();
  // Contains current execution status of each workstation
  private LinkedHashMap<String, Integer> executionStatus = new LinkedHashMap<String, Integer>();
  // Contains detailed execution result of each workstation
  private Hashtable<String, Hashtable> resultantStatus = new Hashtable<String, Hashtable>();

  private String installAction = "";
  private Properties agentProperties = null;        // Properties of Agent
  private int generationID;                     // GenerationID of the set of tasks

  private boolean isParallel = false;      // True for parallel execution of agent tasks
  private boolean isTaskAvailable = false; // True until there is no more task(unassigned workstation) to be executed.

  // Extra Parameters
  RemoteCommand preActions = null;
  RemoteCommand postActions = null;
  HashMap additionalParameters = null;

  boolean restartNeeded = false; // flag to check if machine restart needed after agent install
  //
  // Constructors
  //

  ExecutorSet(ArrayList workstations, String agentID, String AgentAction, int genID) {

    // 1. Store values given in constructor.
    this.generationID = genID;
    this.isParallel = isParallel;
    this.installAction = AgentAction;

    // 2. Load Agent Data from DB
    agentProperties = InstallationUtil.getAgentDetails(agentID);

    // 3. Register the workstations to be handled by this ExecutorSet.
    for (int i = 0; i < workstations.size(); i++) {
      Properties eachWorkstationProp = (Properties) workstations.get(i);
      String objectGUID = eachWorkstationProp.getProperty("OBJECT_GUID");

      machineDetails.put(objectGUID, eachWorkstationProp);
      // LinkedHashMap keeps insertion order, so tasks are handed out in the order of the
      // workstation list. A repeated OBJECT_GUID replaces the earlier entry, so that machine is
      // handled once, with the last Properties given.
      executionStatus.put(objectGUID, EXECUTION_NOT_STARTED);
    }
    // An empty list leaves isTaskAvailable false, and getNextTask then returns null.
    if (workstations.size() > 0) {
      isTaskAvailable = true;
    }
  }

  /**
   * Returns the next task(Installation/Uninstallation/Upgradation) to be executed.
   * @return next task
   */
  public AgentTask getNextTask() {
    AgentTask task = null;
    // updateExecutionStatus locks the same monitor, so a status change can't interleave with this
    // scan.
    synchronized (this) {


      // Logic for returning Parallel Tasks
      if (isParallel) {

        // In a multiple threaded set.
        Iterator iter = executionStatus.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
          String objectGUID = entry.getKey();
          Integer exeStatus = entry.getValue();

          // Unboxes the Integer to compare it with the int constant.
          if (exeStatus == EXECUTION_NOT_STARTED) {
            Properties eachWorkstationProp = machineDetails.get(objectGUID);
            AgentTask eachTask = null;

            // Create task object of corresponding task type
            if (installAction.equalsIgnoreCase("install")) {
              eachTask = new InstallationTask(eachWorkstationProp, agentProperties);
            }
            else if (installAction.equalsIgnoreCase("uninstall")) {
              eachTask = new UninstallationTask(eachWorkstationProp, agentProperties);
            }
            else if (installAction.equalsIgnoreCase("upgrade")) {
              eachTask = new UpgradationTask(eachWorkstationProp, agentProperties);
            }
            // installAction must be install, uninstall or upgrade (any case); otherwise eachTask
            // is still null at this point.
            eachTask.setGenerationID(generationID);
            // Set additional parameters if any
            eachTask.setPreActions(preActions);
            eachTask.setPostActions(postActions);
            eachTask.setAdditionalParameters(additionalParameters);
            eachTask.setIsRestartNeeded(restartNeeded);

            task = eachTask;
            // The entry is marked running before the lock is released, so no other thread can be
            // handed the same workstation.
            executionStatus.put(objectGUID, EXECUTION_RUNNING);
            break;
          }
        }
        // isTaskAvailable goes false only when no entry is still not started, and nothing sets it
        // back to true.
        if (task == null) {
          isTaskAvailable = false;
        }
      }
      
      // Logic for returning Sequential Tasks
      else {
        Iterator iter = executionStatus.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
          Integer exeStatus = entry.getValue();

          // If EXECUTION_NOT_STARTED found then create task and return
          if (exeStatus == EXECUTION_NOT_STARTED) {
            String objectGUID = entry.getKey();
            Properties eachWorkstationProp = machineDetails.get(objectGUID);
            AgentTask eachTask = null;

            // Create task object of corresponding task type
            if (installAction.equalsIgnoreCase("install")) {
              eachTask = new InstallationTask(eachWorkstationProp, agentProperties);
            }
            else if (installAction.equalsIgnoreCase("uninstall")) {
              eachTask = new UninstallationTask(eachWorkstationProp, agentProperties);
            }
            else if (installAction.equalsIgnoreCase("upgrade")) {
              eachTask = new UpgradationTask(eachWorkstationProp, agentProperties);
            }
            eachTask.setGenerationID(generationID);
            // Set additional parameters if any
            eachTask.setPreActions(preActions);
            eachTask.setPostActions(postActions);
            eachTask.setAdditionalParameters(additionalParameters);
            eachTask.setIsRestartNeeded(restartNeeded);

            task = eachTask;
            executionStatus.put(objectGUID, EXECUTION_RUNNING);
            break;
          }
          // Else if no EXECUTION_NOT_STARTED found but some execution is running then return null
          else if (exeStatus == EXECUTION_RUNNING) {
            // In sequential mode a running entry ahead of any not-started one means wait. For
            // example, with A completed, B running and C not started, this returns null.
            // isTaskAvailable stays true, so callers keep asking until B is completed.
            return null;
          }
        }
        if (task == null) {
          isTaskAvailable = false;
        }
      }
    }
    return task;
  }

  /**
   * Marks the workstation as completed and stores its detailed result.
   * @param workstationGUID GUID of the workstation
   * @param exeStatus detailed execution result
   * @return always true
   */
  public boolean updateExecutionStatus(String workstationGUID, Hashtable exeStatus) {
    synchronized (this) {
      // A workstation is marked completed whatever its result. An unknown GUID is simply added as
      // a new entry.
      executionStatus.put(workstationGUID, EXECUTION_COMPLETED);
      resultantStatus.put(workstationGUID, exeStatus);
    }
    return true;
  }

  /**
   * Returns a copy of the map containing execution data,
   * one key with one value for each workstation.
   * @return map containing execution data
   */
  public Map getExecutionStatus() {
    // This is a shallow copy, taken without holding the lock.
    return (Map) executionStatus.clone();
  }

  /**
   * Returns a copy of the Hashtable containing detailed execution data with 
   * one key with multiple values for each workstation.
   * @return Hashtable containing detailed execution data
   */
  public Map getDetailedExecutionStatus() {
    return (Map) resultantStatus.clone();
  }

  /**
   * Sets whether to run parallel or sequential
   * @param isParallel	Boolean value to run parallel or sequentially
   */
  public void setParallelExecution(boolean isParallel) {
    this.isParallel = isParallel;
  }

  /**
   * Gets whether parallel or sequential execution of ExecutorSet.
   * @return true - if parallel , false - if sequential
   */
  public boolean isParallel() {
    return isParallel;
  }

  /**
   * Gets the action name handled by ExecutorSet
   * @return action name
   */
  public String getActionName() {
    return installAction;
  }

  /**
   * Set Pre Actions
   * @param preActions PreActions
   */
  public void setPreActions(RemoteCommand preActions) {
    this.preActions = preActions;
  }

  /**
   * Set Post Actions
   * @param postActions PostActions
   */
  public void setPostActions(RemoteCommand postActions) {
    this.postActions = postActions;
  }

  /**
   * Set additional Parameters
   * @param additionalParameters Additional Parameters for task
   */
  public void setAdditionalParameters(HashMap additionalParameters) {
    this.additionalParameters = additionalParameters;
  }

  /**
   * Set restart required flag
   * @param restartNeeded boolean restart required flag
   */
  public void setIsRestartNeeded(boolean restartNeeded) {
    this.restartNeeded = restartNeeded;
  }

  /**
   * The int field is boxed on return.
   */
  public Integer getGenerationID() {
    return generationID;
  }

  /**
   * Returns the boolean flag true if there is more tasks(unassigned workstations) to be executed.
   * @return true if there is more tasks(unassigned workstations) to be executed
   */
  public boolean isTaskAvailable() {
    return isTaskAvailable;
  }
}
