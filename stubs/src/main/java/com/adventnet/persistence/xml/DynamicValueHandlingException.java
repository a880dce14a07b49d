// Stand-in for the host's persistence layer: a DynamicValueHandler could not work out a value.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicValueHandlingException(String message) {
        super(message);
    }

    public DynamicValueHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
