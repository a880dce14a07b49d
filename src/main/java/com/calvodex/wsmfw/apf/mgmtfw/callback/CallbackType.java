package com.calvodex.wsmfw.apf.mgmtfw.callback;

/**
 * Represents the types of callbacks that can be triggered for Management Framework tasks.
 * TASK_STATUS_CALLBACK - Callback will be triggered for task status changes.
 * SYNC_REQUEST_CALLBACK - Callback will be triggered for synchronous requests and sync data will be provided.
 */
enum CallbackType {
    /**
     * These names must match the stored CALL_BACK_TYPE strings exactly, because the type is
     * resolved with valueOf.
     */
    SYNC_REQUEST_CALLBACK,
    TASK_STATUS_CALLBACK;

    /**
     * Returns the corresponding CallbackType for the given input string.
     * If the input string does not match a callback type, null is returned.
     *
     * @param value The input string representing callback type.
     * @return The CallbackType corresponding to the input string, or null if not found.
     */
    public static CallbackType valueOfOrNull(String value) {
        try {
            // A null value throws NullPointerException, not IllegalArgumentException, so it is not
            // turned into null here.
            return CallbackType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
