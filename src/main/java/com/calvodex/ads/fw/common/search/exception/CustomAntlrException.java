package com.calvodex.ads.fw.common.search.exception;

/**
 * A failure to process a search query with the ANTLR parser; the message is the error code and
 * the resource key of its message, the cause the exception that made it fail.
 */
public class CustomAntlrException extends RuntimeException {

    public CustomAntlrException(ErrorCode errorCode, Throwable cause) {
        // Example: A101 gives the message "A101: ads.search.error.invalid_query".
        super(errorCode.name() + ": " + errorCode.getMessageKey(), cause);
    }
}
