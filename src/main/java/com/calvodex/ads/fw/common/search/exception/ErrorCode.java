package com.calvodex.ads.fw.common.search.exception;

/**
 * Errors of the search query language, each with the resource key of its message.
 */
public enum ErrorCode {
    /** The search query could not be turned into search criteria. */
    A101("ads.search.error.invalid_query");

    /**
     * Holds the resource key only, never the message text itself.
     */
    private final String messageKey;

    ErrorCode(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
