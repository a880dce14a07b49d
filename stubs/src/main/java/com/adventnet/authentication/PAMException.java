// Stand-in for the host framework's authentication layer: a login failure raised by a login
// module of the pluggable authentication chain.
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {

    private static final long serialVersionUID = 1L;

    public PAMException(String message) {
        super(message);
    }
}
