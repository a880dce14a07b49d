// Stand-in for the RSA SecurID authentication agent API's exception: a failure talking to the
// Authentication Manager.
package com.rsa.authagent.authapi;

public class AuthAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthAgentException(String message) {
        super(message);
    }
}
