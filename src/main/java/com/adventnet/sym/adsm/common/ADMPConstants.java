package com.adventnet.sym.adsm.common;

/**
 * Product-wide constants.
 */
public final class ADMPConstants {

    /**
     * WEBHOOK_TYPE of ADSMWebHooks rows. Inbound (1) webhooks feed automations, authorization (2)
     * webhooks fetch the credentials an integration calls with, outbound (3) webhooks are the
     * orchestration templates the product calls out with.
     */
    public static final Integer WEBHOOK_TYPE_INBOUND = 1;
    public static final Integer WEBHOOK_TYPE_AUTHORIZATION = 2;
    public static final Integer WEBHOOK_TYPE_OUTBOUND = 3;

    /**
     * Constants only; the class is never instantiated.
     */
    private ADMPConstants() {
    }
}
