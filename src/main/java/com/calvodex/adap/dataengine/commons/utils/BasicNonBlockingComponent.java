/*
 * Base for components with a guarded life cycle. start, stop, close and fail all go through
 * changeStateTo, which asks the BasicComponentState in componentState whether the move is allowed.
 * It then runs the matching subclass hook and records the new state only if the hook returns true.
 * The method is synchronized, so transitions on one component never run their hooks at the same
 * time.
 */
package com.calvodex.adap.dataengine.commons.utils;

public abstract class BasicNonBlockingComponent
{
	private BasicComponentState componentState = new BasicComponentState();

	public final boolean start() throws Exception
	{
		return changeStateTo(BasicComponentState.State.STARTED);
	}

	protected abstract boolean doStart() throws Exception;

	public final boolean stop() throws Exception
	{
		return changeStateTo(BasicComponentState.State.STOPPED);
	}

	protected abstract boolean doStop() throws Exception;

	public final boolean close() throws Exception
	{
		return changeStateTo(BasicComponentState.State.CLOSED);
	}

	protected abstract boolean doClose() throws Exception;

	public final boolean fail() throws Exception
	{
		return changeStateTo(BasicComponentState.State.FAILED);
	}

	protected abstract boolean doFail() throws Exception;

	/**
	 * Returns false without calling a hook when the move is not allowed. It also returns false,
	 * with the state unchanged, when the hook reports failure. An exception from a hook propagates
	 * and likewise leaves the state unchanged.
	 */
	public final synchronized boolean changeStateTo(BasicComponentState.State toState) throws Exception
	{
		boolean status = false;

		if(toState == BasicComponentState.State.STARTED)
		{
			if(componentState.canMoveToStarted())
			{
				status = doStart();

				if(status)
				{
					componentState.moveToStarted();
				}
			}
			else
			{
				return false;
			}
		}
		else if(toState == BasicComponentState.State.STOPPED)
		{
			if(componentState.canMoveToStopped())
			{
				status = doStop();

				if(status)
				{
					componentState.moveToStopped();
				}
			}
			else
			{
				return false;
			}
		}
		else if(toState == BasicComponentState.State.FAILED)
		{
			if(componentState.canMoveToFailed())
			{
				status = doFail();

				if(status)
				{
					componentState.moveToFailed();
				}
			}
			else
			{
				return false;
			}
		}
		else if(toState == BasicComponentState.State.CLOSED)
		{
			if(componentState.canMoveToClosed())
			{
				status = doClose();

				if(status)
				{
					componentState.moveToClosed();
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Reached for any other State constant.
			throw new IllegalStateException("Can't move to " + toState + " state!");
		}

		return status;
	}
}
