/*
 * Negates the InList predicate. A cell passes when it or the criterion value is not a List, or
 * when the two lists share no element.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotInList extends InList {
    public NotInList() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }

}
