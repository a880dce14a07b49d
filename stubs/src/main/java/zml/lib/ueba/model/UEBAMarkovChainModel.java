// Stand-in for the maker's machine-learning library: a first-order Markov chain over an entity's
// event sequence (states are the joined values of the chosen fields); a rare transition scores
// high.
package zml.lib.ueba.model;

import java.util.HashMap;
import java.util.Map;

import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UEBAModel;

public class UEBAMarkovChainModel extends UEBAModel {

    private static final long serialVersionUID = 1L;

    private final Map<String, Map<String, Long>> transitions = new HashMap<>();
    private final Map<String, Long> outgoing = new HashMap<>();
    private String lastState;
    private long noOfEvents;

    @Override
    public Algorithm getAlgorithm() {
        return Algorithm.MARKOV_CHAIN;
    }

    public void update(String state) {
        if (lastState != null) {
            transitions.computeIfAbsent(lastState, k -> new HashMap<>()).merge(state, 1L, Long::sum);
            outgoing.merge(lastState, 1L, Long::sum);
        }
        lastState = state;
        noOfEvents++;
    }

    /** Learnt probability of going from one state to the next (0 when never seen). */
    public double getProbability(String from, String to) {
        Long out = outgoing.get(from);
        if (out == null || out == 0) {
            return 0.0;
        }
        return transitions.get(from).getOrDefault(to, 0L) / (double) out;
    }

    public String getLastState() {
        return lastState;
    }

    /** Learnt counts of the states seen after the given one. */
    public Map<String, Long> getTransitions(String from) {
        return transitions.getOrDefault(from, new HashMap<>());
    }

    public long getNoOfEvents() {
        return noOfEvents;
    }
}
