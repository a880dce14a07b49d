/*
 * When an APF event action completes, builds a response from this callback's reference id and
 * hands it to the management framework's result listener.
 */
package com.calvodex.wsmfw.apf.mgmtfw.callback;

import com.calvodex.wsmfw.apf.acf.impl.callback.APFEventActionCallBack;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.entity.RestApiEntityResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.MgmtFwResultListener;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwAbstractResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFMgmtEventActionCallback extends APFEventActionCallBack {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(APFMgmtEventActionCallback.class.getName());
    @Override
    public void onComplete() {
        LOGGER.log(Level.SEVERE, "Response object for the management :: ");
        MgmtFwResultListener mgmtFwResultListener = new MgmtFwResultListener();
        // A new listener is created for each completion, and the response carries only the
        // inherited reference id.
        MgmtFwAbstractResponse response = new RestApiEntityResponse(super.getRefId());
        mgmtFwResultListener.onComplete(response);
        LOGGER.log(Level.SEVERE, "Ready to send the response to management :: ");
    }
}
