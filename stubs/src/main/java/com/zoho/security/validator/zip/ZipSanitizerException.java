// Stand-in for the maker's security library: a zip archive broke a sanitizer rule. It is the
// request security layer's IAMSecurityException, so callers catch it as that; the error code names
// the rule (ZIPSANITIZER_INVALID_ZIP for an archive that cannot be read, e.g. a wrong password).
package com.zoho.security.validator.zip;

import com.adventnet.iam.security.IAMSecurityException;

public class ZipSanitizerException extends IAMSecurityException {

    private static final long serialVersionUID = 1L;

    public ZipSanitizerException(String errorCode, String message) {
        super(errorCode, errorCode + ": " + message);
    }

    public ZipSanitizerException(String errorCode, String message, Throwable cause) {
        super(errorCode, errorCode + ": " + message);
        initCause(cause);
    }
}
