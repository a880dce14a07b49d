package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules agent install, uninstall and upgrade runs as numbered generations. Each generation is
 * an ExecutorSet that lives in two places: setOfExecutors, which worker threads poll round-robin,
 * and hashSetOfExecutors, which keeps it by generation ID for status lookups until closeReference
 * drops it.
 */
public class AgentExecutionHandler
{
	// These threads are service threads
	private static int threadPoolSize = 10;
	/**
	 * The list is filled and started once in the static block below, so the pool size is fixed
	 * when the class loads.
	 */
	private static ArrayList<AgentWorkerThread> threads = new ArrayList<AgentWorkerThread>();
	
	private static int executorSetLimit = 10;
	/**
	 * This holds only the sets still being scheduled. Its size is what the executor limit counts
	 * against in submitTask.
	 */
	private static List<ExecutorSet> setOfExecutors = Collections.synchronizedList(new ArrayList<ExecutorSet>());
	/**
	 * Sets stay here after they leave the schedule, so status can still be read. getNextGenerationID
	 * walks its keys in ascending order when it looks for a gap.
	 */
	private static LinkedHashMap<Integer, ExecutorSet> hashSetOfExecutors = new LinkedHashMap<Integer, ExecutorSet>();
	/**
	 * Round-robin cursor into setOfExecutors. It must be moved back whenever an entry at or before
	 * it is removed, or the next poll skips a set.
	 */
	private static int lastSetIndex = -1;
	
	static
	{
		// The threads are created and started as soon as the class is first touched, before any
		// task is submitted.
		for(int i=0; i< threadPoolSize; ++i)
		{
			threads.add(new AgentWorkerThread());
		}
		
		for(AgentWorkerThread thread : threads)
		{
			thread.start();
		}
	}
	
	/**
	 * The method is used to configure the maximum number of generations of scheduled ExecutorSet that can be saved 
	 * @param limit the maximum number of ExecutorSets
	 * @return true | false
	 */
	public static boolean setExecutorLimit(int limit)
	{
		// A new limit is accepted only while at least one set is scheduled. With an empty schedule
		// this returns false and the limit stays unchanged.
		if(setOfExecutors.size() == 0)
		{
			return false;
		}
		executorSetLimit = limit;
		return true;
	}
	
	/**
	 * Returns the smallest free ID above the last run of used IDs, reading keys in ascending
	 * order. For example, keys 1, 2, 4 give 3, and keys 2, 3 give 1. An ID freed by closeReference
	 * can be handed out again. Callers must hold the hashSetOfExecutors lock.
	 */
	private static int getNextGenerationID()
	{
		if(hashSetOfExecutors.size() > 0)
		{
			int prev = -1;
			for(Map.Entry<Integer, ExecutorSet> entry : new TreeMap<Integer, ExecutorSet>(hashSetOfExecutors).entrySet())
			{
				Integer val = entry.getKey();
				// For the first key, any value above 1 means 1 is free.
				if(prev == -1)
				{
					if(val.intValue() > 1)
					{
						return 1;
					}
				}
				else
				{
					if(val.intValue() - prev > 1)
					{
						return prev + 1;
					}
				}
				
				prev = val;
			}
			
			// No gap was found, so the next ID follows the last key. For example, keys 1, 2, 3
			// give 4.
			return prev + 1;
		}
		return 1;
	}
	
	/**
	 * This method is used to install agent for the given list of machines.
	 * @param workstations the list of deployable workstations
	 * @param agentName unique name of the agent
	 * @return the generationID which uniquely identifies the agent schedule
	 */
	public static int installAgent(ArrayList workstations, String agentName)
	{
		return installAgent(workstations , agentName , true , null, null , null, false);
	}
	
	/**
	 * This method is used to install agent for the given list of machines.
	 * @param workstations the list of deployable workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to install the agent in parallel or sequential
	 * @return the generationID which uniquely identifies the agent schedule 
	 */
	public static int installAgent(ArrayList workstations, String agentName, boolean isParallel, boolean restartNeeded)
	{
		return installAgent(workstations , agentName , isParallel , null, null, null, restartNeeded);
	}
	
