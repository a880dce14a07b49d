/*
 * Joins a list of criteria into one parenthesised XPath predicate, using AND or OR, skips parts
 * that render empty and returns "" when nothing remains. Nested combinations are rendered
 * recursively.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.List;

public class CombinedCriteria implements XmlCriteria {
    private final List<XmlCriteria> criteriaList;
    private final boolean andMode; // true for AND, false for OR

    public CombinedCriteria(List<XmlCriteria> criteriaList, boolean andMode) {
        this.criteriaList = criteriaList;
        this.andMode = andMode;
    }

    public String toXPathPredicate() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.criteriaList.size(); i++) {
            String part = "";
            // Only CombinedCriteria and AttributeCriteria contribute; any other XmlCriteria in the
            // list renders as empty and is skipped.
            if(this.criteriaList.get(i) instanceof CombinedCriteria){
                part = ((CombinedCriteria)this.criteriaList.get(i)).toXPathPredicate();
                if (!part.trim().isEmpty()) {
                    // The nested result already carries its own parentheses, so it ends up
                    // doubled, e.g. "((@a='1' or @b='2'))".
                    part = "("+part+")";
                }
            }else if (this.criteriaList.get(i) instanceof AttributeCriteria){
                part = ((AttributeCriteria)this.criteriaList.get(i)).toXPathPredicate();
            }
            // Skipping empty parts before the separator is added keeps the output free of dangling
            // "and"/"or".
            if (part.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(this.andMode ? " and " : " or ");
            }
            sb.append(part);
        }
        String criteriaString = sb.toString();
        if(criteriaString.trim().isEmpty()){
            return "";
        }
        return "("+criteriaString+")";
    }

}
