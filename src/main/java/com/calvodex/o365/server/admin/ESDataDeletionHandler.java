package com.calvodex.o365.server.admin;

public class ESDataDeletionHandler {

    /**
     * Volatile so threads polling isDeleteRunning see the latest value without taking a lock.
     */
    private static volatile boolean deleteRunning = false;

    /** True while an ES data deletion is in progress. */
    public static boolean isDeleteRunning() {
        return deleteRunning;
    }
}
