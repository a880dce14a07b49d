package com.calvodex.wsmfw.apf.templates.datamanager.api;

/**
 * Exception for errors caused by the client's request; its message is shown to the client.
 */
public class ClientErrorException extends Exception {

    /**
     * Constructs a ClientErrorException with the specified error message.
     *
     * @param message the error message describing the reason for the exception
     */
    public ClientErrorException(String message) {
        // Checked, so callers must handle it; the message reaches the client verbatim, so it must
        // hold only client-facing text.
        super(message);
    }
}
