/*
 * Lets criteria be chained with and()/or(), each call wrapping exactly two criteria in a new
 * CombinedCriteria.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.ArrayList;
import java.util.List;

public interface XmlCriteria {

    /**
     * Chaining nests the results: a.and(b).and(c) renders as "(((a and b)) and c)".
     */
    public default XmlCriteria and(XmlCriteria other){
        List<XmlCriteria> criteriaList = new ArrayList<>();
        criteriaList.add(this);
        criteriaList.add(other);
        return new CombinedCriteria(criteriaList,true);
    }

    public default XmlCriteria or(XmlCriteria other){
        List<XmlCriteria> criteriaList = new ArrayList<>();
        criteriaList.add(this);
        criteriaList.add(other);
        return new CombinedCriteria(criteriaList,false);
    }
}
