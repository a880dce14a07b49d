/*
 * String keys for connection settings and action names; each constant's value equals its own name,
 * except the action constants described below.
 */
package com.calvodex.wsmfw.apf.integration.connection;

public class APFConnectionConstants {
    public static final String MODULE_NAME="MODULE_NAME";

    public static final String REFRESH_TOKEN_URL = "REFRESH_TOKEN_URL";

    /**
     * Constants ending in _ACTION drop that suffix in their value, so RENEW_ACTION,
     * VALIDATE_ACTION and AUTHORIZE_ACTION hold RENEW, VALIDATE and AUTHORIZE, while REVOKE,
     * TFA_REQUEST and TFA_EXCHANGE keep their full names.
     */
    public static final String RENEW_ACTION = "RENEW";

    public static final String KEY_BASED_CREDENTIAL_AUTHORIZATION_URL="KEY_BASED_CREDENTIAL_AUTHORIZATION_URL";
    public static final String BASIC_CREDENTIAL_VALIDATION_URL="BASIC_CREDENTIAL_VALIDATION_URL";


    public static final String VALIDATE_TOKEN_URL = "VALIDATE_TOKEN_URL";
    public static final String VALIDATE_ACTION = "VALIDATE";

    public static final String REVOCATION_URL = "REVOCATION_URL";
    public static final String REVOKE = "REVOKE";

    public static final String TFA_AUTHENTICATION_URL = "TFA_AUTHENTICATION_URL";
    public static final String TFA_REQUEST = "TFA_REQUEST";

    public static final String TFA_EXCHANGE_URL = "TFA_EXCHANGE_URL";
    public static final String TFA_EXCHANGE = "TFA_EXCHANGE";

    public static final String TOKEN_URL = "TOKEN_URL";
    public static final String VALIDATION_URL = "VALIDATION_URL";
    public static final String AUTHORIZE_ACTION = "AUTHORIZE";

    public static final String ACTION_URL = "ACTION_URL";



}
