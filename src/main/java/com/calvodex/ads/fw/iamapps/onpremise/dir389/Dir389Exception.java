package com.calvodex.ads.fw.iamapps.onpremise.dir389;

/**
 * A failure reported by the 389 Directory Server connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class Dir389Exception extends Exception {

    /**
     * The message should be the eSTATUS text, since it is shown to the user as it is.
     */
    public Dir389Exception(String message) {
        super(message);
    }
}
