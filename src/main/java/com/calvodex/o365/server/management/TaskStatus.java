/*
 * Defines task status values, each pairing a numeric code with a message key, plus helpers that
 * map between codes, constants, messages and UI categories. A static map filled from values()
 * resolves a code back to its constant, and getStatusArray expands a UI category into the codes it
 * covers. getTaskStatus(List) folds several statuses into one overall result. MessageType applies
 * the same code-to-constant lookup to message formats and marks which formats carry arrays.
 */
package com.calvodex.o365.server.management;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The numeric codes are stored and looked up; FAILURE is -99 and the codes are not in declaration
 * order, so compare by code, never by ordinal.
 */
public enum TaskStatus {

    NOT_PROCESSED(0, "o365.mgmt.error_msg.error.not_processed"),

    WAITING(1, "o365.common.text.waiting"),

    SUCCESS(2, "o365.common.text.success"),

    PARTIAL_SUCCESS(3, "o365.common.text.partial_success"),

    STOPPED(4, "o365.common.text.stopped"),

    /**
     * ManagementTask writes this code for a row whose input could not be processed before it runs.
     */
    FAILURE(-99, "o365.common.text.failure"),

    FUTURE(6, "o365.common.text.future"),

    /**
     * ManagementTask stores a row that returns this code as PENDING_DELAYED_TASK and attaches a
     * delayed schedule to it.
     */
    PAUSE(7, "o365.common.text.paused"),

    ERROR(8, "o365.common.text.error"),

    SUCCESS_WITH_DELEGATION_EXCLUSION(11, "o365.common.text.success_delegation_exclusion"),

    PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION(12, "o365.common.text.partial_success_delegation_exclusion"),

    FAILURE_WITH_DELEGATION_EXCLUSION(13, "o365.common.text.failure_delegation_exclusion"),

    /**
     * This shares its message key with ERROR, so getMessage(8) and getMessage(10) return the same
     * text key.
     */
    DELEGATION_ERROR(10, "o365.common.text.error"),

    PARTIAL_SUCCESS_WITH_DELEGATION_ERROR(14, "o365.common.text.partial_success_delegation_error"),

    FAILURE_WITH_DELEGATION_ERROR(15, "o365.common.text.failure_delegation_error"),

    INVALID_ATTRIB_SET_ERROR(16, "o365.mgmt.error_msg.error.invalid_attrib_set"),

    INVALID_ATTRIB_SET_WITH_DELEGATION_EXCLUSION(17, "o365.mgmt.task.error_status.invalid_attrib_set_with_delegation_exclusion"),

    PENDING_DELAYED_TASK(18, "o365.common.text.pending"),

    PREVENT_DUPLICATION_FAILURE(19, "o365.mgmt.error_msg.duplicate_value_found");

    private int statusCode;
    private String message;
    /**
     * Keyed by status code; every code here is distinct, so each constant gets exactly one entry
     * and no put overwrites another.
     */
    private static final Map<Integer, TaskStatus> LOOKUP;

    static {
        // Enum constants are constructed before this static block runs, so values() already holds
        // every status here.
        LOOKUP = new HashMap<>();

        for (TaskStatus status : values()) {
            LOOKUP.put(status.getStatusCode(), status);
        }
    }

