/*
 * Codes for AI platform and vendor errors, found either by number or by the string code a vendor
 * reports. For example, "insufficient_quota" resolves to INSUFFICIENT_CREDITS. isI18N defaults to
 * true, and VENDOR_ALREADY_REGISTERED is the only constant that passes false. Unknown numbers
 * resolve to SOMETHING_WENT_WRONG and unknown strings to API_ERROR_OCCURRED.
 */
package com.calvodex.aiagent.common.exception.codes;

import java.util.HashMap;
import java.util.Map;

/**
 * AI platform error codes and status.
 * <p>
 * These codes are used to communicate the issue to the client. Codes with a
 * string error code can be looked up by that string.
 * </p>
 */
public enum PlatformAIErrorCode implements StatusCodeProvider {

    SOMETHING_WENT_WRONG(-1L, "ads.ai.status.encoutered_problem"),
    API_ERROR_OCCURRED(-2L, "ads.ai.status.api_error_occurred"),
    CONTENT_FILTERED(400L, "ads.ai.status.content_filtered"),
    INVALID_API_KEY(22001L, "ads.ai.status.invalid.apikey", "401"),
    INVALID_API_KEY_OPENAI(22002L, "ads.ai.status.invalid.apikey", "invalid_api_key"),
    VENDOR_ALREADY_REGISTERED(22015L, "Vendor already Registered", false),
    INSUFFICIENT_CREDITS(21008L, "ads.ai.status.credits.lessthan.min.credit", "insufficient_quota"),
    INVALID_DEPLOYMENT_MODEL(100001L, "ads.ai.status.invalid.model", "DeploymentNotFound"),
    RATE_LIMIT_REACHED(100002L, "ads.ai.status.rate_limit_reached", "RateLimitReached"),
    /**
     * The three rate-limit constants share number 100002 but each has its own string code, so each
     * is reachable by its string.
     */
    RATE_LIMIT_REACHED_OPENAI(100002L, "ads.ai.status.rate_limit_reached", "rate_limit_exceeded"),
    RATE_LIMIT_REACHED_AZURE(100002L, "ads.ai.status.rate_limit_reached", "too_many_requests"),
    INVALID_ENDPOINT_URL(100003L, "ads.ai.status.invalid.endpoint", "unknown host exception"),;

    private final long errorCode;
    private final String stringErrorCode;
    private final String errorMessage;
    private final boolean isI18N;

    private PlatformAIErrorCode(long errorCode, String errorMessage) {
        this(errorCode, errorMessage, null, true);
    }

    private PlatformAIErrorCode(long errorCode, String errorMessage, boolean isI18N) {
        this(errorCode, errorMessage, null, isI18N);
    }

    private PlatformAIErrorCode(long errorCode, String errorMessage, String stringErrorCode) {
        this(errorCode, errorMessage, stringErrorCode, true);
    }

    private PlatformAIErrorCode(long errorCode, String errorMessage, String stringErrorCode, boolean isI18N) {
        this.errorCode = errorCode;
        this.stringErrorCode = stringErrorCode;
        this.errorMessage = errorMessage;
        this.isI18N = isI18N;
    }

    @Override
    public Long getCode() {
        return this.errorCode;
    }

    @Override
    public String getMessage() {
        return this.errorMessage;
    }

    @Override
    public boolean isI18N() {
        return isI18N;
    }

    /**
     * These maps are declared after the constants, and enum constants are initialised first.
     * values() is therefore complete when the static block below fills the maps once at class
     * load.
     */
    private static final Map<Long, PlatformAIErrorCode> VALUE_MAP = new HashMap<>();
    private static final Map<String, PlatformAIErrorCode> STRING_VALUE_MAP = new HashMap<>();

    static {
        for (PlatformAIErrorCode platformAIErrorCode : PlatformAIErrorCode.values()) {
            // values() follows declaration order and put overwrites, so for a shared number the
            // last constant wins: 100002 resolves to RATE_LIMIT_REACHED_AZURE.
            VALUE_MAP.put(platformAIErrorCode.errorCode, platformAIErrorCode);
            // Constants without a string code can only be found by number. These are
            // SOMETHING_WENT_WRONG, API_ERROR_OCCURRED, CONTENT_FILTERED and
            // VENDOR_ALREADY_REGISTERED.
            if (platformAIErrorCode.stringErrorCode != null) {
                STRING_VALUE_MAP.put(platformAIErrorCode.stringErrorCode, platformAIErrorCode);
            }
        }
    }

    /**
     * For example, 21008L gives INSUFFICIENT_CREDITS, while 999L or null, neither of which is a
     * stored key, gives SOMETHING_WENT_WRONG.
     */
    public static StatusCodeProvider getStatusCode(Long statusCode) {
        return VALUE_MAP.getOrDefault(statusCode, PlatformAIErrorCode.SOMETHING_WENT_WRONG);
    }

    /**
     * Matching is exact and case-sensitive. "RateLimitReached" finds RATE_LIMIT_REACHED, but
     * "ratelimitreached" or null falls back to API_ERROR_OCCURRED.
     */
    public static StatusCodeProvider getStatusCode(String statusCode) {
        return STRING_VALUE_MAP.getOrDefault(statusCode, PlatformAIErrorCode.API_ERROR_OCCURRED);
    }
}
