/*
 * Collects backend-built queue rows in insertion order and passes the whole list to the backend on
 * submitQueue; getQueue returns the field itself, not a copy.
 */
package com.calvodex.wsmfw.apf.acf.action.queue;

import java.util.LinkedList;

public class APFActionQueueBean {

    private final LinkedList<Object> queue = new LinkedList<>();

    public void addToQueue(Object data, String moduleName) throws Exception{

        queue.add(APFActionQueueUtil.createActionQueueRow(data, moduleName));
    }

    public void submitQueue() throws Exception {

        APFActionQueueUtil.submitActionQueue(queue);
    }

    public LinkedList<Object> getQueue() {
        return queue;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
