package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result;

/**
 * <code>MgmtFwErrorDataHandler.java</code> is a common marker interface
 * for action error data handlers.
 */
public interface MgmtFwErrorDataHandler {
}
