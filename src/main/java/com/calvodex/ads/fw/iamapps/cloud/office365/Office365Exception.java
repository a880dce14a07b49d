package com.calvodex.ads.fw.iamapps.cloud.office365;

/**
 * A failure reported by the Office 365 connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class Office365Exception extends Exception {

    public Office365Exception(String message) {
        super(message);
    }
}
