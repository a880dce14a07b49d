/*
 * Runs an APFRetry action again after failures, up to a set limit. executeWithRetry first checks
 * its arguments: retries 0 to 10, interval 0 to 10,000 ms, and a non-empty exception list. It then
 * hands them to performOperationWithRetry. That method calls the action and waits retryInterval ms
 * between attempts until a call succeeds or a failure must be rethrown.
 */
package com.calvodex.wsmfw.apf.discovery.util.retry;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APFRetryManager {
    private static final Logger LOGGER = Logger.getLogger(APFRetryManager.class.getName());
    private APFRetryManager() {}

    public static void executeWithRetry(APFRetry retry, int maxRetries, Long retryInterval, List<Class<?>> retryExceptions) throws Exception {
        validateRetryParameters(maxRetries, retryInterval, retryExceptions);
        performOperationWithRetry(retry, maxRetries, retryInterval, retryExceptions);
    }

    private static void validateRetryParameters(int maxRetries, Long retryInterval, List<Class<?>> retryExceptions) {
        if (maxRetries < 0 || maxRetries > 10) {
            throw new IllegalArgumentException("Invalid max retry parameter provided, should be between 0 and 10");
        } else if (retryInterval < 0 || retryInterval > 10000) {
            throw new IllegalArgumentException("Invalid retry interval parameter provided, should be between 0ms and 10,000ms");
        } else if (retryExceptions == null || retryExceptions.isEmpty()) {
            throw new IllegalArgumentException("Invalid retry exceptions list provided, should not be null or empty");
        }
    }

    private static void performOperationWithRetry(APFRetry retry, int maxRetries, Long retryInterval, List<Class<?>> retryExceptions) throws Exception {
        int retryCount = 0;
        while (true) {
            try {
                retry.execute();
                return;
            } catch (Exception e) {
                // List matching uses the exact runtime class, so a subclass of a listed exception
                // is rethrown at once. With maxRetries 2 the action runs at most three times:
                // failures at count 0 and 1 are retried, and the one at count 2 is rethrown.
                if (retryCount >= maxRetries || !retryExceptions.contains(e.getClass())) {
                    LOGGER.log(Level.INFO, "maxRetryCount reached or exception not in retryExceptions list", e);
                    throw e;
                }
            }
            retryCount++;
            // This line is reached only after a failure that will be retried. An interrupt during
            // the wait ends the loop with InterruptedException.
            Thread.sleep(retryInterval);
        }
    }
}
