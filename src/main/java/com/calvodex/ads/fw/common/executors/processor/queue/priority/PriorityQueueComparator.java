/*
 * Base for queue entries that order by Priority rank, not by enum order. compareTo returns -1, 0
 * or 1 by rank, so in ascending order HIGH (10) comes before DEFAULT (50) and LOW (100).
 */
package com.calvodex.ads.fw.common.executors.processor.queue.priority;

public class PriorityQueueComparator implements Comparable<PriorityQueueComparator> {

    /**
     * Entries built without a priority rank as DEFAULT.
     */
    protected Priority prioRity = Priority.DEFAULT;

    public PriorityQueueComparator(){
        
    }

    public PriorityQueueComparator(Priority prioRity) {
        this.prioRity = prioRity;
    }

    @Override
    public int compareTo(PriorityQueueComparator object) {
        int x = prioRity.getPriority(),
        y = object.prioRity.getPriority();

        return (x < y) ?
                -1
                : (x == y) ? 0
                        : 1;
    }

}
