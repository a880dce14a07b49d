package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobNotifier;

/**
 * Reports the end of one export job of a schedule back to the schedule's executor.
 */
public class ScheduleNotifier implements JobNotifier {

	private final ScheduleExecutor scheduleExecutor;
	private final Job job;
	/**
	 * This id is handed back with the job so the executor can tell which of its exports ended.
	 */
	private final Long id;

	public ScheduleNotifier(ScheduleExecutor scheduleExecutor, Job job, Long id) {
		this.scheduleExecutor = scheduleExecutor;
		this.job = job;
		this.id = id;
	}

	@Override
	public void onSuccess() {
		scheduleExecutor.onExportSuccess(job, id);
	}

	@Override
	public void onFailed() {
		scheduleExecutor.onExportFailed(job, id);
	}
}
