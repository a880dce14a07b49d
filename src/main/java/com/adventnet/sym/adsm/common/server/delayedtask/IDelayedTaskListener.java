/*
 * Contract for work run with a task's input properties, ids and resource bundle, which then
 * reports success, a status message and completion.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Properties;

public interface IDelayedTaskListener {
    
    public void executeTask(Properties inputDetails, Long delayedTaskId, Long objectId, AdventNetResourceBundle rb);
    public boolean getExecutionStatus();
    public String getStatusMessage();
    public boolean isCompleted();
    
}
