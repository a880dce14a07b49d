// Stand-in for the host's persistence layer: a table definition that is missing or wrong.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
