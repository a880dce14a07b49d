/*
 * Wraps the outcome of a validation as a pass/fail flag plus an optional ValidationError, so
 * callers can either read the message or rethrow the error.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

public class ResultModel {
    private final boolean isValid;
    private final ValidationError errorObject;

    public ResultModel(boolean isValid) {
        this.isValid = isValid;
        this.errorObject = null;
    }

    public ResultModel(boolean isValid, ValidationError errorObject) {
        this.isValid = isValid;
        this.errorObject = errorObject;
    }

    public boolean isValid() {
        return isValid;
    }

    public ValidationError getErrorObject() {
        return errorObject;
    }

    /**
     * Throws only when an error object is present, so a result built with the one-argument
     * constructor returns quietly even when isValid is false.
     */
    public void throwError() throws Exception {
        if (this.errorObject == null) {
            return;
        }
        throw getErrorObject();
    }

    public String getMessage() {
        // An absent error yields an empty string rather than null.
        return errorObject == null ? "" : errorObject.getMessage();
    }

}
