package com.calvodex.aiagent.common.state;

import java.io.Serializable;

/**
 * The state that flows through an agent's workflow graph and that its context is kept in. States
 * are made by StateManager with their public no-argument constructor.
 */
public abstract class State implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set when the instance is made. Being final and not transient, it is restored as it was on
     * deserialization.
     */
    private final long createdTimeMs = System.currentTimeMillis();

    public long getCreatedTimeMs() {
        return this.createdTimeMs;
    }
}
