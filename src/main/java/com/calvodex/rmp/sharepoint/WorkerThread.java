/*
 * Holds per-job state shared by SharePoint workers and a cooperative stop. terminate and
 * terminatedByTheUser only set forceTerminate, and the stop takes effect when the worker next
 * calls checkForTermination.
 */
package com.calvodex.rmp.sharepoint;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WorkerThread extends StepUtil
	{
		// Job name
		public String jobName;
		public boolean forceTerminate;
		public boolean isTerminated;
		public String terminationReason;

		// Transferred SP items count.
		public AtomicLong transferredItemsCount;

		public Date startTime;

		public String initiator;

		public String errorMsg;

		public long spAccountId;

		// Total SP Sites count.
		public Long totalSitesCount;

		/**
		 * Terminate the backup/restore process.
		 *
		 * @param errorMessage
		 */
		public void terminate(String errorMessage)
			{
				forceTerminate = true;
				terminationReason = errorMessage;
			}

		public void terminatedByTheUser()
			{
				this.forceTerminate = true;
			}

		/**
		 * After terminatedByTheUser, the exception message is whatever terminationReason already
		 * held, which may be null.
		 */
		public void checkForTermination() throws Exception
			{
				if (forceTerminate)
					{
						throw new Exception(terminationReason);
					}
			}
	}
