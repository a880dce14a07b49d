/*
 * Pairs a payload with a Priority so it can be ordered by PriorityQueueComparator; both
 * constructors reject a null payload with NullPointerException, and the one-argument form keeps
 * DEFAULT priority.
 */
package com.calvodex.ads.fw.common.executors.processor.queue.priority;

public class PriorityQueueField<E> extends PriorityQueueComparator {

    private E data = null;

    public PriorityQueueField(E data) {
        if (data == null) {
            throw new NullPointerException();
        }

        this.data = data;
    }

    public PriorityQueueField(E data, Priority prioRity) {
        super(prioRity);

        if (data == null) {
            throw new NullPointerException();
        }

        this.data = data;
    }

    public E getData() {
        return data;
    }

    public void setData(E data) {
        this.data = data;
    }

}
