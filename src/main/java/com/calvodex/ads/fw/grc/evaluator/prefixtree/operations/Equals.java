/*
 * Builds an equality predicate from the criterion value's string form, switching to set membership
 * when that string holds a comma.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;

public class Equals implements Operation{

    public Equals(){
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final String value = Objects.toString(criterion.getValue());
        // Each comma-separated token is matched exactly, with case kept and no trimming, so "a,b"
        // matches the cell "a" but not "A" or " b".
        if (value.contains(",")) {
            final Set<Object> lookupValues = new HashSet<Object>(Arrays.asList(value.split(",")));
            return cellValue -> {
                return cellValue != null && lookupValues.contains(cellValue.toString());
            };
        }
        return cellValue -> {
              // A JSONArray cell matches when its list form contains the whole value string. Any
              // other cell is compared as text, ignoring case.
              return cellValue != null && (cellValue instanceof JSONArray ? ((JSONArray) cellValue).toList().contains(value) : value.equalsIgnoreCase(cellValue.toString()));
        };
    }
    
}
