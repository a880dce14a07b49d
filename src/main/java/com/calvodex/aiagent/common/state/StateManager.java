package com.calvodex.aiagent.common.state;

/**
 * Makes the states of one class: with the class's public no-argument constructor, and for agent
 * states with the limits of their context.
 */
public class StateManager<S extends State> {

    private final Class<S> stateClass;

    public StateManager(Class<S> stateClass) {
        if (stateClass == null) {
            throw new IllegalArgumentException("No state class");
        }
        this.stateClass = stateClass;
    }

    public Class<S> getStateClass() {
        return this.stateClass;
    }

    /**
     * A private constructor is found but fails on newInstance, and so does an abstract class; both
     * surface as IllegalStateException.
     */
    public S createState() {
        try {
            return this.stateClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a state of " + this.stateClass.getName(), e);
        }
    }

    /** A state whose context keeps at most maxDataEntries entries (see DefaultAgentState). */
    public S createState(int maxDataEntries, boolean autoCleanupEnabled, double cleanupThreshold, double cleanupCapacity) {
        S state = createState();
        // State classes other than DefaultAgentState get no limits; the arguments are then
        // ignored.
        if (state instanceof DefaultAgentState) {
            ((DefaultAgentState) state).configure(maxDataEntries, autoCleanupEnabled, cleanupThreshold, cleanupCapacity);
        }
        return state;
    }
}
