/*
 * Builds a prefix-match predicate: the criterion value is turned into a string once, and each
 * tested object matches when its toString starts with that string, while a null object never
 * matches.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.prefixtree.operations;

import com.calvodex.criteriamatcher.core.data.Criterion;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.operations.Operation;

import java.util.Objects;

public class StartsWith implements Operation {

    @Override
    public SerializablePredicate<Object> formPredicate(Criterion criterion) {
        // A null criterion value becomes the text "null" through Objects.toString.
        String value = Objects.toString(criterion.getValue());
        return actualValue -> {
            if(actualValue==null) return false;
            String actualValueAsString = actualValue.toString();
            return actualValueAsString.startsWith(value);
        };
    }
}
