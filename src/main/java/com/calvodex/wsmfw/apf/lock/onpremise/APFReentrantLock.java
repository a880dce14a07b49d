package com.calvodex.wsmfw.apf.lock.onpremise;

import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.lock.APFLockAction;
import com.calvodex.wsmfw.apf.lock.APFLockActionWithReturn;
import com.calvodex.wsmfw.apf.lock.APFLockInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-key in-process locking; it only excludes threads within this JVM.
 */
public final class APFReentrantLock implements APFLockInterface {

    /**
     * Static so every instance shares the same key-to-lock mapping.
     */
    private static final Map<String, ReentrantLock> LOCK_KEY_MAP = new ConcurrentHashMap<> ();
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private static final Long DEFAULT_TIMEOUT_IN_MILLIS = 10 * 60 * 1000L;

    @Override
    public void synchronize (String lockKey, APFLockAction action) throws Exception {
        synchronize(lockKey, action, DEFAULT_TIMEOUT_IN_MILLIS);
    }

    @Override
    public void synchronize (String lockKey, APFLockAction action, Long timeOutInMillis) throws Exception {
        // Adapts the no-result action so that both synchronize variants share one locking path.
        APFLockActionWithReturn<Void> actionWithReturn = () -> { 
            action.run(); 
            return null;
        };
        synchronizeAndReturn(lockKey, actionWithReturn, timeOutInMillis); 
    }

    @Override
    public <R> R synchronizeAndReturn (String lockKey, APFLockActionWithReturn<R> action) throws Exception {
        return synchronizeAndReturn(lockKey, action, DEFAULT_TIMEOUT_IN_MILLIS);
    }

    /**
     * Function to synchronize any action passed in sync here.
     * Any code that has to be run in synchronized mode can be 
     * passed in action via passing a lambda . 
     * For example, if some code has to be run in synchronized mode :
     *      do something
     *      do something
     *       
     *      do something
     *      
     *  Just wrap this code inside a lambda and pass the lambda in sync :
     *      String lockKey = "SOME_LOCK_KEY";
     *      APFLock.synchronize( lockKey , () -> {
     *                             //do something
     *                             //do something
     *                       });  
     * 
     * @param lockKey -> String key for locking
     * @param action  -> any action which has to be run in synchronized mode
     * @param timeOutInMillis -> time in millis to wait for the lock before failing
     * @throws Exception
     */
    @Override
    public <R> R synchronizeAndReturn (String lockKey, APFLockActionWithReturn<R> action, Long timeOutInMillis) throws Exception {
        validateLockKey(lockKey);
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with the same key
        // get the same lock. The lock is fair, so waiting threads acquire it in arrival order.
        ReentrantLock lock = LOCK_KEY_MAP.computeIfAbsent(lockKey, k -> new ReentrantLock(true));
        boolean acquired = false;
        try {
            // Waits at most the timeout; tryLock throws InterruptedException if the thread is
            // interrupted while waiting.
            acquired = lock.tryLock( timeOutInMillis, TimeUnit.MILLISECONDS);
            if (!acquired) {
                throw new APFException("Cannot obtain lock, lockKey :: " + lockKey + " Lock wait timed out :: " + timeOutInMillis);              
            }
            // An exception from the action still releases the lock in the finally block.
            return action.run();
        }
        finally {
            // Unlock only if held; calling unlock without holding the lock throws
            // IllegalMonitorStateException.
            if (acquired) {
                lock.unlock();
            }
            // Drops the entry once the lock is free and nobody is queued so the map does not grow
            // by one lock per key ever used.
            LOCK_KEY_MAP.computeIfPresent(lockKey,
                    (k, v) -> (v == lock && !v.isLocked() && !v.hasQueuedThreads()) ? null : v);
        }
    }

    private void validateLockKey(String lockKey) {
        // A null or empty key is rejected before any map access.
        if(lockKey == null || lockKey.isEmpty() ) {
            throw new IllegalArgumentException("Lock key cannot be empty");
        }
    }
}
