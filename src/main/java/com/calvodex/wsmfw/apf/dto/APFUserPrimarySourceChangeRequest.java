/*
 * Holds the application type a user's primary source moves from and the one it moves to. Both
 * values are kept in final fields, set once by the constructor and read back through two getters,
 * with no null check.
 */
package com.calvodex.wsmfw.apf.dto;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

public class APFUserPrimarySourceChangeRequest {

    private final ApplicationConstants.APFAppType changedFrom;
    private final ApplicationConstants.APFAppType changedTo;

    public APFUserPrimarySourceChangeRequest(ApplicationConstants.APFAppType changedFrom, ApplicationConstants.APFAppType changedTo) {
        this.changedFrom = changedFrom;
        this.changedTo = changedTo;
    }

    public ApplicationConstants.APFAppType getChangedFrom() {
        return changedFrom;
    }

    public ApplicationConstants.APFAppType getChangedTo() {
        return changedTo;
    }
}
