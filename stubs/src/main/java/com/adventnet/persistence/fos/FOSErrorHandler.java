// Stand-in for the host's persistence layer: told about failures of the fail-over service.
package com.adventnet.persistence.fos;

public interface FOSErrorHandler {

    void handleError(String message, Throwable cause);
}
