package com.calvodex.ads.fw.iamapps.onpremise.ibm;

/**
 * A failure reported by the IBM AS/400 connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class IBMAS400Exception extends Exception {

    /**
     * Pass the eSTATUS text as the message, since the user sees it unchanged.
     */
    public IBMAS400Exception(String message) {
        super(message);
    }
}
