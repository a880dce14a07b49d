/*
 * Maps each level to a rank number, where a smaller rank sorts first in PriorityQueueComparator:
 * HIGH 10, MEDIUM 20, DEFAULT 50, LOW 100.
 */
package com.calvodex.ads.fw.common.executors.processor.queue.priority;

public enum Priority {
    HIGH,
    MEDIUM,
    LOW,
    DEFAULT;

    public int getPriority() {
        switch (this) {
            case HIGH:
                return 10;
            case MEDIUM:
                return 20;
            case LOW:
                return 100;
            default:
                return 50;
        }
    }
}
