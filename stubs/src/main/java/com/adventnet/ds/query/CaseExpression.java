// Stand-in for the host's persistence layer: CASE WHEN criteria THEN value ... ELSE value END, as a
// column under the given alias; values may be plain values or columns.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private static final long serialVersionUID = 1L;

    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[] {criteria, value});
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    /** Pairs of {Criteria, value}, in order. */
    public List<Object[]> getWhens() {
        return whens;
    }

    public Object getElseValue() {
        return elseValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (Object[] w : whens) {
            sb.append(" WHEN ").append(SqlText.criteria((Criteria) w[0], null)).append(" THEN ")
                    .append(w[1] instanceof Column ? SqlText.column((Column) w[1]) : SqlText.value(w[1]));
        }
        if (elseValue != null) {
            sb.append(" ELSE ")
                    .append(elseValue instanceof Column ? SqlText.column((Column) elseValue) : SqlText.value(elseValue));
        }
        return sb.append(" END").toString();
    }
}
