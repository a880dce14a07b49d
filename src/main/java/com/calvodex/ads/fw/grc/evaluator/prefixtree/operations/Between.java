/*
 * Builds a predicate that accepts a cell value strictly inside a range read from the criterion's
 * JSON object, which holds the keys value1 and value2. When both bounds are Numbers, the test
 * compares doubles and rejects any cell that is not a Number. Otherwise the test compares text
 * ignoring case, so with bounds "b" and "d" the cell "C" passes.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

import org.json.JSONObject;

public class Between implements Operation {
    public Between() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final JSONObject criteriaObject = (JSONObject) criterion.getValue(); // {value1=46, value2=100}, value1 is the lower bound
        final Object lowerBound = criteriaObject.get("value1");
        final Object upperBound = criteriaObject.get("value2");
        if (lowerBound instanceof Number && upperBound instanceof Number) {
            final double lower = Double.parseDouble(lowerBound.toString());
            final double upper = Double.parseDouble(upperBound.toString());
            return cellValue -> {
                if (cellValue == null) {
                    return false;
                }
                if(!(cellValue instanceof Number)) {
                    return false;
                }
                final double value = Double.parseDouble(cellValue.toString());
                // Both ends are excluded: with bounds 46 and 100, the cells 46 and 100 fail and
                // 46.5 passes.
                return value > lower && value < upper;
            };
        } else {
            final String lower = lowerBound.toString();
            final String upper = upperBound.toString();
            return cellValue -> {
                if (cellValue == null) {
                    return false;
                }
                final String value = Objects.toString(cellValue, "");
                return value.compareToIgnoreCase(lower) > 0 && value.compareToIgnoreCase(upper) < 0;
            };
        }
    }

}
