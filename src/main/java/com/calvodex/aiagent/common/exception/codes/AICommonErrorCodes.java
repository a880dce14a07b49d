/*
 * General status codes numbered 20001 to 20005. They cover internal errors, missing entries,
 * database access, changes to read-only objects and unsupported deep-copy types. Each constant
 * uses the two-argument constructor, so isI18N is false and the text prints exactly as written
 * inside "[code] text".
 */
package com.calvodex.aiagent.common.exception.codes;

public enum AICommonErrorCodes implements StatusCodeProvider {

    INTERNAL_SERVER_ERROR(20001L, "Internal Server Error"),
    ENTRY_NOT_FOUND(20002L, "No entries for the given ID is present"),
    DATABASE_ACCESS_FAILURE(20003L, "Some Exception occured while Accessing Database"),
    READ_ONLY_OBJECT_MODIFICATION_DENIED(20004L, "This JSONObject is read-only and cannot be modified"),
    DEEP_COPY_UNSUPPORTED_TYPE(20005L, "Unsupported type for deep copy");

    private final Long errorCode;

    private final String errorMessage;
    private final boolean isI18N;

    AICommonErrorCodes(Long errorCode, String errorMessage, boolean isI18N) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.isI18N = isI18N;
    }

    AICommonErrorCodes(Long errorCode, String errorMessage) {
        this(errorCode, errorMessage, false);
    }

    @Override
    public Long getCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    @Override
    public boolean isI18N() {
        return isI18N;
    }

}
