/*
 * Forms a predicate passing a cell at or below the criterion's value. A Number value selects a
 * test that parses each cell as a double, and any other value selects a comparison against its
 * text. In both cases a null cell fails.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

/**
 * Same as LessThan, with equality also passing.
 */
public class LessThanOrEquals implements Operation{

    public LessThanOrEquals() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final Object expectedValue = criterion.getValue();
        if (expectedValue instanceof Number) {
            // With threshold 3, cell "3" parses to 3.0 and passes, while cell "3.1" fails.
            final double value = ((Number) expectedValue).doubleValue();
            return cellValue -> {
                if (cellValue == null) {
                    return false;
                }
                // A non-numeric cell does not pass.
                try {
                    return Double.parseDouble(cellValue.toString()) <= value;
                } catch (NumberFormatException e) {
                    return false;
                }
            };
        } else {
            // The text is computed once, outside the lambda, so it is not rebuilt for each cell.
            String valueStr = Objects.toString(expectedValue);
            return cellValue -> {
                if (cellValue == null) {
                    return false;
                }
                // Lexicographic and case-sensitive, so "B" is at most "b".
                return cellValue.toString().compareTo(valueStr) <= 0;
            };            
        }
    }
    
}
