package com.calvodex.ads.fw.onpremise.resetpassword;

import org.json.JSONObject;

/**
 * The product's own steps after a technician's password was changed (PASSWORD_RESET_IMPL_CLASS
 * implementation), given the change's user object (LOGIN_NAME, DOMAIN_NAME, SERVICE_NAME, ...).
 */
public interface PasswordResetAdapter {

    /**
     * Declared to throw any exception, so implementations need not wrap their failures.
     */
    void postChangePassword(JSONObject userObject) throws Exception;
}
