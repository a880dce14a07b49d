package com.calvodex.ads.fw.iamapps.cloud.salesforce;

/**
 * A failure reported by the Salesforce connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class SalesForceException extends Exception {

    public SalesForceException(String message) {
        super(message);
    }
}
