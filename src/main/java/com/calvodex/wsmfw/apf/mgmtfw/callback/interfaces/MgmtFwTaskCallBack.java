package com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces;

import java.io.Serializable;

/**
 * Task completion callback; it is Serializable so it can be stored or sent along with the task it
 * belongs to.
 */
public interface MgmtFwTaskCallBack<T> extends Serializable {

    /**
     * Method to handle the completion of a task.
     *
     */
    void onTaskComplete(Long taskId, T result);
}
