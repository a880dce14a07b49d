package com.calvodex.rmp.sharepoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants.BackupJobStatus;
import com.calvodex.rmp.sharepoint.SPConstants.SPOperationType;
import org.json.JSONArray;

/**
 * The steps a SharePoint or Teams backup or restore shows while it runs. Each step is a row of the
 * operation's steps table (RMPSPRestoreSteps for restores and downloads, RMPSPBackupSteps for
 * backups) whose TITLE and MESSAGE are JSON arrays of an i18n key and its arguments. A worker has
 * one current step: the last one added.
 */
public abstract class StepUtil
	{
		private String stepsTable;
		private String identifierColumn;
		private long operationId;
		private long siteId;

		private long currentStepId;
		private long currentStepStartTime;
		private StepTitle currentStepTitle;
		/**
		 * Starts as an empty array so the title helpers can loop over it before any step exists.
		 */
		private Object[] currentStepArgs = new Object[0];

		/** Binds the steps to the operation; steps belong to no site. */
		public void initialize(SPOperationType operationType, long operationId)
			{
				// Site 0 means the step belongs to no site; SPBackupUtil.getBackupOperationStats
				// does not count such steps.
				initialize(operationType, operationId, 0L);
			}

		/** Binds the steps to the operation and the site they are about. */
		public void initialize(SPOperationType operationType, long operationId, long siteId)
			{
				// Every operation type other than BACKUP, such as restore or download, writes to
				// the restore steps table.
				boolean isBackup = operationType == SPOperationType.BACKUP;
				this.stepsTable = isBackup ? "RMPSPBackupSteps" : "RMPSPRestoreSteps";
				this.identifierColumn = isBackup ? "BACKUP_IDENTIFIER" : "RESTORE_IDENTIFIER";
				this.operationId = operationId;
				this.siteId = siteId;
			}

		public long getCurrentStepId()
			{
				return currentStepId;
			}

		public void addRunningStep(StepTitle title, String... args)
			{
				addStep(title, args, BackupJobStatus.RUNNING, null, siteId);
			}

		public void addRunningStepWithoutSiteId(StepTitle title, String... args)
			{
				// Site 0 keeps this step out of the per-site result counts.
				addStep(title, args, BackupJobStatus.RUNNING, null, 0L);
			}

		public void addSuccessStep(StepTitle title)
			{
				addSuccessStep(title, null);
			}

		public void addSuccessStep(StepTitle title, JSONArray message)
			{
				addStep(title, new Object[0], BackupJobStatus.COMPLETED, message, siteId);
			}

		public void addFailedStep(StepTitle title, JSONArray message)
			{
				addStep(title, new Object[0], BackupJobStatus.FAILED, message, siteId);
			}

		public void addWarningStep(StepTitle title, JSONArray message, String... args)
			{
				addStep(title, args, BackupJobStatus.WARNING, message, siteId);
			}

		/** Sets the message of the current step. */
		public void updateRunningStep(JSONArray message)
			{
				// A null title and status leave those columns as they are; only MESSAGE and
				// DURATION change.
				updateStep(null, null, message);
			}

		/** Changes the title (with one argument) and the message of the current step. */
		public void updateRunningStep(StepTitle title, JSONArray message, String arg)
			{
				currentStepTitle = title;
				// Replaces the step's arguments, so the later success and failed titles of this
				// step use this single argument.
				currentStepArgs = new Object[] { arg };
				// With a null title the stored TITLE is kept, but the current title becomes null.
				// Later success or failed updates then keep the stored title as well.
				updateStep(title(title != null ? title.runningTitle : null, currentStepArgs), BackupJobStatus.RUNNING, message);
			}

		public void updateStepToSuccess()
			{
				updateStepToSuccess(null);
			}

		public void updateStepToSuccess(JSONArray message)
			{
				updateStep(title(currentStepTitle != null ? currentStepTitle.successTitle : null, currentStepArgs), BackupJobStatus.COMPLETED, message);
			}

		/** Marks the current step done, adding an argument (such as a count) to its success title. */
		public void updateStepToSuccessWithArgs(String arg)
			{
				// Example: step args ["Docs"] and arg "12" give ["Docs", "12"] for the success
				// title. currentStepArgs is not changed, so repeated calls do not pile up
				// arguments.
				Object[] args = new Object[currentStepArgs.length + 1];
				System.arraycopy(currentStepArgs, 0, args, 0, currentStepArgs.length);
				args[currentStepArgs.length] = arg;
				updateStep(title(currentStepTitle != null ? currentStepTitle.successTitle : null, args), BackupJobStatus.COMPLETED, null);
			}

		public void updateStepToFailed(String errorMessage)
			{
				// A null error message is stored as [""].
				updateStep(title(currentStepTitle != null ? currentStepTitle.failedTitle : null, currentStepArgs), BackupJobStatus.FAILED,
						new JSONArray().put(errorMessage != null ? errorMessage : ""));
			}

		/**
		 * Title of the current step as it reads in the given status (the failed, success or running
		 * title with the step's arguments), as JSON array text; [""] when there is no current step.
		 */
		public String getStepTitleFromEnum(SPConstants.OperationStatus status)
			{
				String key = null;
				if (currentStepTitle != null)
					{
						key = status == SPConstants.OperationStatus.FAILED ? currentStepTitle.failedTitle
								: status == SPConstants.OperationStatus.SUCCESS ? currentStepTitle.successTitle : currentStepTitle.runningTitle;
					}
				JSONArray titleArray = title(key, currentStepArgs);
				return (titleArray != null ? titleArray : new JSONArray().put("")).toString();
			}

		private static JSONArray title(String key, Object[] args)
			{
				// A null or empty key gives null, and callers then store [""].
				if (key == null || key.isEmpty())
					{
						return null;
					}
				JSONArray title = new JSONArray().put(key);
				for (Object arg : args)
					{
						title.put(arg);
					}
				return title;
			}

		private void addStep(StepTitle title, Object[] args, BackupJobStatus status, JSONArray message, long stepSiteId)
			{
				// Steps added before initialize are dropped with a log entry; nothing is thrown.
				if (stepsTable == null)
					{
						LogWriter.sharepoint.severe("StepUtil: step added before initialize()");
						return;
					}
				try
					{
						JSONArray titleArray = title(title != null ? (status == BackupJobStatus.FAILED ? title.failedTitle
								: status == BackupJobStatus.COMPLETED ? title.successTitle : title.runningTitle) : null, args);
						Row row = new Row(stepsTable);
						DataAccess.generateValues(row);
						row.set(identifierColumn, operationId);
						row.set("SITE_ID", stepSiteId);
						row.set("TITLE", (titleArray != null ? titleArray : new JSONArray().put("")).toString());
						row.set("STATUS", status.getId());
						row.set("DURATION", 0L);
						if (message != null)
							{
								row.set("MESSAGE", message.toString());
							}
						DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
						dataObject.addRow(row);
						dataObject = CommonUtil.getPersistence().add(dataObject);
						// The new row becomes the current step only after the add succeeds. If the
						// add fails, the previous step stays current and later updates go to it.
						currentStepId = (Long) dataObject.getFirstRow(stepsTable).get("UNIQUE_ID");
						currentStepTitle = title;
						currentStepArgs = args;
						// DURATION is 0 on insert and is recomputed on each update as the
						// milliseconds since this moment. Example: added at 10000, updated at
						// 13500, stored as 3500.
						currentStepStartTime = System.currentTimeMillis();
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("StepUtil: unable to add step: " + LogWriter.getStackTrace(e));
					}
			}

		private void updateStep(JSONArray title, BackupJobStatus status, JSONArray message)
			{
				// An id of 0 means no step has been added yet, so the update is ignored.
				if (stepsTable == null || currentStepId == 0L)
					{
						return;
					}
				try
					{
						Criteria criteria = new Criteria(Column.getColumn(stepsTable, "UNIQUE_ID"), currentStepId, QueryConstants.EQUAL);
						DataObject dataObject = CommonUtil.getPersistence().get(stepsTable, criteria);
						// If the step row is gone, the update is skipped without a log entry.
						if (dataObject.isEmpty())
							{
								return;
							}
						Row row = dataObject.getFirstRow(stepsTable);
						if (title != null)
							{
								row.set("TITLE", title.toString());
							}
						if (status != null)
							{
								row.set("STATUS", status.getId());
							}
						if (message != null)
							{
								row.set("MESSAGE", message.toString());
							}
						row.set("DURATION", System.currentTimeMillis() - currentStepStartTime);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("StepUtil: unable to update step: " + LogWriter.getStackTrace(e));
					}
			}
	}
