package com.calvodex.wsmfw.apf.acf.onpremise.lock;

import com.calvodex.wsmfw.apf.acf.interfaces.lock.APFLockAction;
import com.calvodex.wsmfw.apf.acf.interfaces.lock.APFLockInterface;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-process locks held in a static map, so they are shared by every instance in one JVM and never
 * across processes.
 */
public class APFLockImpl implements APFLockInterface {

    private static final ConcurrentHashMap<Object, AtomicBoolean> CACHE_MAP = new ConcurrentHashMap<>();

    public boolean lock(String lockKey) {
        AtomicBoolean flag = CACHE_MAP.computeIfAbsent(lockKey, k -> new AtomicBoolean(false));
        // Only the caller that turns false into true gets the lock; callers that follow see true
        // and get false back.
        return flag.compareAndSet(false, true);
    }

    public void unlock(String lockKey) {
        // If the key has no entry, there is nothing to release.
        AtomicBoolean flag = CACHE_MAP.get(lockKey);
        if (flag == null) {
            return;
        }
        // The entry is removed only while it still maps to this same flag, so a flag that another
        // thread has just created is kept. The removed flag stays true, so a caller still holding
        // it cannot acquire it.
        CACHE_MAP.remove(lockKey, flag);
    }

    public void synchronize(String key, APFLockAction action) throws Exception {
        boolean locked = false;
        try {
            long nanoTime = System.nanoTime();  // Capture the current time in nanoseconds
            long timeOutInMillis = 60L * 1000000000L;  // 60 seconds in nanoseconds
            // When 60 seconds pass without the lock, the loop stops and a TimeoutException is thrown.
            while ((System.nanoTime() - nanoTime) < timeOutInMillis) {
                if (this.lock(key)) {
                    locked = true;
                    break;
                }
                Thread.sleep(500);
            }
            if (!locked) {
                throw new TimeoutException("Lock not acquired for key: " + key);
            }
            action.run();
        } finally {
            if (locked) {
                this.unlock(key);
            }
        }
    }
}
