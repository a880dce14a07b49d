/*
 * A gate that holds threads while its flag is set and lets them through once it is cleared: await
 * blocks on a Condition of the lock passed in, and reset clears the flag and wakes every waiter.
 * Callers must hold that lock around await and reset, because Condition waiting and signalling
 * require it.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingBarrier
{
    private final AtomicBoolean isSet;
    private final Condition waitCondition; //used to wait for barrier to be set free.


    public BlockingBarrier(ReentrantLock lock, boolean initialState)
    {
        waitCondition = lock.newCondition();
        isSet = new AtomicBoolean(initialState);
    }


    /**
     * The delay applies to each wait, not to the whole call: a wake-up that finds the flag still
     * set starts a fresh wait of delayMillis.
     */
    public void await(long delayMillis) throws InterruptedException, TimeoutException
    {
        while (isSet.get())
        {
            boolean success = waitCondition.await(delayMillis, TimeUnit.MILLISECONDS);
            if (!success)
            {
                throw new TimeoutException("Timed out after waiting for : " + delayMillis + " ms");
            }
        }
    }


    public void await() throws InterruptedException
    {
        while (isSet.get())
        {
            waitCondition.await();
        }
    }


    public void set()
    {
        isSet.set(true);
    }


    public void setState(boolean state)
    {
        if (state)
        {
            set();
        }
        else
        {
            reset();
        }
    }


    public void reset()
    {
        // Only the call that actually changes the flag from true to false signals the waiters.
        if (isSet.compareAndSet(true, false))
        {
            waitCondition.signalAll();
        }
    }


    public boolean isSet()
    {
        return isSet.get();
    }

}
