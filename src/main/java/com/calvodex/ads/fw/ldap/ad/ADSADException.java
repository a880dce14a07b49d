package com.calvodex.ads.fw.ldap.ad;

/**
 * A severe error that the directory layer reported for an operation: its severity, the error
 * code of the directory (e.g. "80072030", no such object), its message, and the key of the
 * object or operation it was reported for. Thrown by ADSADErrorHandler.checkForException.
 */
public class ADSADException extends Exception {

    private final String exceptionSeverity;
    private final String exceptionCode;
    private final String exceptionMsg;
    /**
     * The key is an Object because it may name either a directory object or an operation.
     */
    private final Object exceptionKey;

    public ADSADException(String severity, String code, String message, Object key) {
        // The message goes to super as well, so getMessage and getExceptionMsg return the same
        // text.
        super(message);
        this.exceptionSeverity = severity;
        this.exceptionCode = code;
        this.exceptionMsg = message;
        this.exceptionKey = key;
    }

    public String getExceptionSeverity() {
        return exceptionSeverity;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public Object getExceptionKey() {
        return exceptionKey;
    }
}
