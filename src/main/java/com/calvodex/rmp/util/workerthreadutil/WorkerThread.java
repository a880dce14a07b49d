package com.calvodex.rmp.util.workerthreadutil;

/**
 * A unit of work of the backup and restore modules that runs on a WorkerThreadPool (or its own
 * thread). It carries an operation status (see the modules' OperationStatus: 0 failed, 1 success,
 * 2 warning, 3 interrupted) with the i18n key of its message, and can be terminated: by the user,
 * through terminate(), or by a failure, through terminate(String) or terminate(Exception). Long
 * loops of runTask check isForceTerminated() and stop early.
 */
public abstract class WorkerThread implements Runnable
{
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_INTERRUPTED = 3;

	private static final String USER_INTERRUPTION_MESSAGE = "rmp.o365.backup.interrupted";

	/**
	 * These fields are volatile because terminate and the status calls come from threads other
	 * than the one running runTask.
	 */
	private volatile boolean forceTerminated = false;
	private volatile int status = STATUS_SUCCESS;
	private volatile String statusMessage = null;
	private boolean setUserInterruptionErrorMessage = true;
	private Callback callback;

	/** The work of the thread. */
	public abstract void runTask();

	@Override
	public final void run()
	{
		try
		{
			// Only a RuntimeException becomes a failed status. An Error still reaches the
			// callback, but then propagates.
			runTask();
		}
		catch (RuntimeException ex)
		{
			terminate(ex);
		}
		finally
		{
			if (callback != null)
			{
				callback.call(this);
			}
		}
	}

	/**
	 * The callback must be set before the thread starts; run reads it once the task ends.
	 */
	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	/** Stops the work at the user's request; the status becomes interrupted. */
	public void terminate()
	{
		forceTerminated = true;
		// A failure is never overwritten by a later user stop, but forceTerminated is still set.
		if (status != STATUS_FAILED)
		{
			status = STATUS_INTERRUPTED;
			if (setUserInterruptionErrorMessage)
			{
				statusMessage = USER_INTERRUPTION_MESSAGE;
			}
		}
	}

	/** Stops the work on a failure with the given message (an i18n key or text); the status becomes failed. */
	public void terminate(String failureMessage)
	{
		forceTerminated = true;
		status = STATUS_FAILED;
		statusMessage = failureMessage;
	}

	/** Stops the work on a failure; the exception's message becomes the status message. */
	public void terminate(Exception ex)
	{
		// An exception without a message reports its toString instead.
		terminate(ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

	public boolean isForceTerminated()
	{
		return forceTerminated;
	}

	/**
	 * Sets the status and its message without stopping the work; a thread that has already failed
	 * keeps its failure.
	 */
	public void updateStatus(int status, String statusMessage)
	{
		if (this.status != STATUS_FAILED)
		{
			this.status = status;
			this.statusMessage = statusMessage;
		}
	}

	/**
	 * For threads whose parent reports the interruption itself: terminate() then leaves the status
	 * message as it is.
	 */
	public void doNotSetUserInterruptionErrorMessage()
	{
		setUserInterruptionErrorMessage = false;
	}

	public int getStatus()
	{
		return status;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}
}
