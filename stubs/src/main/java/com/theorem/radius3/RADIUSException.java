// Stand-in for a RADIUS client library: a RADIUS request could not be made.
package com.theorem.radius3;

public class RADIUSException extends Exception {

    public RADIUSException(String message) {
        super(message);
    }

    public RADIUSException(String message, Throwable cause) {
        super(message, cause);
    }
}
