/*
 * Maps each deletion state to a fixed integer code and back; fromCode scans all four constants and
 * throws IllegalArgumentException for any unmatched code, such as 4.
 */
package com.calvodex.wsmfw.apf.ControlledPurge.storage;

public enum DeletionStatus {
    
    NOT_MARKED(0),
    PENDING_DELETION(1),
    SUCCESSFULLY_DELETED(2),
    DELETION_ERROR(3);

    private final int code;

    DeletionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DeletionStatus fromCode(int code) {
        for (DeletionStatus status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("Invalid deletion status code: " + code);
    }
}
