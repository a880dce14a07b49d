/*
 * Builds a serializable greater-than test from a criterion, picking numeric or string comparison
 * once from the expected value's type.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

/**
 * Numeric threshold compares the cell as a double; otherwise it compares strings case-sensitively.
 */
public class GreaterThan implements Operation{

    public GreaterThan() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final Object expectedValue = criterion.getValue();
        if (expectedValue instanceof Number) {
            // Converted once, so every call of the returned predicate reuses it; integers above
            // 2^53 may lose precision here.
            final double value = ((Number) expectedValue).doubleValue();
            return cellValue -> {
                // A null cell never passes, whatever the threshold.
                if (cellValue == null) {
                    return false;
                }
                // A non-numeric cell does not pass.
                try {
                    // Cell "12.5" against threshold 10 parses to 12.5 and passes; an equal value
                    // fails because the test is strict.
                    return Double.parseDouble(cellValue.toString()) > value;
                } catch (NumberFormatException e) {
                    return false;
                }
            };
        } else {
            // A null expected value becomes the text "null" here.
            String valueStr = Objects.toString(expectedValue);
            return cellValue -> {
                if (cellValue == null) {
                    return false;
                }
                // Lexicographic order, so "9" counts as greater than "10".
                return cellValue.toString().compareTo(valueStr) > 0;
            };            
        }
    }
    
}
