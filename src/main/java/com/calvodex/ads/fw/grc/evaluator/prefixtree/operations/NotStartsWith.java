/*
 * Negates the StartsWith predicate. A null cell passes, as does any cell whose text does not start
 * with the criterion value, compared case-sensitively.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotStartsWith extends StartsWith implements Operation {
    public NotStartsWith() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }

}
