package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds one install, uninstall or upgrade run over a set of workstations keyed by OBJECT_GUID and
 * hands out one AgentTask per workstation.
 */
public class ExecutorSet
{
	private Hashtable<String,Properties> machineDetails = new Hashtable<String,Properties> ();
	
	/**
	 * LinkedHashMap keeps insertion order, so tasks are handed out in the order the workstations
	 * were given.
	 */
	private LinkedHashMap<String, Integer> executionStatus = new LinkedHashMap<String,Integer>();
	private Hashtable<String, Hashtable> resultantStatus = new Hashtable<String, Hashtable>(); 
	
	private String installAction = "";
	
	private Properties agentProperties = null;
	
	public static final int EXECUTION_NOT_STARTED 	= 0;
	public static final int EXECUTION_RUNNING 		= 1;
	public static final int EXECUTION_COMPLETED 	= 2;
	
	private int generationID; 
	
	private boolean isParallel = false;
	
	private boolean isTaskAvailable = false;
	
	//Execution details
	RemoteCommand preActions = null;
	RemoteCommand postActions = null;
	ArrayList<String> additionalParameters = null;
	boolean restartNeeded = false;
	
	
	/**
	 * Each element of workstations must be a Properties with OBJECT_GUID; a duplicate GUID
	 * overwrites the earlier entry, so it yields one task only.
	 */
	ExecutorSet (ArrayList workstations, String agentName, String installAction, int generationID)
	{
		this.generationID = generationID;
		// Assigns the field to itself, so isParallel stays false until setParallelExecution is
		// called.
		this.isParallel = isParallel;
		this.installAction = installAction;
		this.agentProperties = InstallationUtil.getAgentDetails(agentName);
		
		for (int i = 0 ; i < workstations.size() ; i++)
		{
			Properties workstationProp = (Properties) workstations.get(i);
			String objectGUID = workstationProp.getProperty("OBJECT_GUID");
			machineDetails.put(objectGUID, workstationProp);
			executionStatus.put(objectGUID, EXECUTION_NOT_STARTED);
		}
		
		if (workstations.size() > 0)
		{
			// An empty workstation list leaves isTaskAvailable false from the start.
			isTaskAvailable = true;
		}
	}
	
	
	/**
	 * Returns the next task that has not been started yet
	 * 
	 * @return	the task to execute, or null when none can be started now
	 * 
	 */
	public AgentTask getNextTask()
	{
		// Locking on this makes the find-and-mark-running step atomic, so two callers never get a
		// task for the same workstation.
		synchronized(this)
		{
			//Parallel execution in progress
			if (this.isParallel)
			{
				Iterator it 		= executionStatus.entrySet().iterator();
				
				//Iterate through executionStatus table that contains systems with their current status of installation
				while (it.hasNext())
				{
					Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) it.next();
					String objectGUID 				= entry.getKey();
					Integer exeStatus 				= entry.getValue();
					
					// In parallel mode any not-started workstation is handed out, whatever else is
					// still running.
					if (exeStatus == EXECUTION_NOT_STARTED)
					{
						//Get device details with corresponding to the objectGUID
						Properties workstationProp = machineDetails.get(objectGUID);
						
						AgentTask task = null;
						if (installAction.equalsIgnoreCase("install"))
						{
							task = new InstallationTask(workstationProp, agentProperties);
						}
						else if (installAction.equalsIgnoreCase("uninstall"))
						{
							task = new UninstallationTask(workstationProp, agentProperties);
						}
						else if (installAction.equalsIgnoreCase("upgrade"))
						{
							task = new UpgradationTask(workstationProp, agentProperties);
						}
						// An installAction other than install, uninstall or upgrade leaves task
						// null and this call throws NullPointerException.
						task.setGenerationID(generationID);
						task.setPreActions(preActions);
						task.setPostActions(postActions);
						task.setAdditionalParameters(additionalParameters);
						task.setIsRestartNeeded(restartNeeded);
						
						executionStatus.put(objectGUID, EXECUTION_RUNNING);
						
						return task;
					}
				}
				
				// Reached only when no workstation is still not started; running ones may still be
				// in progress.
				isTaskAvailable = false; //Mark all task are completed.
				return null;
			}
			else
			{
				//Get the all the systems and its status
				Set<Map.Entry<String, Integer>> set 	 = executionStatus.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext())
				{
					Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) it.next();
					Integer exeStatus = entry.getValue();
					
					// In serial mode the scan skips completed entries and stops at the first
					// running one, so at most one workstation runs at a time.
					if (exeStatus == EXECUTION_NOT_STARTED)
					{
						String objectGUID = entry.getKey();
						
						//Get device details with corresponding to the objectGUID
						Properties workstationProp = machineDetails.get(objectGUID);
						
						AgentTask task = null;
						if (installAction.equalsIgnoreCase("install"))
						{
							task = new InstallationTask(workstationProp, agentProperties);
						}
						else if (installAction.equalsIgnoreCase("uninstall"))
						{
							task = new UninstallationTask(workstationProp, agentProperties);
						}
						else if (installAction.equalsIgnoreCase("upgrade"))
						{
							task = new UpgradationTask(workstationProp, agentProperties);
						}
						task.setGenerationID(generationID);
						task.setPreActions(preActions);
						task.setPostActions(postActions);
						task.setAdditionalParameters(additionalParameters);
						task.setIsRestartNeeded(restartNeeded);
						
						executionStatus.put(objectGUID, EXECUTION_RUNNING);
						
						return task;
					}
					else if (exeStatus == EXECUTION_COMPLETED)
					{
						continue;
					}
					else if (exeStatus == EXECUTION_RUNNING)
					{
						// A running entry ahead of any not-started ones means the caller must wait
						// and ask again; isTaskAvailable stays true.
						return null;
					}
				}
				
