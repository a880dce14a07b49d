/*
 * A login failure that keeps a status message and an error code, so a caller can return them as a
 * fixed-shape error response.
 */
package com.adventnet.sym.adsm.common.server;

import java.util.Properties;

import javax.security.auth.login.LoginException;

public class LocalizedLoginException extends LoginException {
    
    private String errorMessage, errorCode;
    
    public LocalizedLoginException (String errorMessage, String errorCode) {
        super(errorMessage);
        this.fillInStackTrace();
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
    
    public String getErrorCode() {
        return this.errorCode;
    }
    
    /**
     * Builds a fresh Properties on each call with SEVERITY fixed to SEVERE; since Properties is a
     * Hashtable, a null code or message makes put throw NullPointerException.
     */
    public Properties getErrorResponse() {
        Properties errorProp = new Properties();
        errorProp.put("SEVERITY", "SEVERE");
        errorProp.put("ERROR_CODE", this.errorCode);
        errorProp.put("STATUS_MESSAGE", this.errorMessage);
        return errorProp;
    }
    
}
