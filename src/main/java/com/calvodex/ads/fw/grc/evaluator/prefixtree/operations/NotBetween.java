/*
 * Negates the Between predicate. Null cells pass, as do values equal to either bound and, with
 * numeric bounds, cells that are not Numbers.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotBetween extends Between implements Operation {
    public NotBetween() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }

}
