// Stand-in for the host framework's web client components: failure of a component while it builds
// what a page shows.
package com.adventnet.webclient;

public class ClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
