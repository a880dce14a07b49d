package com.calvodex.ads.fw.agent.installation;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service thread of the agent execution pool. It keeps taking the next task from
 * AgentExecutionHandler, runs it, and reports the resulting status back for the task's
 * generation; when no task is waiting it sleeps briefly before asking again.
 */
class AgentWorkerThread extends Thread
{
	private static final Logger LOGGER = Logger.getLogger("ADSAgentInstall");

	/** Wait between polls while no task is scheduled. */
	private static final long IDLE_WAIT_MILLIS = 2000L;

	AgentWorkerThread()
	{
		super("AgentWorkerThread");
		// A daemon thread does not keep the JVM alive once other threads end.
		setDaemon(true);
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				AgentTask task = AgentExecutionHandler.getNextTask();
				if (task == null)
				{
					// An interrupt during this sleep is the only way the loop ends.
					Thread.sleep(IDLE_WAIT_MILLIS);
					continue;
				}
				Hashtable executionStatus = task.execute();
				// Status is reported per generation and workstation of the task.
				AgentExecutionHandler.updateExecutionStatus(task.getGenerationID(), task.getWorkstationGUID(), executionStatus);
			}
			catch (InterruptedException e)
			{
				LOGGER.log(Level.INFO, "Agent worker thread interrupted, stopping");
				return;
			}
			catch (Exception e)
			{
				// Any other failure, from the task or the status update, is logged and the loop
				// goes on; a task whose execute throws reports no status.
				LOGGER.log(Level.SEVERE, "Exception in agent worker thread", e);
			}
		}
	}
}
