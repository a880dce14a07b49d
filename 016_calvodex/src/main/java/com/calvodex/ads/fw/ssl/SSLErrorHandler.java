/*
 * Maps SSL tool error codes to status JSON objects built by the inherited getFormattedStatus. Each
 * listed code is paired with its own message key, and every code gets the severe severity key. Any
 * code outside the table is reported as the unexpected-error code.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.util.ADSErrorHandler;

import org.json.JSONObject;

/**
 * Only static lookup is done here, so no instance is needed and calls can come in any order.
 */
public class SSLErrorHandler extends ADSErrorHandler
{
    /**
     * These constants are package-private, so callers in this package pass them rather than
     * literals. The switch compares strings exactly, so a value must match character for
     * character, leading zeros included.
     */
    static final String INCORRECT_PASSWORD = "00006003";
    static final String CA_CERTS_UNAVAILABLE = "00006004";
    static final String EMPTY_ZIP_FILE = "00006005";
    static final String INVALID_CERTIFICATE_FILE = "00006006";
    static final String KEY_PAIR_MISSING = "00006007";
    static final String UNSUPPORTED_ALGORITHM = "00006008";
    static final String INVALID_CERTIFICATE_PATH = "00006009";
    static final String KEYSTORE_NOT_INITIALIZED = "00006010";
    static final String CERTIFICATE_EXPIRED = "00006011";
    static final String CERTIFICATE_NOT_YET_VALID = "00006012";
    static final String CERTIFICATE_SOON_TO_EXPIRE = "00006013";
    static final String CN_MISMATCH = "00006014";
    static final String PASSWORD_REQUIRED = "00006015";
    static final String USER_CERTIFICATE_NOT_FOUND = "00006016";
    static final String EMPTY_CERTIFICATE_FILE = "00006017";
    static final String INVALID_FILE_TYPE = "00006018";
    static final String MISSING_PARAMS = "00006019";
    static final String INVALID_ZIP_FILE = "00006020";
    /**
     * UNEXPECTED_ERROR has no case of its own and is produced only by the default branch.
     */
    static final String UNEXPECTED_ERROR = "00006030";

    /**
     * This severity key is shared by every branch, CERTIFICATE_SOON_TO_EXPIRE included.
     */
    private static final String SEVERE = "ads.ssl_tool.severity.severe";

    /**
     * Builds the status for one code by passing the severity key, the matching message key and the
     * code to getFormattedStatus. A null errorCode throws NullPointerException from the string
     * switch before any lookup happens.
     */
    public static JSONObject getErrorObject(String errorCode)
    {
        switch (errorCode)
        {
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
            case EMPTY_CERTIFICATE_FILE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.empty_certificate_file", errorCode);
            case INVALID_FILE_TYPE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.invalid_file_type", errorCode);
            case INVALID_ZIP_FILE:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.invalid_zip_file", errorCode);
            case MISSING_PARAMS:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.missing_params", errorCode);
            // Unknown codes fall through to here, and so does UNEXPECTED_ERROR itself. The status
            // carries UNEXPECTED_ERROR instead of the input, so "99999999" is reported as
            // "00006030" and the value that came in is lost.
            default:
                return getFormattedStatus(SEVERE, "ads.ssl_tool.message.unexpected_error", UNEXPECTED_ERROR);

        }
    }

}
