/*
 * Turns SSL tool error codes into formatted status objects. Each code is an eight-digit string
 * constant. getErrorObject pairs the code with a localisation message key and the SEVERE severity
 * key, and builds the result through getFormattedStatus, inherited from ADSErrorHandler.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.util.ADSErrorHandler;

import org.json.JSONObject;

public class SSLErrorHandler extends ADSErrorHandler {
    /**
     * Codes run from 00006003 to 00006022 with no gaps, plus 00006030 for anything unrecognised. A
     * new code needs both a constant here and a case in getErrorObject, or it is reported as
     * unexpected.
     */
    public static final String INCORRECT_PASSWORD = "00006003";
    public static final String CA_CERTS_UNAVAILABLE = "00006004";
    public static final String EMPTY_ZIP_FILE = "00006005";
    public static final String INVALID_CERTIFICATE_FILE = "00006006";
    public static final String KEY_PAIR_MISSING = "00006007";
    public static final String UNSUPPORTED_ALGORITHM = "00006008";
    public static final String INVALID_CERTIFICATE_PATH = "00006009";
    public static final String KEYSTORE_NOT_INITIALIZED = "00006010";
    public static final String CERTIFICATE_EXPIRED = "00006011";
    public static final String CERTIFICATE_NOT_YET_VALID = "00006012";
    public static final String CERTIFICATE_SOON_TO_EXPIRE = "00006013";
    public static final String CN_MISMATCH = "00006014";
    public static final String PASSWORD_REQUIRED = "00006015";
    public static final String USER_CERTIFICATE_NOT_FOUND = "00006016";
    public static final String EMPTY_CERTIFICATE_FILE = "00006017";
    public static final String INVALID_FILE_TYPE = "00006018";
    public static final String MISSING_PARAMS = "00006019";
    public static final String INVALID_ZIP_FILE = "00006020";
    public static final String INSUFFICIENT_PASSWORD_LENGTH = "00006021";
    public static final String RESTRICTED_CERTIFICATE_TYPE = "00006022";
    public static final String UNEXPECTED_ERROR = "00006030";

    /**
     * Every mapped code uses this one severity key; no other level is produced here.
     */
    private static final String SEVERE = "ads.ssl_tool.severity.severe";

    /**
     * Each case returns at once, so there is no fall-through, and a switch on a String throws
     * NullPointerException for a null code. For example, "00006011" yields the certificate_expired
     * message with code 00006011.
     */
    public static JSONObject getErrorObject (String errorCode) {
        switch (errorCode) {
            case INCORRECT_PASSWORD:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.incorrect_password", errorCode);
            case CA_CERTS_UNAVAILABLE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.ca_certs_unavailable", errorCode);
            case EMPTY_ZIP_FILE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.empty_zip_file", errorCode);
            case INVALID_CERTIFICATE_FILE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.invalid_certificate_file", errorCode);
            case KEY_PAIR_MISSING:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.key_pair_missing", errorCode);
            case UNSUPPORTED_ALGORITHM:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.unsupported_algorithm", errorCode);
            case INVALID_CERTIFICATE_PATH:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.invalid_certificate_path", errorCode);
            case KEYSTORE_NOT_INITIALIZED:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.keystore_not_initialized", errorCode);
            case CERTIFICATE_EXPIRED:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.certificate_expired", errorCode);
            case CERTIFICATE_NOT_YET_VALID:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.certificate_not_yet_valid", errorCode);
            case CERTIFICATE_SOON_TO_EXPIRE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.certificate_soon_to_expire", errorCode);
            case CN_MISMATCH:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.cn_mismatch", errorCode);
            case PASSWORD_REQUIRED:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.password_required", errorCode);
            case USER_CERTIFICATE_NOT_FOUND:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.user_certificate_not_found", errorCode);
            case INVALID_FILE_TYPE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.invalid_file_type", errorCode);
            case EMPTY_CERTIFICATE_FILE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.empty_certificate_file", errorCode);
            case INVALID_ZIP_FILE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.invalid_zip_file", errorCode);
            case MISSING_PARAMS:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.missing_params", errorCode);
            // For this constant and RESTRICTED_CERTIFICATE_TYPE the message key names differ from
            // the constant names: fips_insufficient_password_length and
            // restricted_certificate_extension.
            case INSUFFICIENT_PASSWORD_LENGTH:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.fips_insufficient_password_length", errorCode);
            case RESTRICTED_CERTIFICATE_TYPE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.restricted_certificate_extension", errorCode);
        }
        // Reached for any unmatched code, including UNEXPECTED_ERROR itself. The reported code is
        // replaced by 00006030; for example, "00006099" comes back as 00006030 with the
        // unexpected_error message, so the code that was passed in does not appear in the result.
        return getFormattedStatus(SEVERE, "ads.ssl_tool.message.unexpected_error", UNEXPECTED_ERROR);
    }
}
