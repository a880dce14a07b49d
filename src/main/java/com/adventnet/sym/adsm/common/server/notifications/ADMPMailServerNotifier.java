/*
 * Wraps the inherited mail-server notice so that it is hidden from users who have dismissed it.
 * The dismissal lookup runs first, and only when no dismissal is found does the parent's check
 * decide. An exception from either step is logged and treated as no notice.
 */
package com.adventnet.sym.adsm.common.server.notifications;

import com.calvodex.ads.fw.notifications.impl.MailServerNotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPMailServerNotifier extends MailServerNotifier {

    protected static final String NOT_CONFIGURED = "0";
    /**
     * Static and shared by all instances; each constructor resets the "0" entry to an empty
     * object.
     */
    protected static JSONObject notifications = new JSONObject();

    protected static Logger logger = Logger.getLogger("ADSLogger");

    public ADMPMailServerNotifier() {
        try {
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: ADMPMailServerNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        try{
            if(!ADMPNotificationUtil.isNotificationDismissed(getNotificationName(), userId))
                return super.isNotificationAvailable(userId);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return false;
    }
}
