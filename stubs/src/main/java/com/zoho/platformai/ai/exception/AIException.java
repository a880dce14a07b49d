// Stand-in for the maker's AI platform client: the AI client could not be set up or called.
package com.zoho.platformai.ai.exception;

public class AIException extends Exception {

    public AIException(String message) {
        super(message);
    }

    public AIException(String message, Throwable cause) {
        super(message, cause);
    }
}
