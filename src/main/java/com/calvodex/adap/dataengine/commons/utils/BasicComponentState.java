package com.calvodex.adap.dataengine.commons.utils;

/**
 * Lifecycle state of a BasicNonBlockingComponent. A component starts INITIALIZED; it can be
 * started from INITIALIZED or STOPPED, stopped or failed while STARTED (a FAILED one can still be
 * stopped), and closed from any state but CLOSED, which is final. Each canMoveToX answers whether
 * the move is allowed now; moveToX records it.
 */
public class BasicComponentState
{
	public enum State
	{
		INITIALIZED,
		STARTED,
		STOPPED,
		FAILED,
		CLOSED
	}

	private volatile State state = State.INITIALIZED;

	public State state()
	{
		return state;
	}

	public boolean canMoveToStarted()
	{
		return state == State.INITIALIZED || state == State.STOPPED;
	}

	public boolean canMoveToStopped()
	{
		// FAILED can move only to STOPPED or CLOSED, so a failed component must be stopped before
		// it can be started again.
		return state == State.STARTED || state == State.FAILED;
	}

	public boolean canMoveToFailed()
	{
		return state == State.STARTED;
	}

	public boolean canMoveToClosed()
	{
		// Closing is allowed from INITIALIZED too, so a component that never started can still be
		// closed.
		return state != State.CLOSED;
	}

	public void moveToStarted()
	{
		moveTo(State.STARTED, canMoveToStarted());
	}

	public void moveToStopped()
	{
		moveTo(State.STOPPED, canMoveToStopped());
	}

	public void moveToFailed()
	{
		moveTo(State.FAILED, canMoveToFailed());
	}

	public void moveToClosed()
	{
		moveTo(State.CLOSED, canMoveToClosed());
	}

	private void moveTo(State toState, boolean allowed)
	{
		if(!allowed)
		{
			// The message names both states, for example "Can't move to STARTED state from CLOSED
			// state!".
			throw new IllegalStateException("Can't move to " + toState + " state from " + state + " state!");
		}
		state = toState;
	}

	public String toString()
	{
		return state.toString();
	}
}
