// Stand-in for the host framework's authentication layer: raised when a password change is refused
// (wrong old password, reused password, no such account).
package com.adventnet.authentication;

public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
