package com.calvodex.o365.server.jobs;

/**
 * Told when a job it was added to (Job.addJobNotifier) ends: onSuccess when the job finished
 * without error, onFailed when it ended with one.
 */
public interface JobNotifier {

	/**
	 * Neither method receives the job or its error.
	 */
	void onSuccess();

	void onFailed();
}
