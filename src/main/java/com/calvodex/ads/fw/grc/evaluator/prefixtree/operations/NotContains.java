/*
 * Negates the Contains predicate. A null cell passes, as does any cell whose text lacks the
 * criterion value as a case-sensitive substring.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotContains extends Contains implements Operation {
    public NotContains() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }
}
