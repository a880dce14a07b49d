package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.decision;

import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;

/**
 * Decides whether an action of a sub process runs after the previous one, or is skipped; the class
 * is named in the decision's definition and made with its public no-argument constructor.
 */
public interface MgmtFwActionDecisionHandler {

    boolean canPerformAction(String actionId, MgmtFwProcessAction previousAction, Long prevActionExecId);
}
