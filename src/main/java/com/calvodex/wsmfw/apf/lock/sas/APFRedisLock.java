/*
 * Hands each lock call to RedisLock, passing the key, the timeout where one is given and the
 * action adapted by a method reference.
 */
package com.calvodex.wsmfw.apf.lock.sas;

import com.calvodex.ads.fw.sas.lock.RedisLock;
import com.calvodex.wsmfw.apf.lock.APFLockAction;
import com.calvodex.wsmfw.apf.lock.APFLockActionWithReturn;
import com.calvodex.wsmfw.apf.lock.APFLockInterface;

public final class APFRedisLock implements APFLockInterface {

    /**
     * Ten minutes, 10 * 60 * 1000 = 600000 ms; only the two-argument synchronize uses it.
     */
    private static final Long DEFAULT_TIMEOUT_IN_MILLIS = 10 * 60 * 1000L;  

    @Override
    public void synchronize (String lockKey, APFLockAction action) throws Exception {
        // action::run turns the APFLockAction into the functional type that RedisLock.synchronize
        // takes.
        RedisLock.synchronize(lockKey, action::run, DEFAULT_TIMEOUT_IN_MILLIS);
    }

    @Override
    public void synchronize (String lockKey, APFLockAction action, Long timeOutInMillis) throws Exception {
        RedisLock.synchronize(lockKey, action::run, timeOutInMillis);
    }

    @Override
    public <R> R synchronizeAndReturn (String lockKey, APFLockActionWithReturn<R> action) throws Exception {
        // Unlike the two-argument synchronize, no default timeout is passed here, so the wait is
        // set by the RedisLock overload without a timeout.
        return RedisLock.synchronizeAndReturn(lockKey, action::run);
    }

    @Override
    public <R> R synchronizeAndReturn (String lockKey, APFLockActionWithReturn<R> action, Long timeOutInMillis) throws Exception {
        return RedisLock.synchronizeAndReturn(lockKey, action::run, timeOutInMillis);
    }
}
