// Stand-in for the Duo web SDK's exception: a signed Duo response that could not be verified.
package com.duosecurity.duoweb;

public class DuoWebException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuoWebException(String message) {
        super(message);
    }
}
