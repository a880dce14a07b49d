// Stand-in for the host's persistence layer: failure of the persistence service itself.
package com.adventnet.persistence;

public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
