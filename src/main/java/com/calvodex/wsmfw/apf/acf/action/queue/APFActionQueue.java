/*
 * Contract for the pluggable queue backend that APFActionQueueUtil looks up and delegates to:
 * creating and submitting queue rows, updating normal and retry queue statuses, scheduling a row
 * for execution, starting workers and resetting the space context.
 */
package com.calvodex.wsmfw.apf.acf.action.queue;

import java.util.LinkedList;

public interface APFActionQueue {

    Object createActionQueue(Object refName, String moduleName);

    void submitActionQueue(LinkedList<Object> queue) throws Exception;

    void updateActionQueueStatus(Long actionQueueId, int status) throws Exception;

    void createRetryActionQueueRow(String refName, Long queueId, String moduleName) throws Exception;

    void updateRetryActionQueueStatus(Long queueId, int status) throws Exception;

    void scheduleAction(Object queueRow, String refName, String scheduleName, String moduleName, String actionType) throws Throwable;

    void initiateQueueWorker(String moduleName) throws Exception;

    void resetSpaceContext(String commonSpaceName) throws Exception;
}
