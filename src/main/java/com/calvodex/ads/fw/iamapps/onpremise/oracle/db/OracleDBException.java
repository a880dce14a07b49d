package com.calvodex.ads.fw.iamapps.onpremise.oracle.db;

/**
 * A failure reported by the Oracle Database connector; the message is the status text (eSTATUS) the
 * connector set for it, which is shown to the user.
 */
public class OracleDBException extends Exception {

    /**
     * The message should be the eSTATUS text, since it is shown to the user as it is.
     */
    public OracleDBException(String message) {
        super(message);
    }
}
