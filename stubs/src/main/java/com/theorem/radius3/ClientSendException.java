// Stand-in for a RADIUS client library: the request could not be sent.
package com.theorem.radius3;

public class ClientSendException extends RADIUSException {

    public ClientSendException(String message, Throwable cause) {
        super(message, cause);
    }
}
