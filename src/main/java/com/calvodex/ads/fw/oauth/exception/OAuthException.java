package com.calvodex.ads.fw.oauth.exception;

/**
 * A failed OAuth step (unsupported grant, token endpoint error, ...); the message carries the
 * error the provider returned, e.g. "invalid_grant: ...".
 */
public class OAuthException extends Exception {

    /**
     * Keep the "error: description" form, since callers show the message as the reason.
     */
    public OAuthException(String message) {
        super(message);
    }
}
