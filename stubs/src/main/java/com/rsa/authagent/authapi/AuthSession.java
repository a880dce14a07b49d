// Stand-in for the RSA SecurID authentication agent API's user session. This build has no SecurID
// agent and reaches no Authentication Manager, so nobody is ever authenticated: every passcode,
// next tokencode and new PIN is denied (statuses 1 ACCESS_DENIED, 4 NEXT_CODE_BAD, 7 PIN_REJECTED)
// and each denial is logged with the reason.
package com.rsa.authagent.authapi;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthSession {

    private static final Logger LOGGER = Logger.getLogger(AuthSession.class.getName());

    private static final int ACCESS_DENIED = 1;
    private static final int NEXT_CODE_BAD = 4;
    private static final int PIN_REJECTED = 7;
    private static final int MUST_CHOOSE_PIN = 1;

    private static final String NO_SERVER = "RSA SecurID is not available in this build (no Authentication Manager is reachable)";

    private boolean closed;

    AuthSession() {
    }

    /** Reserves the user name for this session; without a server the reservation is refused. */
    public int lock(String userName) throws AuthAgentException {
        return deny("lock of user '" + userName + "'", ACCESS_DENIED);
    }

    public int check(String userName, String passcode) throws AuthAgentException {
        return deny("passcode of user '" + userName + "'", ACCESS_DENIED);
    }

    public int next(String tokencode) throws AuthAgentException {
        return deny("next tokencode", NEXT_CODE_BAD);
    }

    public int pin(String pin) throws AuthAgentException {
        return deny("new PIN", PIN_REJECTED);
    }

    /** The new-PIN policy: the user must choose a numeric PIN of 4 to 8 digits; no system PIN. */
    public PinData getPinData() throws AuthAgentException {
        checkOpen();
        return new PinData(MUST_CHOOSE_PIN, 4, 8, false, "");
    }

    public synchronized void close() throws AuthAgentException {
        closed = true;
    }

    private int deny(String what, int status) throws AuthAgentException {
        checkOpen();
        LOGGER.log(Level.WARNING, "{0}: {1} denied", new Object[] {NO_SERVER, what});
        return status;
    }

    private synchronized void checkOpen() throws AuthAgentException {
        if (closed) {
            throw new AuthAgentException("The RSA SecurID session is closed");
        }
    }
}
