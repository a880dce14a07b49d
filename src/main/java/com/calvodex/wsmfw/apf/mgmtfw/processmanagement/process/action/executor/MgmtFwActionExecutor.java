package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.executor;

import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.param.MgmtFwActionParam;

import java.util.HashSet;

/**
 * Runs one action of a management process on its input; the class is named in the action's
 * definition and made with its public no-argument constructor.
 */
public interface MgmtFwActionExecutor {

    /** Performs the action of the execution with its parameters on the data its input handler gave. */
    void executeAction(Long actionExecId, HashSet<MgmtFwActionParam> actionParams, Object data);
}
