/*
 * Task that asks SAMLIDPAuthHandler to clear consumed SAML assertions, logging its start at INFO.
 * Any exception from the clearing is logged at INFO and swallowed, so executeTask does not raise
 * TaskExecutionException, and stopTask does nothing.
 */
package com.calvodex.ads.server.common;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SAMLAssertionRemovalTask implements Task {
    Logger out = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        out.log(Level.INFO, "Inside SAML Assertion removal Task");
        try{
            SAMLIDPAuthHandler.clearConsumedSAMLAssertion();
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
