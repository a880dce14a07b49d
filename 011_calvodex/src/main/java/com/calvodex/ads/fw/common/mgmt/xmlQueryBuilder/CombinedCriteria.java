package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.List;

/**
 * Joins criteria with all "and" or all "or", wrapping nested combinations in parentheses.
 */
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
            if(this.criteriaList.get(i) instanceof CombinedCriteria){
                sb.append("("+((CombinedCriteria)this.criteriaList.get(i)).toXPathPredicate()+")");
            }else if (this.criteriaList.get(i) instanceof AttributeCriteria){
                sb.append(((AttributeCriteria)this.criteriaList.get(i)).toXPathPredicate());
            }
            if (i < this.criteriaList.size() - 1) {
                sb.append(this.andMode ? " and " : " or ");
            }
        }
        String criteriaString = sb.toString();
        // Returns "" when nothing was produced, so a TagCriteria would emit an empty [] predicate.
        if(criteriaString.trim().isEmpty()){
            return "";
        }
        return "("+criteriaString+")";
    }

}