	/**
	 * This method is used to install agent for the given list of machines.
	 * @param workstations the list of deployable workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to install the agent in parallel or sequential
	 * @return the generationID which uniquely identifies the agent schedule 
	 */
	public static int installAgent(ArrayList workstations, String agentName, boolean isParallel, HashMap additionalParameters, boolean restartNeeded)
	{
		return installAgent(workstations , agentName , isParallel , null, null, additionalParameters, restartNeeded);
	}
	
	/**
	 * This method is used to install agent for the given list of machines.
	 * @param workstations the list of deployable workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to install the agent in parallel or sequential
	 * @return the generationID which uniquely identifies the agent schedule 
	 */
	public static int installAgent(ArrayList workstations, String agentName, boolean isParallel, RemoteCommand preActions, RemoteCommand postActions, HashMap additionalParameters, boolean restartNeeded)
	{
		return submitTask(workstations, agentName, "install", isParallel, preActions, postActions, additionalParameters, restartNeeded);
	}
	
	/**
	 * This method is used to uninstall agent from the given list of machines.
	 * @param workstations the list of workstations
	 * @param agentName unique name of the agent
	 * @return the generationID which uniquely identifies the agent schedule
	 */
	public static int uninstallAgent(ArrayList workstations, String agentName)
	{
		return uninstallAgent(workstations , agentName , true, null, null, null, false);
	}
	
	/**
	 * This method is used to uninstall agent from the given list of machines.
	 * @param workstations the list of workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to uninstall the agent in parallel or sequential
	 * @return the generationID that uniquely identifies the agent schedule
	 */
	public static int uninstallAgent(ArrayList workstations, String agentName, boolean isParallel, boolean restartNeeded)
	{
		return uninstallAgent(workstations , agentName , isParallel, null, null, null, restartNeeded);
	}
	
	/**
	 * This method is used to uninstall agent from the given list of machines.
	 * @param workstations the list of workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to uninstall the agent in parallel or sequential
	 * @return the generationID that uniquely identifies the agent schedule
	 */
	public static int uninstallAgent(ArrayList workstations, String agentName, boolean isParallel, RemoteCommand preActions, RemoteCommand postActions, HashMap additionalParameters, boolean restartNeeded)
	{
		return submitTask(workstations, agentName, "uninstall", isParallel, preActions, postActions, additionalParameters, restartNeeded);
	}
	
	/**
	 * This method is used to upgrade agent on the given list of machines.
	 * @param workstations the list of workstations
	 * @param agentName unique name of the agent
	 * @return the generationID which uniquely identifies the agent schedule
	 */
	public static int upgradeAgent(ArrayList workstations, String agentName)
	{
		return upgradeAgent(workstations , agentName , true, null, null, null, false);
	}
	
	/**
	 * This method is used to upgrade agent on the given list of machines.
	 * @param workstations the list of workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to upgrade the agent in parallel or sequential
	 * @return the generationID that uniquely identifies the agent schedule
	 */
	public static int upgradeAgent(ArrayList workstations, String agentName, boolean isParallel, boolean restartNeeded)
	{
		return upgradeAgent(workstations , agentName , isParallel, null, null, null, restartNeeded);
	}
	
	/**
	 * This method is used to upgrade agent on the given list of machines.
	 * @param workstations the list of workstations
	 * @param agentName unique name of the agent
	 * @param boolean to indicate whether to upgrade the agent in parallel or sequential
	 * @return the generationID that uniquely identifies the agent schedule
	 */
	public static int upgradeAgent(ArrayList workstations, String agentName, boolean isParallel, RemoteCommand preActions, RemoteCommand postActions, HashMap additionalParameters, boolean restartNeeded)
	{
		return submitTask(workstations, agentName, "upgrade", isParallel, preActions, postActions, additionalParameters, restartNeeded);
	}
	
