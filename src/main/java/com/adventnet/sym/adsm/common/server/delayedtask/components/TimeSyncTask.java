/*
 * Synchronizes the clock of one domain controller, named by the task's OBJECT_NAME input, through
 * ADHandler as a delayed task. The constructor loads the inputs. run performs the sync, counts the
 * single object as processed or failed, keeps any error message, and then always calls
 * postRunAction. postRunAction stores the error against the input row, updates the completion
 * status through the parent, and writes an audit entry.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.Hashtable;
import java.util.Iterator;

public class TimeSyncTask extends ReplicationMgmtTask 
{
	private int HARD_SYNC = 1;
	private int REDISCOVER = 4;
	/**
	 * Flags passed to syncDCTime; fillInputDetails sets the REDISCOVER bit, giving 4.
	 */
	private int syncFlags = 0;
	private String errorMessage = null;
	/**
	 * Id of the OBJECT_NAME input row, which postRunAction uses to attach the error message.
	 */
	private Long dcInputId = 0L;
	private static String auditActionName = "admp.reports.replication.time_sync_task";
	
	public TimeSyncTask(DataObject dObj) throws Exception 
	{
		super(dObj);
		fillInputDetails();
	}

	@Override
	protected void fillInputDetails()
	{
		if(this.isInputFilled)
		{
			return;
		}

		try
		{
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			// With no input rows, totalObjects stays 0 and isInputFilled stays false.
			if(inputDO != null && !inputDO.isEmpty())
			{
				Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
				while(inputItr.hasNext())
				{
					Row inputRow = (Row)inputItr.next();
					String name = (String)inputRow.get("ATTRIB_NAME");
					String value = (String)inputRow.get("VALUE");
					boolean isMultiple = (Boolean)inputRow.get("IS_MULTIPLE_VALUE");
					if ("OBJECT_NAME".equalsIgnoreCase(name))
					{
						destinationDC = value;
						dcInputId = (Long) inputRow.get("TASK_INPUT_ID");
					}
				}
				// One controller is synced, so completion is either 0 or 100 percent: 0 * 100 / 1
				// on failure, 1 * 100 / 1 on success.
				this.totalObjects = 1;
				syncFlags |= REDISCOVER;
				this.isInputFilled = Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run() 
	{
		try 
		{
			ADHandler.syncDCTime(this.domainName, this.loginId, this.destinationDC, this.syncFlags);
			this.processedObjects++;
		} 
		catch (LocalizedException le) 
		{
			this.failedObjects++;
			// Takes the localized message from the resource bundle rb; other exceptions get the
			// generic key below.
			this.errorMessage = le.getMessage(rb);
			
		} 
		catch (Exception e) 
		{
			this.failedObjects++;
			this.errorMessage = "admp.reports.replication.native.time_sync_error";
			e.printStackTrace();
		}
		finally
		{
			// The finally block makes sure status and audit are written whether the sync succeeded
			// or failed.
			postRunAction();
		}
	}
	
	/**
	 * Audit Related stuff
	 */
	private void updateAuditEntries()
	{
		try
		{
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, System.getProperty("user.name"), this.reportId, auditDataObj, this.rb, null, Long.valueOf(0), TimeSyncTask.auditActionName, TimeSyncTask.auditActionCategory);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,this.destinationDC,this.domainName,auditDataObj);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id",object_id);
			if(this.errorMessage != null && !this.errorMessage.isEmpty())
			{
				audit_info.put("error_msg",this.errorMessage);
			}
			else
			{
				// With no error recorded, the audit status uses the success message key.
				audit_info.put("error_msg","admp.reports.replication.mgmt.mgmt_time_sync_task_success");
			}
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
			CommonUtil.getPersistence().update(auditDataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean postRunAction() 
	{
		try
		{
			// Only a failed sync writes an error row. The row is linked to the controller input by
			// TASK_INPUT_ID, and that input row is flagged IS_MULTIPLE_VALUE.
			if(this.errorMessage != null && !this.errorMessage.isEmpty())
			{
				Row r = null;
				r = new Row("BackgroundTaskMultiInputDetails");
				r.set("TASK_INPUT_ID",this.dcInputId);
				r.set("ERROR_MESSAGE", this.errorMessage);
				Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_INPUT_ID"),this.dcInputId,0);
				DataObject dObj = CommonUtil.getPersistence().get("BackgroundTaskInputDetails", crit);
				if(dObj != null && !dObj.isEmpty())
				{
					Row r2 = dObj.getFirstRow("BackgroundTaskInputDetails");
					r2.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					dObj.updateRow(r2);
				}
				dObj.addRow(r);
				CommonUtil.getPersistence().update(dObj);
				
			}
			// Completion status is written before the audit entry. Each catches its own
			// exceptions, so a failure in one does not stop the other.
			updateCompletionStatus();
			updateAuditEntries();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Returns true in every case, including when writing the error row throws.
		return true;
	}
	
}
