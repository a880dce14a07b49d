/*
 * Runs a Graph call again after failures, pausing between attempts and refreshing the Graph client
 * when it has expired, then rethrows once the attempt limit is hit. Callers pass the work as a
 * Callable plus two small callbacks: one reports expiry, the other rebuilds the client. The task
 * has to read the client through whatever the provider updates, or the refresh has no effect.
 */
package com.calvodex.rmp.msteams.backup;

import com.calvodex.rmp.msteams.teams.TeamsGraphClientManager;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class TeamsGraphClientRetryHandler {

    private static final int DEFAULT_MAX_RETRY = 3;
    /**
     * In milliseconds, so each default pause lasts 30 seconds.
     */
    private static final int DEFAULT_RETRY_INTERVAL = 30 * 1000;

    
    public static <T> T runWithRetry(Callable<T> task, GraphClientProvider graphClientProvider,
                                     ClientExpiryChecker clientExpiryChecker, Logger logger, String componentName)
            throws Exception {
        return runWithRetry(task, graphClientProvider, clientExpiryChecker, DEFAULT_MAX_RETRY,
                DEFAULT_RETRY_INTERVAL, logger, componentName);
    }

    
    /**
     * With maxRetry 3 the task runs at most three times: failures one and two each sleep and
     * retry, and failure three rethrows that exception. A maxRetry of 1 or less rethrows on the
     * first failure.
     */
    public static <T> T runWithRetry(Callable<T> task, GraphClientProvider graphClientProvider,
                                     ClientExpiryChecker clientExpiryChecker, int maxRetry, int retryInterval,
                                     Logger logger, String componentName) throws Exception {

        int attempts = 0;
        while (true) {
            try {
                return task.call();
            } catch (Exception e) {
                logger.info(componentName + "::RetryHandler, Exception occurred, Sleeping for " + retryInterval
                        + " ms before retrying");

                attempts++;

                if (attempts >= maxRetry) {
                    logger.info(componentName + "::RetryHandler, Max retry reached exiting retry process...");
                    throw e;
                } else {
                    // An InterruptedException from this sleep is not caught by this try, so it
                    // ends the retry loop at once.
                    Thread.sleep(retryInterval);
                }

                if (clientExpiryChecker.hasClientExpired()) {
                    // The returned client is discarded here; only the provider's own side effect
                    // carries the new client to the next attempt.
                    graphClientProvider.refreshGraphServiceClient();
                }
            }
        }
    }
    
    
    /**
     * Returns a new client from the manager when expired, otherwise currentClient, so callers must
     * keep using the returned value.
     */
    public static GraphServiceClient checkForGraphClientExpiry(long accountId, GraphServiceClient currentClient,
                                                               Logger logger, String componentName) {
        if (TeamsGraphClientManager.checkForGraphClientExpiry(accountId)) {
            logger.info(componentName
                    + "::checkForGraphClientExpiry() Graph Client Expired. Creating a new client for o365AccountId = "
                    + accountId);
            return TeamsGraphClientManager.getInstance().getClient(accountId, false);
        } else {
            return currentClient;
        }
    }

    @FunctionalInterface
    public interface GraphClientProvider {
        GraphServiceClient refreshGraphServiceClient();
    }
    
    @FunctionalInterface
    public interface ClientExpiryChecker {
        boolean hasClientExpired();

    }
}
