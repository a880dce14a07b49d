/*
 * Base for replication management delayed tasks. Subclasses load their inputs, count processed and
 * failed objects while running, then call updateCompletionStatus. That method computes the
 * completion percent, reports it through DelayedTaskUtil, and writes the final status and a result
 * row to the background task tables. The counters and timestamps are state that subclasses set and
 * this class reads; the base run and fillInputDetails do nothing.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

/**
 * All the replication management tasks are derived from this.
 * This is the parent class for all Replication management related tasks.
 */
public class ReplicationMgmtTask extends AbstractDelayedTask 
{
	/**
	 * Lets a subclass load its inputs once, even if fillInputDetails is called again.
	 */
	protected boolean isInputFilled = Boolean.FALSE;
	protected int totalObjects = 0;
	protected int processedObjects = 0;
	protected int failedObjects = 0;
	/**
	 * Subclasses such as TimeSyncTask pass this id to the audit helper.
	 */
	protected int reportId = 440; //Replication Reports report id

	protected String destinationDC;
	protected String dnsName = "";
	
	//Special Constants
	protected static final String SUCCESS = "SUCCESS";
	protected static String auditActionCategory = "admp.reports.sub_category.replication_reports";
	
	public ReplicationMgmtTask(DataObject dObj) throws Exception 
	{
		super(dObj);
	}

	
	/**
	 * Returns true only when an exception was caught, so false means the status rows were written.
	 * Status 4 marks a failure and requeues the task with a higher retry count and a fresh queued
	 * time.
	 */
	protected boolean updateCompletionStatus()
	{
		boolean hasException = Boolean.FALSE;
		try
		{
			Row r = null;
			this.endTime = System.currentTimeMillis();
			//Calculate completion percent
			calculateCompletionPercent();

			//updating task completion status
			DelayedTaskUtil.updateCompletionStatus(this.delayedTaskId,this.completedPrecent);

			if(this.failedObjects > 0)
			{
				this.resultDetails.put("ERROR_MESSAGE","admp.mgmt.delayed_task.task_failed");
				this.resultDetails.put("FAILED_COUNT", this.failedObjects);
				this.status = 4;
			}
			else
			{
				this.status = 0;
			}
			Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"),this.delayedTaskId,0);
			// Loads the queue row for this task's id; if no row is found, nothing is written.
			DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
			
			if(dObj != null && !dObj.isEmpty())
			{
				r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
				r.set("STATUS", this.status);
				r.set("COMPLETED_PERCENT", this.completedPrecent);
				if(this.status == 4)
				{
					r.set("RETRY_COUNT",++this.retryCount);
					r.set("QUEUED_TIME",System.currentTimeMillis());
				}
				dObj.updateRow(r);
				
				
				r = new Row("BackgroundTaskResult");
				r.set("TASK_QUEUE_ID",this.delayedTaskId);
				r.set("START_TIME", this.startTime);
				r.set("END_TIME", this.endTime);
				// ERROR_MESSAGE is put above only when some objects failed.
				r.set("RESULT_MESSAGE", resultDetails.get("ERROR_MESSAGE"));
				dObj.addRow(r);
				
				CommonUtil.getPersistence().update(dObj);
			}
			
		}
		catch(Exception e)
		{
			hasException = Boolean.TRUE;
			e.printStackTrace();
		}
		return hasException;
	}
	
	/** 
	 * Replication Management Tasks call this to calculate their completion percent.
	 */
	@Override
	protected void calculateCompletionPercent()
	{
		// Integer division truncates: 2 processed out of 3 gives 200 / 3 = 66. totalObjects must
		// be above zero.
		this.completedPrecent = (this.processedObjects * 100 / this.totalObjects);
	}

	/** 
	 * Replication Management Tasks override this method to extract their
	 *  inputs from the backend.
	 */
	@Override
	protected void fillInputDetails() {
	}

	@Override
	public void run() 
	{
	}

}
