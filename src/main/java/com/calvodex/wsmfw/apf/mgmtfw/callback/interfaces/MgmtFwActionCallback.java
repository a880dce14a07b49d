package com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces;

/**
 * Callback interface for action operations.
 */
public interface MgmtFwActionCallback<R> extends MgmtFwCallBack {
}
