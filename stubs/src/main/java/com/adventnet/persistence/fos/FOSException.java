// Stand-in for the host's persistence layer: a failure of the fail-over service (FOS).
package com.adventnet.persistence.fos;

public class FOSException extends Exception {

    private static final long serialVersionUID = 1L;

    public FOSException(String message) {
        super(message);
    }

    public FOSException(String message, Throwable cause) {
        super(message, cause);
    }
}
