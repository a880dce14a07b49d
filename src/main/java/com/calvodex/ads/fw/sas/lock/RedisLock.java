package com.calvodex.ads.fw.sas.lock;

import com.calvodex.o365.server.redis.RedisCli;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Lock shared by all nodes: the key "LOCK_&lt;name&gt;" is set in Redis with a random token for as
 * long as the action may run (the timeout), the action runs, and the key is removed only if it
 * still holds this token. A caller that finds the key set waits until it is free.
 */
public class RedisLock {

    private static final Logger LOGGER = Logger.getLogger(RedisLock.class.getName());

    /** How long the lock is held at most when the caller gives no timeout. */
    public static final long DEFAULT_TIMEOUT_IN_MILLIS = 5 * 60 * 1000L;

    /**
     * The pause between attempts while another holder has the key.
     */
    private static final long RETRY_INTERVAL_IN_MILLIS = 100L;

    /**
     * The get and delete run as one atomic script. A lock that expired and was taken by another
     * caller is not removed.
     */
    private static final String RELEASE_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    @FunctionalInterface
    public interface LockAction {
        void run() throws Exception;
    }

    public static void synchronize(String lockName, LockAction action, Long timeOutInMillis) throws Exception {
        synchronizeAndReturn(lockName, () -> {
            action.run();
            return null;
        }, timeOutInMillis);
    }

    public static <R> R synchronizeAndReturn(String lockName, Callable<R> action) throws Exception {
        return synchronizeAndReturn(lockName, action, DEFAULT_TIMEOUT_IN_MILLIS);
    }

    public static <R> R synchronizeAndReturn(String lockName, Callable<R> action, Long timeOutInMillis) throws Exception {
        // One timeout bounds both the wait to acquire and the key's lifetime, 5 minutes by
        // default. An action that runs longer loses the lock while still running.
        long timeout = timeOutInMillis != null ? timeOutInMillis : DEFAULT_TIMEOUT_IN_MILLIS;
        String key = "LOCK_" + lockName;
        // A fresh token per call makes the lock not re-entrant. A nested call with the same name
        // waits until the outer key expires or it times out.
        String token = UUID.randomUUID().toString();
        acquire(key, token, timeout);
        try {
            return action.call();
        } finally {
            release(key, token);
        }
    }

    private static void acquire(String key, String token, long timeout) throws Exception {
        long waitUntil = System.currentTimeMillis() + timeout;
        while (true) {
            try (Jedis jedis = RedisCli.getResource()) {
                // NX with PX sets the key only when absent and with its expiry in one step; each
                // attempt takes its own connection.
                if ("OK".equals(jedis.set(key, token, SetParams.setParams().nx().px(timeout)))) {
                    return;
                }
            }
            // The deadline is checked only after a failed attempt, so at least one attempt is
            // always made.
            if (System.currentTimeMillis() > waitUntil) {
                throw new Exception("Timed out waiting for the lock " + key);
            }
            Thread.sleep(RETRY_INTERVAL_IN_MILLIS);
        }
    }

    private static void release(String key, String token) {
        try (Jedis jedis = RedisCli.getResource()) {
            jedis.eval(RELEASE_SCRIPT, Collections.singletonList(key), Collections.singletonList(token));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while releasing the lock " + key, e);
        }
    }
}
