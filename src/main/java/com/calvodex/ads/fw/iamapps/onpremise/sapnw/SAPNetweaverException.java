package com.calvodex.ads.fw.iamapps.onpremise.sapnw;

/**
 * A failure reported by the SAP NetWeaver connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class SAPNetweaverException extends Exception {

    /**
     * Pass the eSTATUS text as the message, since the user sees it unchanged.
     */
    public SAPNetweaverException(String message) {
        super(message);
    }
}
