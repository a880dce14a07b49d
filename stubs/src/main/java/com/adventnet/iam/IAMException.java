// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the error a call to
// the identity service ends in, with the service's error code and its description.
package com.adventnet.iam;

public class IAMException extends Exception {

    private final String errorDescription;

    public IAMException(String errorCode, String errorDescription) {
        super(errorCode + ": " + errorDescription);
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
