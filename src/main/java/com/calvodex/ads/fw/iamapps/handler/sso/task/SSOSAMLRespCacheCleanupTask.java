/*
 * Task-engine job that clears the consumed SAML assertion cache held by SAMLIDPAuthHandler and
 * logs start and end times in epoch milliseconds.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SSOSAMLRespCacheCleanupTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            LOGGER.log(Level.INFO, "SAML Assertion Response Cache Task Started : {0}", System.currentTimeMillis());
            SAMLIDPAuthHandler.clearConsumedSAMLAssertion();
            LOGGER.log(Level.INFO, "SAML Assertion Response Cache Task Ended : {0}", System.currentTimeMillis());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while executing the ResponseCacheCleanupTask: {0}", e.getMessage());
        }
    }

    /**
     * Has nothing to stop, since each run finishes inside executeTask.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
    
}
