// Stand-in for the host framework's request security layer: a request, file or archive that breaks
// a security rule; getErrorCode() names the rule (e.g. "ZIPSANITIZER_INVALID_ZIP").
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public IAMSecurityException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public IAMSecurityException(String errorCode, Throwable cause) {
        super(errorCode, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