    TaskStatus(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode(){
        return statusCode;
    }

    public String getMessage() {
        return this.message ;
    }

    /**
     * Anything other than SUCCESS or FAILURE returns PARTIAL_SUCCESS at once, a mix of both gives
     * PARTIAL_SUCCESS, and an empty list gives FAILURE.
     */
    public static TaskStatus getTaskStatus(List<TaskStatus> statusList){
        int success = 0;
        int failure = 0;
        for(TaskStatus status : statusList){

            if(status.equals(SUCCESS)){
                success++;
            }
            else if(status.equals(FAILURE)){
                failure++;
            }
            else{
                return PARTIAL_SUCCESS;
            }
        }

        // For example, [SUCCESS, SUCCESS] returns SUCCESS, [FAILURE] returns FAILURE, and
        // [SUCCESS, FAILURE] reaches this branch with 1 and 1 and returns PARTIAL_SUCCESS.
        if(success != 0 && failure != 0){
            return PARTIAL_SUCCESS;
        }

        if(success != 0){
            return TaskStatus.SUCCESS;
        }
        return FAILURE;
    }

    /**
     * Maps a UI category to its status codes; an unknown category returns null.
     */
    public static Integer [] getStatusArray(String category) {
        // A null category throws NullPointerException here, because equals is called on it.
        if (category.equals("NOT_PROCESSED")) {
            return new Integer[]{NOT_PROCESSED.getStatusCode()};
        }

        if (category.equals("UNDER_EXECUTION")) {
            // PENDING_DELAYED_TASK is counted as under execution, so paused inputs are not shown
            // as finished.
            return new Integer[]{WAITING.getStatusCode(), PAUSE.getStatusCode(), FUTURE.getStatusCode(), PENDING_DELAYED_TASK.getStatusCode()};
        }

        if (category.equals("PARTIAL_SUCCESS")) {
            return new Integer[]{PARTIAL_SUCCESS.getStatusCode(), PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION.getStatusCode(), PARTIAL_SUCCESS_WITH_DELEGATION_ERROR.getStatusCode()};
        }

        if (category.equals("SUCCESS")) {
            return new Integer[]{SUCCESS.getStatusCode(), SUCCESS_WITH_DELEGATION_EXCLUSION.getStatusCode()};
        }

        // STOPPED (4) appears in no category, so no list returned by this method matches a stopped
        // input.
        if (category.equals("FAILURE")) {
            return new Integer[]{ERROR.getStatusCode(), DELEGATION_ERROR.getStatusCode(), FAILURE_WITH_DELEGATION_EXCLUSION.getStatusCode(), FAILURE_WITH_DELEGATION_ERROR.getStatusCode(), INVALID_ATTRIB_SET_ERROR.getStatusCode(), INVALID_ATTRIB_SET_WITH_DELEGATION_EXCLUSION.getStatusCode(), PREVENT_DUPLICATION_FAILURE.getStatusCode(), FAILURE.getStatusCode()};
        }

        return null;
    }

    /** The status with this code; null for codes that no constant defines. */
    public static TaskStatus getTaskStatus(int statusCode) {
        return LOOKUP.get(statusCode);
    }

    /**
     * Gives the same result as the instance getStatusCode; a null status throws
     * NullPointerException.
     */
    public static int getStatusCode(TaskStatus status) {
        return status.statusCode;
    }

    /**
     * Returns null for codes that no constant defines.
     */
    public static String getMessage(int status){
        if(LOOKUP.containsKey(status)){
            return LOOKUP.get(status).getMessage();
        }
        return null;
    }

    /**
     * Codes 0 to 3 map to the four formats; any other code looks up to null.
     */
    public enum MessageType{

        STRING(0),
        RULE_VALIDATION(1),
        ARRAY_OF_OBJECTS(2),
        ARRAY_OF_OBJECTS_STRINGS(3);

        int type;
        private static final Map<Integer, MessageType> LOOKUP;

        static {
            LOOKUP = new HashMap<>();

            for (MessageType messageType : values()) {
                LOOKUP.put(messageType.getMessageType(), messageType);
            }
        }

        MessageType(int messageType) {
            this.type = messageType;
        }

        public int getMessageType(){
            return this.type;
        }

        public static MessageType getMessageType(int type){
            return LOOKUP.get(type);
        }

        public static MessageType getMessageType(Long type){
            // Throws NullPointerException when type is null.
            return LOOKUP.get(type.intValue());
        }

        /**
         * Every type except STRING counts as an array format, so a new constant returns false
         * until it is added to this check.
         */
        public boolean isArrayType() {
            if(this == RULE_VALIDATION || this == ARRAY_OF_OBJECTS || this == ARRAY_OF_OBJECTS_STRINGS) return true;
            return false;
        }
    }
}
