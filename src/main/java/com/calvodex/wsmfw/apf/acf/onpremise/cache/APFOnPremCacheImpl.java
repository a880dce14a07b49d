package com.calvodex.wsmfw.apf.acf.onpremise.cache;

import com.calvodex.ads.fw.onpremise.cache.OnPremCacheImpl;
import com.calvodex.wsmfw.apf.acf.onpremise.lock.APFLockImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache whose putNx works as a local lock for a named key, with a wait of up to 60 seconds; the
 * value and the other arguments are ignored.
 */
public class APFOnPremCacheImpl extends OnPremCacheImpl {
    private static final Logger LOGGER = Logger.getLogger(OnPremCacheImpl.class.getName());

    public Long putNx(String cacheName, Object object, Boolean writeThroughCacheEnabled){
        return putNx(cacheName);
    }

    public Long putNx(String cacheName, Object object, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace){
        return putNx(cacheName);
    }

    public Long putNx(String cacheName) {
        APFLockImpl lockImpl = new APFLockImpl();
        boolean locked = false;
        try {
            long nanoTime = System.nanoTime();  // Capture the current time in nanoseconds
            // This is 60,000,000,000 ns, which is 60 seconds, compared against System.nanoTime
            // differences.
            long timeOutInMillis = 60L * 1000000000L;  // 60 seconds in nanoseconds

            while ((System.nanoTime() - nanoTime) < timeOutInMillis && !(locked = lockImpl.lock(cacheName))) {
                Thread.sleep(500);  // Sleep for 500 ms before retrying
            }
            // Returns 0 when the wait runs out without the lock being taken.
            return locked ? 1L : 0L;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while doing lock :: " + e.getMessage(), e);
        } finally {
            // This runs before the caller sees the return value, so the key is free again once
            // putNx returns.
            if (locked) {
                lockImpl.unlock(cacheName);  // Unlock the resource in the finally block if it was taken
            }
        }
        return 0L;  // Return 0 if an exception occurred
    }
}
