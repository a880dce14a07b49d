/*
 * Looks up the callback implementation registered in the ObjectFactory under a fixed key,
 * initialises it with a reference id and an event flag, and returns it ready for use.
 */
package com.calvodex.wsmfw.apf.acf.util.callback;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEventActionCallbackUtil {
    private static final Logger LOGGER = Logger.getLogger(APFEventActionCallbackUtil.class.getName());

    public static APFEventActionCallbackInterface initialize(final Object refId, final boolean isEvent) {

        try {
            final APFEventActionCallbackInterface apfEventActionCallback = (APFEventActionCallbackInterface) ObjectFactory.getInstance().getImpl("APF_ACTION_CALLBACK_IMPL");
            apfEventActionCallback.onInit(refId, isEvent);
            return apfEventActionCallback;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initialising callback instance", e);
            // A failure in the lookup, the cast or onInit returns null, so callers must check for
            // null.
            return null;
        }
    }
}
