package com.calvodex.o365.server.powershell;

/**
 * An entry of the native execution queue: told when the sessions it needs are ready or when it
 * could not get them.
 */
public interface QueueListener {

	/** Called once every required session has been acquired; runs the work. */
	void onSessionPrepared() throws Exception;

	/** Called when the entry cannot run (no session, stopped job, failure while starting). */
	void onFailed(Exception e);

	/** Kind of the entry. */
	int getType();

	/** Whether the work of the entry has completed; null when not tracked. */
	Boolean getCompleted();
}
