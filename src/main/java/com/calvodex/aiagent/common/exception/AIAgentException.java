/*
 * Checked exception that carries a status code. Every constructor ends in one of four that pass
 * Exception a message built by ErrorCodeFormatter, so it reads "[code] text". Suppression is
 * always disabled. Constructors without a boolean capture a stack trace, and passing false skips
 * that capture. Either the status code's own message or a caller's message is used, never both.
 */
package com.calvodex.aiagent.common.exception;

import com.calvodex.aiagent.common.exception.codes.StatusCodeProvider;

public class AIAgentException extends Exception {

    private final StatusCodeProvider errorCode;

    public AIAgentException(StatusCodeProvider errorCode) {
        this(errorCode, true);
    }

    public AIAgentException(StatusCodeProvider errorCode, String message) {
        this(errorCode, message, true);
    }

    public AIAgentException(StatusCodeProvider errorCode, Throwable cause) {
        this(errorCode, cause, true);
    }

    public AIAgentException(StatusCodeProvider errorCode, String message, Throwable cause) {
        this(errorCode, message, cause, true);
    }

    public AIAgentException(StatusCodeProvider errorCode, boolean writableStackTrace) {
        super(ErrorCodeFormatter.format(errorCode), null, false, writableStackTrace);
        this.errorCode = errorCode;
    }

    public AIAgentException(StatusCodeProvider errorCode, String message, boolean writableStackTrace) {
        // A custom message replaces the status text rather than adding to it: INVALID_COMPONENT_ID
        // with "id 7" gives "[500003] id 7".
        super(ErrorCodeFormatter.format(errorCode, message), null, false, writableStackTrace);
        this.errorCode = errorCode;
    }

    public AIAgentException(StatusCodeProvider errorCode, Throwable cause, boolean writableStackTrace) {
        super(ErrorCodeFormatter.format(errorCode), cause, false, writableStackTrace);
        this.errorCode = errorCode;
    }

    public AIAgentException(StatusCodeProvider errorCode, String message, Throwable cause, boolean writableStackTrace) {
        super(ErrorCodeFormatter.format(errorCode, message), cause, false, writableStackTrace);
        this.errorCode = errorCode;
    }

    public StatusCodeProvider getErrorCode() {
        return errorCode;
    }
}
