// Stand-in for the host framework's server start failure (com.adventnet.mfw.ServerFailureException):
// raised while starting the database server, with an error code (10018: no permission on the
// data directory).
package com.adventnet.mfw;

import java.io.IOException;

public class ServerFailureException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ServerFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
