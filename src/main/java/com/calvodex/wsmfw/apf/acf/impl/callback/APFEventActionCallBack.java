/*
 * Base callback that keeps the reference id and event flag given to onInit. getRefId returns that
 * stored id, which stays null until onInit has run. onComplete does nothing unless a subclass
 * overrides it.
 */
package com.calvodex.wsmfw.apf.acf.impl.callback;

import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

public abstract class APFEventActionCallBack implements APFEventActionCallbackInterface {
    private static final long serialVersionUID = 1L;
    private Object refId = null;
    @SuppressWarnings("unused")
    private boolean isEvent = false;

    @Override
    public void onInit(Object refId, boolean isEvent) {
        this.refId = refId;
        this.isEvent = isEvent;

    }
    @Override
    public void onComplete() {
        //Load on complete call back
    }

    @Override
    public Object getRefId() {
        return this.refId;
    }


}