				// All entries are completed here, or the list was empty.
				isTaskAvailable = false;
				return null;
			}
		}
	}
	
	/**
	 * This function will update the objectGUID with corresponding execution status and package 
	 * manager will ask for nextTask
	 * @param workstationGUID Object GUID of device for which execution completed
	 * @param resultantStatusParam This contains overall and detailed status of installation, pre and post Actions
	 * 
	 * @return always true
	 */
	public boolean updateExecutionStatus (String workstationGUID, Hashtable resultantStatusParam)
	{
		synchronized(this)
		{
			//Mark Task status as completed for corresponding workstationGUID
			executionStatus.put(workstationGUID, EXECUTION_COMPLETED);	
			resultantStatus.put(workstationGUID, resultantStatusParam);
		}
		
		return true;
	}
	
	/**
	 * Function for all the tasks execution status have requested
	 * 
	 * @return
	 */
	public Map getExecutionStatus ()
	{
		// Returns a shallow copy, so callers can iterate without the map changing under them. The
		// clone itself is not taken under the lock.
		return (Map)executionStatus.clone();
	}
	
	/**
	 * Function for all the tasks detailed execution status have requested
	 * 
	 * @return
	 */
	public Map getDetailedExecutionStatus ()
	{
		// Shallow copy: the per-workstation Hashtables inside are shared with this set.
		return (Map)resultantStatus.clone();
	}
	
	
	/**
	 * Function to set the Parallel installation
	 * 
	 * @param isParallel
	 */
	public void setParallelExecution (boolean isParallel)
	{
		// Should be set before the first getNextTask call; changing it midway switches the
		// scheduling rule for the remaining workstations.
		this.isParallel = isParallel;
	}
	
	
	/**
	 * Function to get the status of parallel execution
	 * 
	 * @return
	 * 	true for parallel execution
	 * 	false for serial execution
	 */
	public boolean isParallel ()
	{
		return this.isParallel;
	}
	
	
	/**
	 * Method to get the install action for specific execution
	 * 
	 * @return
	 */
	public String getActionName()
	{
		return this.installAction;
	}
	
	
	/**
	 * Executor call this method for setting pre run actions
	 * 
	 * @param preActions
	 */
	public void setPreActions (RemoteCommand preActions)
	{
		this.preActions = preActions;
	}
	
	
	/**
	 * Executor call this method for setting post run actions
	 * 
	 * @param postActions
	 */
	public void setPostActions (RemoteCommand postActions)
	{
		this.postActions = postActions;
	}
	
	
	/**
	 * Executor call this method for setting additional parameters to pass to MSI
	 * 
	 * @param additionalParameters
	 */
	public void setAdditionalParameters (ArrayList<String> additionalParameters)
	{
		this.additionalParameters = additionalParameters;
	}
	
	
	/**
	 * Executor call this method for setting restart requirement in each Task.
	 * 
	 * @param restartNeeded	true for needing restart operation
	 * 					false for operation with no need of restart
	 */
	public void setIsRestartNeeded (boolean restartNeeded)
	{
		this.restartNeeded = restartNeeded;
	}
	
	
	/**
	 * Function to get the generation ID of current set
	 * 
	 * @return
	 */
	public Integer getGenerationID()
	{
		return this.generationID;
	}
	
	/**
	 * Function to get the task available status
	 * 
	 * @return
	 * 	true for some execution are going on
	 *  false for completion of all executions OR not any task given
	 */
	public boolean isTaskAvailable()
	{
		return this.isTaskAvailable;
	}
}
