package com.calvodex.wsmfw.apf.acf.interfaces.callback;

import java.io.Serializable;

/**
 * Extends Serializable, so every implementation is serializable. Fields such as refId must also be
 * serializable for that to succeed.
 */
public interface APFEventActionCallbackInterface extends Serializable {
    /**
     * To initialize the dependent objects used in the flow
     *
     * @param refId
     * @param isEvent
     */
    void onInit(Object refId, boolean isEvent);

    /**
     * Execute after finished the action or error or skipped
     */
    void onComplete();

    /**
     * Use refId in the call back initialization
     *
     *
     * @return
     */
    Object getRefId();
}
