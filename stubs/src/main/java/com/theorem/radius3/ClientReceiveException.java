// Stand-in for a RADIUS client library: no valid answer came back (timeout, or an answer that does
// not match the request or the shared secret).
package com.theorem.radius3;

public class ClientReceiveException extends RADIUSException {

    public ClientReceiveException(String message) {
        super(message);
    }

    public ClientReceiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
