/*
 * Sends one alert per condition, a cluster health notification plus a mail, when the search engine
 * is not connected or when its IP has changed. Each condition has its own flag. Once that flag is
 * set, further calls for the same condition only log "Already notified" until a caller clears it
 * through the matching setter.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NodeConnectionNotification {

    public static Logger logger = Logger.getLogger("ESLogger");
    public static AtomicBoolean notifiedForIPChange = new AtomicBoolean(false);
    public static AtomicBoolean notifiedForStatus = new AtomicBoolean(false);

    /**
     * The no-argument form always reports the IP-change case.
     */
    public static void sendNotification() {
        sendNotification(false);
    }

    public static void sendNotification(boolean esnotConnected) {
        // A true argument is gated by notifiedForStatus, a false argument by notifiedForIPChange;
        // the other flag is not consulted.
        if ((esnotConnected && !notifiedForStatus.get()) || (!esnotConnected && !notifiedForIPChange.get())) {
            try {
                logger.severe("Sending notifications ");
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject mailprops = new JSONObject();
                if (esnotConnected) {
                    ESClusterHealthCheck.setESNotification("ES_NOT_CONNECTED");
                    mailprops.put("SUBJECT", rb.getString("ads.elasticsearch.node.esnotconnected.subject"));
                    mailprops.put("MESSAGE", rb.getString("ads.elasticsearch.node.esnotconnected.body"));
                    // The flag is set before sendMail, so a mail that throws still counts as
                    // notified and is not retried. A throw from getString before this point leaves
                    // the flag clear.
                    notifiedForStatus.set(true);
                } else {
                    ESClusterHealthCheck.setESNotification("ES_IP_CHANGED");
                    mailprops.put("SUBJECT", rb.getString("ads.elasticsearch.node.esipchange.subject"));
                    mailprops.put("MESSAGE", rb.getString("ads.elasticsearch.node.esipchange.body"));
                    notifiedForIPChange.set(true);
                }
                MailAction.sendMail(mailprops);
            } catch (Exception ex) {
                logger.severe("Failed to send notification " + ex.getMessage());
            }
        } else {
            logger.severe("Already notified");
        }
    }

    /**
     * Clearing either flag lets the next sendNotification call for that condition alert again.
     */
    public synchronized static void setNotifiedForIPChange(boolean value) {
        notifiedForIPChange.set(value);
    }

    public synchronized static void setNotifiedForStatus(boolean value) {
        notifiedForStatus.set(value);
    }
}
