// Stand-in for the host framework's password handling: a password could not be given.
package com.zoho.mickey.exception;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
