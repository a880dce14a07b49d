/*
 * Outcome of a graph check, holding the error and warning messages produced by GraphValidator.
 * Validity is fixed in the constructor from the errors alone, so warnings never make a result
 * invalid. Lists are copied on construction and exposed only through unmodifiable views cached on
 * first access.
 */
package com.calvodex.aiagent.common.workflow.graph.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationResult {
    private final boolean valid;
    private final List<String> errors;
    private final List<String> warnings;

    private transient List<String> cachedErrorsCopy = null;
    private transient List<String> cachedWarningsCopy = null;

    /**
     * No-argument form: valid, with empty lists that nothing in this class adds to.
     */
    public ValidationResult() {
        this.valid = true;
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
    }

    public ValidationResult(List<String> errors, List<String> warnings) {
        // Null or empty errors mean valid. A single error, such as a missing entry point, makes
        // the result invalid whatever the warnings hold.
        this.valid = errors == null || errors.isEmpty();
        // Null lists become empty immutable lists, so the getters never return null.
        this.errors = errors != null ? new ArrayList<>(errors) : Collections.emptyList();
        this.warnings = warnings != null ? new ArrayList<>(warnings) : Collections.emptyList();
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getErrors() {
        if (cachedErrorsCopy == null) {
            cachedErrorsCopy = Collections.unmodifiableList(errors);
        }
        return cachedErrorsCopy;
    }

    public List<String> getWarnings() {
        if (cachedWarningsCopy == null) {
            cachedWarningsCopy = Collections.unmodifiableList(warnings);
        }
        return cachedWarningsCopy;
    }
}
