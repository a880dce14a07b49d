package com.calvodex.ads.fw.iamapps.cloud.zendesk;

/**
 * A failure reported by the Zendesk connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class ZendeskException extends Exception {

    public ZendeskException(String message) {
        super(message);
    }
}
