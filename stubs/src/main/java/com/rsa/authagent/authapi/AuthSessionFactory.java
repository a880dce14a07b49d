// Stand-in for the RSA SecurID authentication agent API's session factory. This build has no
// SecurID agent and reaches no Authentication Manager, so the sessions it opens deny every
// passcode (see AuthSession).
package com.rsa.authagent.authapi;

public class AuthSessionFactory {

    private boolean shutDown;

    private AuthSessionFactory() {
    }

    public static AuthSessionFactory getInstance() throws AuthAgentException {
        return new AuthSessionFactory();
    }

    public synchronized AuthSession createUserSession() throws AuthAgentException {
        if (shutDown) {
            throw new AuthAgentException("The RSA SecurID session factory has been shut down");
        }
        return new AuthSession();
    }

    public synchronized void shutdown() throws AuthAgentException {
        shutDown = true;
    }
}