	/**
	 * Returns -1 when executorSetLimit sets are already scheduled. Finished sets count toward that
	 * limit until getNextTask or a stop removes them. The ID is chosen and both maps are updated
	 * under one lock, so two callers cannot get the same ID.
	 */
	private static synchronized int submitTask(ArrayList workstations, String agentName, String executeAction, boolean isParallel, RemoteCommand preActions, RemoteCommand postActions, HashMap additionalParameters, boolean restartNeeded)
	{
		synchronized (setOfExecutors)
		{
			if(setOfExecutors.size() >= executorSetLimit)
			{
				return -1;
			}
			
			int genID;
			synchronized (hashSetOfExecutors)
			{
				genID = getNextGenerationID();
				ExecutorSet executorSet = new ExecutorSet(workstations, agentName, executeAction, genID);
				executorSet.setParallelExecution(isParallel);
				executorSet.setPreActions(preActions);
				executorSet.setPostActions(postActions);
				executorSet.setIsRestartNeeded(restartNeeded);
				executorSet.setAdditionalParameters(additionalParameters);
				
				// Both inserts happen together, so a generation that is scheduled can always be
				// looked up for status.
				setOfExecutors.add(executorSet); //for schedule
				hashSetOfExecutors.put(genID, executorSet); //for status retrieval
			}
			return genID;
		}
	}
	
	/**
	 * This method is used to get a task to be executed by the worker thread
	 * @return the task to be executed
	 */
	static AgentTask getNextTask()
	{
		synchronized (setOfExecutors)
		{
			if(setOfExecutors.size() == 0)
			{
				return null;
			}
			
			int currentIndex = lastSetIndex + 1;
			// Wraps back to 0 when the cursor runs past the end. This also covers a list that
			// shrank since the last call.
			if(currentIndex > (setOfExecutors.size() - 1))
			{
				currentIndex = 0;
			}
			lastSetIndex = currentIndex;
			ExecutorSet set = setOfExecutors.get(currentIndex);
			
			if(!set.isTaskAvailable())
			{
				// will remove the task set from the scheduler if there are no more tasks to execute
				setOfExecutors.remove(currentIndex);
				// Moves the cursor back so the set that slides into the removed slot is polled
				// next.
				if(lastSetIndex >= currentIndex)
				{
					--lastSetIndex;
				}
				return null;
			}
			AgentTask task = set.getNextTask();
			return task;
		}
	}
	
