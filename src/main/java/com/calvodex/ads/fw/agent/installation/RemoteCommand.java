/*
 * Collects remote steps into two ordered lists, one for Mac and one for Windows, and hands them
 * out by platform. Each add method builds an ExecutionTask with an operation code and up to four
 * strings, picks the list with InstallationUtil.isMac(platform), appends the task and returns 0.
 * Tasks keep insertion order, so the order of add calls is the order the lists present them in.
 * getExecutionTasks returns the field itself rather than a copy, so changes through it affect this
 * object.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;

public class RemoteCommand
{
	public static final int COPY_TASK = 0;
	public static final int COMMAND_EXECUTE_TASK = 1;
	public static final int WRITE_REGISTRY_TASK = 2;
	public static final int COPY_THEN_EXECUTE_TASK = 3;

	/**
	 * Inner (non-static) class, so each task is tied to an enclosing RemoteCommand. The meaning of
	 * the values depends on the operation: copy uses file and target location, execute the
	 * command, registry write hive, path, key and value, copy-then-execute only the file. Only
	 * value1 and value2 have getters.
	 */
	class ExecutionTask
	{
		int     operation;
		String  value1 = null, value2 = null, value3 = null, value4 = null;
		boolean isStopExecutionOnFailure = false;

		public void setOperation(int op)
		{
			operation = op;
		}

		public void setValue1(String val)
		{
			value1 = val;
		}

		public void setValue2(String val)
		{
			value2 = val;
		}

		public void setValue3(String val)
		{
			value3 = val;
		}

		public void setValue4(String val)
		{
			value4 = val;
		}

		public void setIsStopExecutionOnFailure(boolean val)
		{
			isStopExecutionOnFailure = val;
		}

		public int getOperation()
		{
			return operation;
		}

		public String getValue1()
		{
			return value1;
		}

		public String getValue2()
		{
			return value2;
		}

		public boolean getIsStopExecutionOnFailure()
		{
			return isStopExecutionOnFailure;
		}
	}

	private ArrayList<ExecutionTask> windowsExecutionTaskList  = new ArrayList<ExecutionTask>();
	private ArrayList<ExecutionTask> macExecutionTaskList      = new ArrayList<ExecutionTask>();

	/**
	 * Any platform that isMac rejects gets the Windows list, so unknown platform strings fall back
	 * to Windows tasks.
	 */
	public ArrayList getExecutionTasks(String platform)
	{
		if (InstallationUtil.isMac(platform))
		{
			return macExecutionTaskList;
		}
		return windowsExecutionTaskList;
	}

	/**
	 * Both customized-code hooks return fixed values in this class: false here and 0 below.
	 */
	public boolean isToUseCustomizedCode()
	{
		return false;
	}

	public int executeCustomizedCode()
	{
		return 0;
	}

	public int addCopyFileTask(String filename, String locationInWorkstation, boolean stopExecutionOnFailure, String platform)
	{
		ExecutionTask tempTask = new ExecutionTask();
		tempTask.setOperation(COPY_TASK);
		tempTask.setValue1(filename);
		tempTask.setValue2(locationInWorkstation);
		tempTask.setIsStopExecutionOnFailure(stopExecutionOnFailure);

		if (InstallationUtil.isMac(platform))
		{
			macExecutionTaskList.add(tempTask);
		}
		else
		{
			windowsExecutionTaskList.add(tempTask);
		}

		return 0;
	}

	public int addCommandExecuteTask(String command, boolean stopExecutionOnFailure, String platform)
	{
		ExecutionTask tempTask = new ExecutionTask();
		tempTask.setOperation(COMMAND_EXECUTE_TASK);
		tempTask.setValue1(command);
		tempTask.setIsStopExecutionOnFailure(stopExecutionOnFailure);

		if (InstallationUtil.isMac(platform))
		{
			macExecutionTaskList.add(tempTask);
		}
		else
		{
			windowsExecutionTaskList.add(tempTask);
		}
		return 0;
	}

	/**
	 * The task is built before the platform check; for Mac the exception is thrown and nothing is
	 * appended to either list.
	 */
	public int addWriteRegistryTask(String hKey, String registryPath, String key, String value, boolean stopExecutionOnFailure, String platform) throws Exception
	{
		ExecutionTask tempTask = new ExecutionTask();
		tempTask.setOperation(WRITE_REGISTRY_TASK);
		tempTask.setValue1(hKey);
		tempTask.setValue2(registryPath);
		tempTask.setValue3(key);
		tempTask.setValue4(value);
		tempTask.setIsStopExecutionOnFailure(stopExecutionOnFailure);

		if (InstallationUtil.isMac(platform))
		{
			throw (new Exception("WriteRegistryTask is not allowed for mac os"));
		}
		else
		{
			windowsExecutionTaskList.add(tempTask);
		}
		return 0;
	}

	/**
	 * Only the file name is stored; value2 stays null, unlike the copy task, which also records a
	 * target location.
	 */
	public int addCopyThenExecuteTask(String filename, boolean stopExecutionOnFailure, String platform)
	{
		ExecutionTask tempTask = new ExecutionTask();
		tempTask.setOperation(COPY_THEN_EXECUTE_TASK);
		tempTask.setValue1(filename);
		tempTask.setIsStopExecutionOnFailure(stopExecutionOnFailure);

		if (InstallationUtil.isMac(platform))
		{
			macExecutionTaskList.add(tempTask);
		}
		else
		{
			windowsExecutionTaskList.add(tempTask);
		}
		return 0;

	}
	
	
	

}
