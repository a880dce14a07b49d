package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result;

import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;

/**
 * <code>MgmtFwResultDataHandler.java</code> class is common interface,
 * which receive the nature of the result and save accordingly.
 */
public interface MgmtFwResultDataHandler<R> {
    /**
     * <code>handleResult</code> method is used to
     * save the action results based on the action id and
     * action execution id to the persistence.
     */
    void handleResult(Long actionExecId, R responseData, MgmtFwProcessAction action);
}
