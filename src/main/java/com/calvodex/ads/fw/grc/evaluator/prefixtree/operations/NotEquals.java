/*
 * Negates the Equals predicate, so null cells pass. With a comma-separated value, a cell passes
 * unless its text is exactly one of the tokens.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotEquals extends Equals implements Operation {
    public NotEquals() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }
}
