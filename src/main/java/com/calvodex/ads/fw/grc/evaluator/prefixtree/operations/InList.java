/*
 * Builds a predicate over list-valued cells that checks the criterion's list against the cell's
 * list element by element, using equals.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.List;

public class InList implements Operation {
    public InList() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return cellValue -> {
            // The criterion value is read on each test, not when the predicate is built. A
            // non-List criterion or cell gives false, and an empty criterion list never matches.
            // For example, criterion [1,2] and cell [2,3] match through 2.
            if(!(criterion.getValue() instanceof List)) {
                return false;
            }
            if(!(cellValue instanceof List)) {
                return false;
            }
            List<Object> value = (List<Object>) criterion.getValue();
            List<Object> logValue = (List<Object>) cellValue;
            // matches when the lists share at least one element
            for(Object object: value) {
                if(logValue.contains(object)) {
                    return true;
                }
            }
            return false;
        };
    }
}
