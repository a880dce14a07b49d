// Stand-in for the host framework's authentication layer: base of a second-factor check that the
// sign-in runs after the password; an implementation checks the code the user sent in the request.
package com.adventnet.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TwoFactorAuthImpl {

    /** True when the second factor sent in the request is right for the user. */
    public abstract boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response)
            throws Exception;
}
