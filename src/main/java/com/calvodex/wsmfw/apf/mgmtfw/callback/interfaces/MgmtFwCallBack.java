package com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces;

/**
 * Completion contract for framework operations; the result type R is chosen by each
 * implementation.
 */
public interface MgmtFwCallBack<R> {

    /**
     * Method to be executed upon completion.
     *
     */
    void onComplete(R result);

}
