package com.calvodex.ads.fw.iamapps.cloud.google;

/**
 * A failure reported by the Google Workspace connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class GoogleException extends Exception {

    public GoogleException(String message) {
        super(message);
    }
}