	/**
	 * This method is used to update the execution status of the given generation ID
	 * @param generationID the generation ID of the task set
	 * @param workstationGUID the unique identifier for the task
	 * @param executionStatus the execution status
	 * @return true | false
	 */
	static synchronized boolean updateExecutionStatus(int generationID, String workstationGUID, Hashtable executionStatus)
	{
		boolean isParallelExecution = false;
		synchronized (hashSetOfExecutors) 
		{
			hashSetOfExecutors.get(generationID).updateExecutionStatus(workstationGUID, executionStatus);
			isParallelExecution = hashSetOfExecutors.get(generationID).isParallel();
		}
		
		if(executionStatus != null && executionStatus.get("EXECUTION_STATUS") != null)
		{
			int i=0;
			if(((Integer) executionStatus.get("EXECUTION_STATUS")).intValue() == 10
					|| ((Integer) executionStatus.get("EXECUTION_STATUS")).intValue() == 12)
			{
				if(!isParallelExecution)
				{
					synchronized (setOfExecutors)
					{
						// The loop keeps going after a removal, and i is not stepped back. An
						// entry that slides into slot i is therefore not checked on this pass.
						for(i = 0; i < setOfExecutors.size(); ++i)
						{
							ExecutorSet set = setOfExecutors.get(i);
							if(set.getGenerationID().intValue() == generationID)
							{
								// will remove the task set from the execution pool
								setOfExecutors.remove(i);
								if(lastSetIndex >= i)
								{
									--lastSetIndex;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * This method is used to close the reference for the given generation ID
	 * @param generationID the generation ID of the task set
	 * @return true | false
	 */
	public static boolean closeReference(Integer generationID)
	{
		synchronized (hashSetOfExecutors) 
		{
			hashSetOfExecutors.remove(generationID);
		}
		return true;
	}
	
	/**
	 * This method is used to stop the execution of the given generation ID
	 * @param generationID the generation ID of the task set
	 * @return true | false
	 */
	public static boolean stopExecution(Integer generationID)
	{
		boolean flag = false;
		synchronized (setOfExecutors)
		{
			// The same index-shift pattern as in updateExecutionStatus: after a removal, the next
			// entry moves into slot i and is skipped on this pass.
			for(int i=0; i < setOfExecutors.size(); ++i)
			{
				ExecutorSet set = setOfExecutors.get(i);
				if(Objects.equals(set.getGenerationID(), generationID))
				{
					// will remove the task set from the execution pool
					setOfExecutors.remove(i);
					if(lastSetIndex >= i)
					{
						--lastSetIndex;
					}
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * This method is used to get the execution status of the task for the given generationID 
	 * @param generationID the generation ID of the task set
	 * @return a map of execution statuses for all the workstations in a task set corresponding to the generationID
	 */
	public static Map getExecutionStatus(int generationID)
	{
		Map stat = null;
		synchronized (hashSetOfExecutors)
		{
			stat = hashSetOfExecutors.get(generationID).getExecutionStatus();
		}
		return stat;
	}
	
	/**
	 * This method is used to get the detailed execution statuses of the task for the given generationID
	 * @param generationID the generation ID of the task set
	 * @return the detailed execution statuses for all the workstations in a task set corresponding to the generationID
	 */
	public static Map getDetailedExecutionStatus(int generationID)
	{
		Map detailedStat = null;
		synchronized (hashSetOfExecutors)
		{
			detailedStat = hashSetOfExecutors.get(generationID).getDetailedExecutionStatus();
		}
		return detailedStat;
	}
	
	/**
	 * This method returns statues of the agent installation(success, failure) for each machine.
	 * @return JSONArray
	 */
	public static JSONArray getStatus(int generationId)
	{
		JSONArray resultantArray = new JSONArray();
		Map<String, Object> executionStatus = AgentExecutionHandler.getExecutionStatus(generationId);
		
		for (String key : executionStatus.keySet()) 
		{
			try 
			{
				JSONObject machineStatus = new JSONObject();
				String machineName = key;
				String actionName = AgentExecutionHandler.hashSetOfExecutors.get(generationId).getActionName();
				
				JSONArray statusArray = new JSONArray();
				Integer exeStatus = (Integer) executionStatus.get(machineName);
				if(exeStatus.intValue() == 0)
				{
					if(actionName.equalsIgnoreCase("install"))
					{
						statusArray.put(new JSONObject().put("status", "ads.agent.installation_not_started"));
					}
					else if(actionName.equalsIgnoreCase("uninstall"))
					{
						statusArray.put(new JSONObject().put("status", "ads.agent.uninstallation_not_started"));
					}
					else if(actionName.equalsIgnoreCase("upgrade"))
					{
						statusArray.put(new JSONObject().put("status", "ads.agent.upgradation_not_started"));
					}
				}
				else if(exeStatus.intValue() == 1)
				{
					if(actionName.equalsIgnoreCase("install"))
					{
						statusArray.put(new JSONObject().put("status", "ads.agent.installation_running"));
					}
					else if(actionName.equalsIgnoreCase("uninstall"))
					{
						statusArray.put(new JSONObject().put("status", "ads.agent.uninstallation_running"));
					}
					else if(actionName.equalsIgnoreCase("upgrade"))
					{
						statusArray.put(new JSONObject().put("status", "ads.agent.upgradation_running"));
					}
				}
				else if(exeStatus.intValue() == 2) 
				{
					Hashtable<String, Object> detailedStatus = (Hashtable) AgentExecutionHandler.getDetailedExecutionStatus(generationId);
					Hashtable resultantStatus = (Hashtable) detailedStatus.get(key);
					statusArray = getDetailedStatus(resultantStatus, actionName);
				}
				machineStatus.put("machineName", machineName);
				machineStatus.put("status", statusArray);
				resultantArray.put(machineStatus);
			} 
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		return resultantArray;
	}

	/**
	 * The array starts with the outcome key, then adds the reason for a failure, and ends with any
	 * restart problem. For example, execution status 5 with INSTALLATION_STATUS 17 gives the keys
	 * install_failed and network_not_accessible_or_invalid_credentials.
	 */
	private static JSONArray getDetailedStatus(Hashtable resultantStatus, String actionName) 
	{
		JSONArray statusArray = new JSONArray();
		Integer executionStatus = (Integer) resultantStatus.get("EXECUTION_STATUS");
		try
		{
			if(executionStatus.intValue() == 5)
			{
				Integer tempStat = (Integer) resultantStatus.get("INSTALLATION_STATUS");
				statusArray.put(new JSONObject().put("status", "ads.agent.install_failed"));
				String statusStr = getStatusStr(tempStat);
				statusArray.put(new JSONObject().put("status", statusStr));
			}
			else if(executionStatus.intValue() == 4)
			{
				statusArray.put(new JSONObject().put("status", "ads.agent.install_success"));
			}
			else if(executionStatus.intValue() == 7)
			{
				Integer tempStat = (Integer) resultantStatus.get("UNINSTALLATION_STATUS");
				statusArray.put(new JSONObject().put("status", "ads.agent.uninstall_failed"));
				String statusStr = getStatusStr(tempStat);
				statusArray.put(new JSONObject().put("status", statusStr));
			}
			else if(executionStatus.intValue() == 6)
			{
				statusArray.put(new JSONObject().put("status", "ads.agent.uninstall_success"));
			}
			else if(executionStatus.intValue() == 12)
			{
				if(actionName.equalsIgnoreCase("install"))
				{
					statusArray.put(new JSONObject().put("status", "ads.agent.install_success"));
				}
				else if(actionName.equalsIgnoreCase("uninstall"))
				{
					statusArray.put(new JSONObject().put("status", "ads.agent.uninstall_success"));
				}
				// Under status 12, the upgrade action gets only this key, with no success key
				// before it.
				statusArray.put(new JSONObject().put("status", "ads.agent.but_machine_doesnt_up_after_restart"));
			}
			Integer restartStatus = (Integer) resultantStatus.get("RESTART_STATUS");
			if(restartStatus != null)
			{
				if(restartStatus.intValue() == 10)
				{
					statusArray.put(new JSONObject().put("status", "ads.agent.but_restart_operation_failed"));
				}
				else if(restartStatus.intValue() == 11)
				{
					statusArray.put(new JSONObject().put("status", "ads.agent.but_restart_down_failed"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return statusArray;
	}
	
	/**
	 * Maps a detailed status code to a message key. Codes not listed here map to the empty string.
	 */
	private static String getStatusStr(Integer statusInt)
	{
		if(statusInt.intValue() == 17)
		{
			return "ads.agent.network_not_accessible_or_invalid_credentials";
		}
		else if(statusInt.intValue() == 18)
		{
			return "ads.agent.agent_already_installed";
		}
		else if(statusInt.intValue() == 20)
		{
			return "ads.agent.agent_not_installed_before";
		}
		else if(statusInt.intValue() == 21)
		{
			return "ads.agent.execution_time_exceeded";
		}
		else if(statusInt.intValue() == 19)
		{
			return "ads.agent.some_error_occured";
		}
		else if(statusInt.intValue() == 5)
		{
			return "ads.agent.install_failed";
		}
		else if(statusInt.intValue() == 4)
		{
			return "ads.agent.install_success";
		}
		else if(statusInt.intValue() == 7)
		{
			return "ads.agent.uninstall_failed";
		}
		else if(statusInt.intValue() == 6)
		{
			return "ads.agent.uninstall_success";
		}
		else if(statusInt.intValue() == 8)
		{
			return "ads.agent.upgrade_success";
		}
		else if(statusInt.intValue() == 9)
		{
			return "ads.agent.upgrade_failed";
		}
		else if(statusInt.intValue() == 1)
		{
			return "ads.agent.preaction_failed";
		}
		else if(statusInt.intValue() == 3)
		{
			return "ads.agent.postaction_failed";
		}
		else if(statusInt.intValue() == 10 || statusInt.intValue() == 11 || statusInt.intValue() == 12)
		{
			return "ads.agent.restart_failed";
		}
		else if(statusInt.intValue() == 13)
		{
			return "ads.agent.restart_success";
		}
		else if(statusInt.intValue() == 14)
		{
			return "ads.agent.execution_cancelled";
		}
		else if(statusInt.intValue() == 22)
		{
			return "ads.agent.error_success_reboot_required";
		}
		else if(statusInt.intValue() == 23)
		{
			return "ads.agent.error_invalid_data";
		}
		else if(statusInt.intValue() == 24)
		{
			return "ads.agent.error_invalid_parameter";
		}
		else if(statusInt.intValue() == 25)
		{
			return "ads.agent.error_install_service_failure";
		}
		else if(statusInt.intValue() == 26)
		{
			return "ads.agent.error_install_userexit";
		}
		else if(statusInt.intValue() == 27)
		{
			return "ads.agent.error_install_failure";
		}
		else if(statusInt.intValue() == 28)
		{
			return "ads.agent.error_install_suspend";
		}
		else if(statusInt.intValue() == 29)
		{
			return "ads.agent.error_unknown_feature";
		}
		else if(statusInt.intValue() == 30)
		{
			return "ads.agent.error_unknown_component";
		}
		else if(statusInt.intValue() == 31)
		{
			return "ads.agent.error_unknown_property";
		}
		else if(statusInt.intValue() == 32)
		{
			return "ads.agent.error_invalid_handle_state";
		}
		else if(statusInt.intValue() == 33)
		{
			return "ads.agent.error_bad_configuration";
		}
		else if(statusInt.intValue() == 34)
		{
			return "ads.agent.error_index_absent";
		}
		else if(statusInt.intValue() == 35)
		{
			return "ads.agent.error_install_source_absent";
		}
		else if(statusInt.intValue() == 36)
		{
			return "ads.agent.error_install_package_version";
		}
		else if(statusInt.intValue() == 37)
		{
			return "ads.agent.error_product_uninstalled";
		}
		else if(statusInt.intValue() == 38)
		{
			return "ads.agent.error_bad_query_syntax";
		}
		else if(statusInt.intValue() == 39)
		{
			return "ads.agent.error_invalid_field";
		}
		else if(statusInt.intValue() == 40)
		{
			return "ads.agent.error_install_already_running";
		}
		else if(statusInt.intValue() == 41)
		{
			return "ads.agent.error_install_package_open_failed";
		}
		else if(statusInt.intValue() == 42)
		{
			return "ads.agent.error_install_package_invalid";
		}
		else if(statusInt.intValue() == 43)
		{
			return "ads.agent.error_install_ui_failure";
		}
		else if(statusInt.intValue() == 44)
		{
			return "ads.agent.error_install_log_failure";
		}
		else if(statusInt.intValue() == 45)
		{
			return "ads.agent.error_install_language_unsupported";
		}
		else if(statusInt.intValue() == 46)
		{
			return "ads.agent.error_install_transform_failure";
		}
		else if(statusInt.intValue() == 47)
		{
			return "ads.agent.error_install_package_rejected";
		}
		else if(statusInt.intValue() == 48)
		{
			return "ads.agent.error_function_not_called";
		}
		else if(statusInt.intValue() == 49)
		{
			return "ads.agent.error_function_failed";
		}
		else if(statusInt.intValue() == 50)
		{
			return "ads.agent.error_invalid_table";
		}
		else if(statusInt.intValue() == 51)
		{
			return "ads.agent.error_datatype_mismatch";
		}
		else if(statusInt.intValue() == 52)
		{
			return "ads.agent.error_unsupported_type";
		}
		else if(statusInt.intValue() == 53)
		{
			return "ads.agent.error_create_failed";
		}
		else if(statusInt.intValue() == 54)
		{
			return "ads.agent.error_install_temp_unwritable";
		}
		else if(statusInt.intValue() == 55)
		{
			return "ads.agent.error_install_platform_unsupported";
		}
		else if(statusInt.intValue() == 56)
		{
			return "ads.agent.error_install_notused";
		}
		else if(statusInt.intValue() == 57)
		{
			return "ads.agent.error_patch_package_open_failed";
		}
		else if(statusInt.intValue() == 58)
		{
			return "ads.agent.error_patch_package_invalid";
		}
		else if(statusInt.intValue() == 59)
		{
			return "ads.agent.error_patch_package_unsupported";
		}
		else if(statusInt.intValue() == 60)
		{
			return "ads.agent.error_invalid_command_line";
		}
		else if(statusInt.intValue() == 61)
		{
			return "ads.agent.error_install_remote_disallowed";
		}
		else if(statusInt.intValue() == 62)
		{
			return "ads.agent.error_success_reboot_initiated";
		}
		else if(statusInt.intValue() == 63)
		{
			return "ads.agent.error_patch_target_not_found";
		}
		else
		{
			return "";
		}
	}
}
