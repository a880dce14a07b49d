package com.calvodex.o365.server.restapi;

import org.json.JSONObject;

/**
 * A REST API job that runs on a queue's thread: it is given its properties, runs, and is told
 * when it failed or completed.
 */
public interface RestAPILifeCycleListener extends Runnable {

	/** Gives the job its properties; called before it runs. */
	void setProps(JSONObject props) throws Exception;

	void onError();

	void onComplete();

	/** Runs the job on the calling thread with the given properties. */
	default void executeTask(JSONObject props) throws Exception {
		// If setProps throws, run is never called.
		setProps(props);
		run();
	}

	/** State of the thread running the job. */
	default Thread.State getReportStatus() {
		// A job that is not a Thread always reports RUNNABLE, whether it is running or not.
		return this instanceof Thread ? ((Thread) this).getState() : Thread.State.RUNNABLE;
	}
}
