package com.calvodex.aiagent.common.state.constants;

/**
 * How entries are dropped when an agent's state outgrows its capacity.
 */
public enum RemovalStrategy {
    /** Oldest added first. */
    FIFO,
    /** Least recently used first. */
    LRU,
    /** Not accessed for the longest time first. */
    ACCESS_TIME_BASED,
    /** Lowest priority first. */
    PRIORITY_BASED,
    /** Old entries folded into a summary entry. */
    SUMMARY,
    /** A strategy the agent supplies. */
    CUSTOM
}
